// Stand-in for the Alipay SDK's PayTask: a billing service that is not rebuilt. It takes no
// payment and always answers that the order was not paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={not paid};result={}";
    }
}
