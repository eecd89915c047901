/*
 * Tests the Comms HTTP helpers against an in-process echo server, and the two request-thread
 * classes against both the DispatchServer stub and that echo. The echo server is created on a free
 * loopback port before each test and stopped after it, so every test gets a fresh one. Its reply
 * is the request's method, X-Token header and body, so each assert can see what the client
 * actually sent. Request threads report to delegate callbacks from the background while a progress
 * dialog shows, so the test polls with AppDriver.waitFor.
 */
package comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.util.Pair;

import com.lanleza.miscutils.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import asynctasks.PostRequestThread;
import asynctasks.RequestThread;
import dispatchstub.DispatchServer;
import host.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class CommsTest {
    private HttpServer echo;
    private String echoUrl;

    @Before
    public void setUp() throws Exception {
        // answers "METHOD X-Token body"; /fail answers 418 with a body
        echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", ex -> {
            String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
            // For example, a GET with X-Token "abc" and no body yields "GET abc "; without the
            // header getFirst returns null, which prints as "null".
            byte[] out = (ex.getRequestURI().getPath().equals("/fail") ? "teapot"
                    : ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Token") + " " + body).getBytes(StandardCharsets.UTF_8);
            // The same path check picks both body and status, and the length is given up front
            // from the encoded bytes.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 418 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        echo.start();
        echoUrl = "http://localhost:" + echo.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        echo.stop(0);
    }

    @Test
    public void getAndPostSendHeadersAndBodiesAndReportErrorStatuses() throws Exception {
        Pair<String, String> token = new Pair<>("X-Token", "abc");
        // The trailing space comes from the empty GET body.
        assertEquals("GET abc ", Comms.performGET(echoUrl, token));
        assertEquals("POST abc {\"a\":1}", Comms.performPOST(new Comms.JSONtoPOST(new JSONObject("{\"a\":1}"), "UTF-8"), echoUrl, token));
        ArrayList<NameValuePair> form = new ArrayList<>(Arrays.asList(new BasicNameValuePair("a", "1 2"), new BasicNameValuePair("b", "x&y")));
        // Form encoding turns the space into '+' and '&' into "%26"; no token pair is passed, so
        // the header reads "null".
        assertEquals("POST null a=1+2&b=x%26y", Comms.performPOST(new Comms.UrlEncodedFormEntity(form, "UTF-8"), echoUrl));

        // a GET hands back the error body, a POST throws the status
        assertEquals("teapot", Comms.performGET(echoUrl + "fail"));
        // Reaching fail() means the POST returned normally; the exception's message must be the
        // status code as text.
        try {
            Comms.performPOST(new Comms.UrlEncodedFormEntity(form, "UTF-8"), echoUrl + "fail");
            fail();
        } catch (HttpException e) {
            assertEquals("418", e.getMessage());
        }
    }

    @Test
    public void requestThreadsAnswerTheirDelegateBehindAProgressDialog() throws Exception {
        // An activity is needed to host the progress dialog each request thread shows.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DispatchServer server = DispatchServer.start(0);
        try {
            // Slot 0 holds the GET result and slot 1 the POST result; an array lets the callbacks
            // write from inside anonymous classes.
            final String[] got = new String[2];
            new RequestThread(activity, R.string.app_name, "loading", server.baseUrl() + "client.aspx?calltype=centers_json",
                    new RequestThread.RequestThreadDelegate() {
                        public Activity getActivity() { return activity; }
                        public void successfulResponse(String response) { got[0] = response; }
                        public void unsuccessfulResponse(String error) { got[0] = "error " + error; }
                    }).execute();
            // Read right after execute, the latest dialog is this request's progress dialog, shown
            // before the answer arrives.
            final Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Success needs both an answer and the dialog dismissed, within 5000 ms.
            assertTrue(AppDriver.waitFor(() -> got[0] != null && !dialog.isShowing(), 5000));
            assertEquals(0, new JSONObject(got[0]).getInt("resultCode"));
            assertTrue(new JSONObject(got[0]).getJSONArray("Centers").length() > 0);

            ArrayList<NameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("name", "Ann"));
            new PostRequestThread(activity, R.string.app_name, R.string.ok, echoUrl, form, new PostRequestThread.PostRequestThreadDelegate() {
                public void successfulResponse(String response) { got[1] = response; }
                public void unsuccessfulResponse(String error) { got[1] = "error " + error; }
            }).execute();
            final Dialog postDialog = ShadowDialog.getLatestDialog();
            // Each request shows a dialog of its own.
            assertFalse(postDialog == dialog);
            assertTrue(AppDriver.waitFor(() -> got[1] != null && !postDialog.isShowing(), 5000));
            // PostRequestThread sends no X-Token, so the echo shows "null".
            assertEquals("POST null name=Ann", got[1]);
        } finally {
            // Stopping in finally frees the stub's port even when an assert fails.
            server.stop();
        }
    }
}
