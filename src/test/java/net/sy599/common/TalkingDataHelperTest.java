/*
 * Checks what TalkingDataHelper posts to its log server. Before each test, an HttpServer on the
 * loopback address, on a port the system picks, queues each request's path and body. The helper's
 * static _URL is then pointed at that server by reflection. next drains the main looper, waits up
 * to 5 seconds for one post, checks its path and parses the JSON body. Posts are read in arrival
 * order, so each test expects them in the order it makes the calls. The tests cover install and
 * startup on launch, role register, login and heartbeat, game events and quests, and malformed
 * input that posts nothing.
 */
package net.sy599.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the analytics jobs against a stand-in of the log server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class TalkingDataHelperTest {

    /**
     * Filled on the server's handler threads and drained by next. The blocking queue lets the test
     * thread wait for a post to arrive.
     */
    private final BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void startLogServer() throws Exception {
        // Port 0 asks the system for a free port; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            posts.add(new String[] {exchange.getRequestURI().getPath(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // Length -1 sends an empty body, and closing the exchange completes the sender's
            // request.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        InetSocketAddress address = server.getAddress();
        // Set after start so the real port is known. The value has no trailing slash, and the
        // asserted paths, such as /receive/rest/install, follow it.
        ReflectionHelpers.setStaticField(TalkingDataHelper.class, "_URL",
                "http://" + address.getHostString() + ":" + address.getPort());
    }

    @After
    public void stopLogServer() {
        // Delay 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    private JSONObject next(String path) throws Exception {
        // Runs whatever was posted to the main looper, so posts queued from there are sent before
        // the wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null after 5 seconds with nothing posted, which the next line turns into a
        // failure naming the path.
        String[] post = posts.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing posted to " + path, post);
        assertEquals(path, post[0]);
        return new JSONObject(post[1]);
    }

    private void launch() {
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * The first launch in each test posts install and then startup. Both are consumed here so that
     * later next calls see only the test's own posts.
     */
    private void launchGame() throws Exception {
        launch();
        next("/receive/rest/install");
        next("/receive/rest/startup");
    }

    @Test
    public void firstLaunchReportsInstallThenStartupAndLaterLaunchesStartupOnly() throws Exception {
        launch();
        JSONObject install = next("/receive/rest/install");
        assertEquals("YOUR_REYUN_APP_ID", install.getString("appid"));
        assertEquals("sy", install.getJSONObject("context").getString("channelid"));
        // The install context holds exactly two keys, one of them channelid.
        assertEquals(2, install.getJSONObject("context").length());
        JSONObject startup = next("/receive/rest/startup").getJSONObject("context");
        assertEquals(GetLoginParam.getResolution(AppActivity.app), startup.getString("resolution"));
        assertEquals(Build.MODEL, startup.getString("devicetype"));
        assertEquals(Build.VERSION.RELEASE, startup.getString("os"));
        assertEquals(GetLoginParam.getOP(AppActivity.app), startup.getString("op"));
        // A second launch in the same test posts startup only. The 300 ms poll then shows that
        // nothing more follows.
        launch();
        next("/receive/rest/startup");
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void rolesAndHeartbeatsCarryTheCachedRole() throws Exception {
        launchGame();
        // A 70-character flatId made of "abcdef", sixty digits, then "wxyz"; register's who is
        // this id without its first six characters.
        String flatId = "abcdef" + "0123456789".repeat(6) + "wxyz";
        TalkingDataHelper.initRoll("{\"flatId\":\"" + flatId + "\",\"serverId\":\"12\",\"sex\":\"1\"}");
        JSONObject register = next("/receive/rest/register");
        assertEquals(flatId.substring(6), register.getString("who"));
        assertEquals("12", register.getJSONObject("context").getString("serverid"));
        // sex "1" becomes gender "m"; the next test shows "2" becoming "f".
        assertEquals("m", register.getJSONObject("context").getString("gender"));

        // serverId given as the number 3 still comes back as the string "3". Login posts loggedin
        // and then an immediate heartbeat.
        TalkingDataHelper.loginRoll("{\"flatId\":\"p2\",\"serverId\":3,\"level\":\"7\"}");
        assertEquals("3", next("/receive/rest/loggedin").getJSONObject("context").getString("serverid"));
        JSONObject beat = next("/receive/rest/heartbeat");
        assertEquals("p2", beat.getString("who"));
        assertEquals("7", beat.getJSONObject("context").getString("level"));
        // levelup changes the cached level. Running a HeartbeatTask by hand then reports "8"
        // without waiting for the timer.
        TalkingDataHelper.levelup("8");
        new TalkingDataHelper.HeartbeatTask().run();
        assertEquals("8", next("/receive/rest/heartbeat").getJSONObject("context").getString("level"));

        // Read before the relogin so the test can see afterwards what became of the first task.
        // TimerTask.cancel returns false when the task is already cancelled or was never
        // scheduled.
        TimerTask first = ReflectionHelpers.getStaticField(TalkingDataHelper.class, "heartbeat");
        TalkingDataHelper.loginRoll("{\"flatId\":\"p2\",\"serverId\":4,\"level\":\"8\"}");
        next("/receive/rest/loggedin");
        next("/receive/rest/heartbeat");
        assertFalse("a relogin keeps the first heartbeat", first.cancel());
    }

    @Test
    public void gameEventsReachTheirEndpoints() throws Exception {
        launchGame();
        TalkingDataHelper.initRoll("{\"flatId\":\"p1\",\"serverId\":9,\"sex\":\"2\"}");
        // sex "2" becomes gender "f", and serverId 9 becomes the cached server for the events
        // below.
        assertEquals("f", next("/receive/rest/register").getJSONObject("context").getString("gender"));
        TalkingDataHelper.successPay("{\"orderId\":\"o1\",\"amount\":\"6\",\"yuanbao\":\"60\",\"shangpin\":\"gem\","
                + "\"shangpinNum\":\"1\",\"serverId\":\"5\",\"level\":\"3\"}");
        JSONObject pay = next("/receive/rest/payment").getJSONObject("context");
        assertEquals("o1", pay.getString("transactionid"));
        assertEquals("6", pay.getString("currencyamount"));
        assertEquals("5", pay.getString("serverid"));
        TalkingDataHelper.useYuanbao("{\"reason\":\"shop\",\"yuanbao\":\"-50\",\"level\":\"3\"}");
        // yuanbao "-50" is posted as itemtotalprice 50, the amount spent given as a positive
        // number.
        assertEquals(50, next("/receive/rest/economy").getJSONObject("context").getInt("itemtotalprice"));

        TalkingDataHelper.addYuanbao("{\"num\":\"5\"}");
        JSONObject added = next("/receive/rest/event");
        assertEquals("addYuanbao", added.getString("what"));
        assertEquals("5", added.getJSONObject("context").getString("num"));
        // addYuanbao's context takes serverid from the role that initRoll cached.
        assertEquals("9", added.getJSONObject("context").getString("serverid"));
        TalkingDataHelper.cpEvent("{\"eventName\":\"open\"}");
        JSONObject event = next("/receive/rest/event");
        assertEquals("p1", event.getString("who"));
        assertEquals("sy", event.getJSONObject("context").getString("channelid"));
        assertEquals("9", event.getJSONObject("context").getString("serverid"));
        TalkingDataHelper.cpUnUserEvent("{\"eventName\":\"boot\"}");
        JSONObject unUser = next("/receive/rest/event");
        // cpUnUserEvent reports who as "1000" and serverid 0 instead of the cached role.
        assertEquals("1000", unUser.getString("who"));
        assertEquals("boot", unUser.getString("what"));
        assertEquals(0, unUser.getJSONObject("context").getInt("serverid"));

        String pass = "{\"data\":\"q1\",\"level\":\"4\"}";
        TalkingDataHelper.onBeginPass(pass);
        TalkingDataHelper.onEndPass(pass);
        TalkingDataHelper.onFailPass(pass);
        TalkingDataHelper.guild("{\"id\":\"g1\",\"type\":\"done\",\"level\":\"4\"}");
        TalkingDataHelper.guildSmall("{\"id\":\"g2\",\"type\":\"start\",\"level\":\"4\"}");
        // Expected questid, queststatus and questtype for each post, in order. Begin, end and fail
        // of a pass give "a", "c" and "f" with type "chapter". guild gives type "main" and
        // guildSmall gives "new", both taking their status from the type field.
        String[][] quests = {{"q1", "a", "chapter"}, {"q1", "c", "chapter"}, {"q1", "f", "chapter"},
                {"g1", "done", "main"}, {"g2", "start", "new"}};
        for (String[] quest : quests) {
            JSONObject context = next("/receive/rest/quest").getJSONObject("context");
            assertEquals(quest[0], context.getString("questid"));
            assertEquals(quest[1], context.getString("queststatus"));
            assertEquals(quest[2], context.getString("questtype"));
            assertEquals("9", context.getString("serverid"));
        }
    }

    @Test
    public void badInputSendsNothing() throws Exception {
        launchGame();
        // Each call below has malformed or missing input: broken JSON, a login without serverId or
        // level, text that is not JSON, a non-numeric yuanbao, no eventName, no data, and an
        // array. None of them may post.
        TalkingDataHelper.initRoll("{");
        TalkingDataHelper.loginRoll("{\"flatId\":\"p1\"}");
        TalkingDataHelper.successPay("not json");
        TalkingDataHelper.useYuanbao("{\"reason\":\"shop\",\"yuanbao\":\"many\",\"level\":\"3\"}");
        TalkingDataHelper.cpEvent("{\"name\":\"open\"}");
        TalkingDataHelper.onBeginPass("{\"level\":\"3\"}");
        TalkingDataHelper.guild("[]");
        shadowOf(Looper.getMainLooper()).idle();
        // 500 ms of silence after idling the looper is taken to mean that nothing was sent.
        assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
    }
}
