/*
 * Drives each Cordova plug-in the way a JavaScript call reaches it. Before each test, it builds a
 * Robolectric activity, parses the app's config.xml and creates a web view whose sendPluginResult
 * puts results on a queue. exec serializes the arguments to a JSON array string, hands them to the
 * web view's PluginManager and takes the next queued result within 5 seconds. The UDP tests use
 * SLUdpPlugin's sendData, receive and close actions with base64 data. The Wi-Fi tests seed
 * Robolectric's WifiManager shadow, and the time zone test sets the JVM default. After each test,
 * the shared SLUdpManager socket is closed.
 */
package com.galnetia.retail2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.galnetia.cordova.plugin.udp.SLUdpManager;

import java.io.FileReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xmlpull.v1.XmlPullParser;

/**
 * Each plug-in as the app's JavaScript reaches it: Cordova reads config.xml, creates the plug-in
 * and hands it the action with its JSON arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginsTest {
    /**
     * Passed as a plug-in argument and compared with the reported sourceIp.
     */
    private static final String LOOPBACK = "127.0.0.1";

    /**
     * Filled only by the overridden sendPluginResult. Each exec takes one result, so any extra
     * result from an action would be read by the next exec.
     */
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
    private AppCompatActivity activity;
    private PluginManager pluginManager;

    @Before
    public void loadPlugins() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConfigXmlParser config = new ConfigXmlParser();
        // The relative path resolves against the JVM working directory, so tests must run from the
        // module directory.
        try (Reader reader = new FileReader("src/main/res/xml/config.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            config.parse(xml);
        }
        // The anonymous subclass captures results on the queue instead of delivering them to
        // JavaScript, and it ignores the callback id.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(
                CordovaWebViewImpl.createEngine(activity, config.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        // init registers the plug-in entries read from config.xml, which is how the service names
        // used by exec are found.
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        pluginManager = webView.getPluginManager();
    }

    @After
    public void closeSocket() {
        // The plug-in's socket is process-wide.
        SLUdpManager.getInstance().close();
    }

    @Test
    public void udpSendDataThenReceive() throws Exception {
        // This port becomes both the destination and, as the comment below says, the port the
        // plug-in's socket binds to.
        int port = freePort();
        byte[] command = "move 10".getBytes(UTF_8);
        assertOk(exec("SLUdpPlugin", "sendData", base64(command), LOOPBACK, port));
        // The socket is bound to the destination port, so on this host the datagram comes back to it.
        JSONObject own = receive();
        assertEquals(LOOPBACK, own.getString("sourceIp"));
        assertEquals(port, own.getInt("sourcePort"));
        assertEquals(base64(command), own.getString("data"));

        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            byte[] reply = new byte[100];
            // 100 bytes of 0xFF are not valid text, so the check shows the data survives the
            // base64 round trip byte for byte.
            Arrays.fill(reply, (byte) 0xFF);
            peer.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), port));
            JSONObject got = receive();
            assertEquals(peer.getLocalPort(), got.getInt("sourcePort"));
            assertEquals(base64(reply), got.getString("data"));
        }
    }

    @Test
    public void udpReceiveNullOnTimeoutAndAfterClose() throws Exception {
        int port = freePort();
        assertOk(exec("SLUdpPlugin", "sendData", base64(new byte[] {1}), LOOPBACK, port));
        // Consumes the echoed datagram so the next receive finds nothing and has to wait.
        receive();
        long start = System.nanoTime();
        assertError("receive null", exec("SLUdpPlugin", "receive"));
        // At least 1900 ms must pass, so the "receive null" error comes after waiting rather than
        // immediately.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 1900);

        // close succeeds twice, and receive on the closed socket gives the same "receive null"
        // error.
        assertOk(exec("SLUdpPlugin", "close"));
        assertOk(exec("SLUdpPlugin", "close"));
        assertError("receive null", exec("SLUdpPlugin", "receive"));

        // A later sendData still succeeds and its echo arrives, so the socket is set up again on
        // demand after close.
        assertOk(exec("SLUdpPlugin", "sendData", base64(new byte[] {2}), LOOPBACK, port));
        assertEquals(base64(new byte[] {2}), receive().getString("data"));
    }

    @Test
    public void udpSendFailsWhenTheDestinationPortIsTakenOrTheArgumentsAreBad() throws Exception {
        // Another socket already holds the destination port, so the plug-in cannot bind to it and
        // answers "send fail".
        try (DatagramSocket other = new DatagramSocket(0)) {
            assertError("send fail", exec("SLUdpPlugin", "sendData", base64(new byte[] {1}), LOOPBACK,
                    other.getLocalPort()));
        }
        // A non-numeric port string yields ERROR; only the status is checked here.
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                exec("SLUdpPlugin", "sendData", base64(new byte[] {1}), LOOPBACK, "port").getStatus());
    }

    @Test
    public void wifiInfo() throws Exception {
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("RobotNet");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 1, 2, 30}));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0102010A; // 10.1.2.1, least significant byte first
        shadowOf(wifi).setDhcpInfo(dhcp);

        PluginResult result = exec("SLWifiPlugin", "getWifiInfo");
        assertOk(result);
        JSONObject obj = new JSONObject(result.getMessage());
        assertEquals("RobotNet", obj.getString("ssid"));
        assertEquals("02:00:00:00:00:01", obj.getString("bssid"));
        assertEquals("10.1.2.30", obj.getString("deviceIp"));
        assertEquals("10.1.2.1", obj.getString("routerIp"));
    }

    @Test
    public void wifiInfoWithoutConnection() throws Exception {
        // With no connection or DHCP info seeded on the shadow, the plug-in must answer with this
        // exact error.
        assertError("SLWifiPlugin: get connection wifiInfo or dhcpInfo is null", exec("SLWifiPlugin", "getWifiInfo"));
    }

    @Test
    public void timeZoneCity() throws Exception {
        // The saved default is restored in finally so other tests keep the JVM's time zone.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
        try {
            PluginResult result = exec("SLTimeZoneCity", "getTimeZoneCity");
            assertOk(result);
            assertEquals("Europe/Lisbon", new JSONObject(result.getMessage()).getString("timeZoneCity"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void unknownActions() throws Exception {
        // The UDP and Wi-Fi plug-ins report unknown actions as INVALID_ACTION, while
        // SLTimeZoneCity answers ERROR with "Invalid action".
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("SLUdpPlugin", "open").getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("SLWifiPlugin", "scan").getStatus());
        assertError("Invalid action", exec("SLTimeZoneCity", "getCity"));
    }

    private PluginResult exec(String service, String action, Object... args) throws InterruptedException {
        pluginManager.exec(service, action, "callback", new JSONArray(Arrays.asList(args)).toString());
        // poll returns null after 5 seconds, and assertNotNull then names the silent service and
        // action.
        PluginResult result = results.poll(5, TimeUnit.SECONDS);
        assertNotNull(service + "." + action + " answered nothing", result);
        return result;
    }

    private JSONObject receive() throws Exception {
        PluginResult result = exec("SLUdpPlugin", "receive");
        assertOk(result);
        return new JSONObject(result.getMessage());
    }

    private static void assertOk(PluginResult result) {
        // The result message is used as the assertion message, so an unexpected error shows the
        // plug-in's own text.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    private static void assertError(String message, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Binds an ephemeral port and releases it at once; the port is free afterwards but not
     * reserved.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }
}
