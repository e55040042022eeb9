/*
 * Tests a UDP client against a plain DatagramSocket peer on the loopback address, running under
 * Robolectric so the main looper can be driven by hand. The tests cover a direct send and receive
 * round trip, repeated init and close, server mode with listener callbacks on the main thread, and
 * the error messages UdpMsg.Builder.build throws for incomplete messages. Each test calls init
 * before any traffic and close at the end; the server test also starts the server after init and
 * stops it before close.
 */
package com.galnetia.cordova.plugin.udp.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnetia.cordova.plugin.udp.client.IUdp.IUdpMsg;
import com.galnetia.cordova.plugin.udp.client.IUdp.IUdpMsg.MsgType;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpClientTest {
    /**
     * Serves both as the address the peer binds to and, through getHostAddress, as the target IP
     * string given to the client.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void sendAndReceive() throws Exception {
        // The default config leaves the client's local port to the client, so the peer learns it
        // from the received packet's address.
        UdpClient client = new UdpClient.Builder().setConfig(new UdpConfig.Builder().build()).build();
        assertTrue(client.init());
        // Port 0 lets the system pick a free port, so parallel runs do not collide.
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            byte[] data = "status?".getBytes(UTF_8);
            assertTrue(client.send(new UdpMsg.Builder().setMsgType(MsgType.SEND)
                    .setTargetInfo(LOOPBACK.getHostAddress(), peer.getLocalPort()).setSendData(data).build()));
            // The 64-byte buffer holds the 7-byte "status?" message; getLength trims the copy to
            // those 7 bytes.
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            peer.receive(packet);
            assertArrayEquals(data, Arrays.copyOf(packet.getData(), packet.getLength()));

            // The reply goes back to the address the client's datagram came from, that is, the
            // client's own socket.
            peer.send(new DatagramPacket(new byte[] {7, 8}, 2, packet.getSocketAddress()));
            IUdpMsg reply = client.receive();
            assertEquals(MsgType.RECEIVE, reply.getMsgType());
            assertArrayEquals(new byte[] {7, 8}, reply.getReceiveData());
            assertEquals(peer.getLocalPort(), reply.getPort());
        } finally {
            // Closing in finally releases the socket even when an assertion above fails.
            assertTrue(client.close());
        }
    }

    @Test
    public void initAndCloseTwice() throws Exception {
        // A fixed local port makes the second init a real check, because a fresh bind on that port
        // would fail.
        UdpClient client = new UdpClient.Builder()
                .setConfig(new UdpConfig.Builder().setLocalPort(freePort()).build()).build();
        assertTrue(client.init());
        // A second socket on the same port could not be bound.
        assertTrue(client.init());
        // Both close calls must return true. Afterwards, send must report false and receive must
        // return null rather than throw.
        assertTrue(client.close());
        assertTrue(client.close());
        assertFalse(client.isInited());
        assertFalse(client.send(new UdpMsg.Builder().setMsgType(MsgType.SEND)
                .setTargetInfo(LOOPBACK.getHostAddress(), 9).setSendData(new byte[1]).build()));
        assertNull(client.receive());
    }

    @Test
    public void serverModeNotifiesOnTheMainThread() throws Exception {
        // The server needs a known port so the peer can address datagrams to it.
        int port = freePort();
        UdpClient client = new UdpClient.Builder().setConfig(
                new UdpConfig.Builder().setLocalPort(port).setReceiveTimeout(200).build()).build();
        // Records events in arrival order; the final assertEquals checks the exact sequence, so
        // any onError entry makes it fail and shows the exception text.
        final List<String> heard = new ArrayList<>();
        client.setUdpServerListener(new IUdp.IUdpServerListener() {
            @Override
            public void onUdpServerStart(IUdp udpClient) {
                // Under Robolectric, work posted to the main looper runs only when the test idles
                // it, which awaitOnMainLooper does.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                heard.add("start");
            }

            @Override
            public void onUdpServerStop(IUdp udpClient) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                heard.add("stop");
            }

            @Override
            public void onError(IUdp udpClient, Exception ex) {
                heard.add("error " + ex);
            }

            @Override
            public void onUpdServerReceive(IUdp udpClient, IUdpMsg msg) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                heard.add(new String(msg.getReceiveData(), UTF_8));
            }
        });
        assertTrue(client.init());
        client.startUdpServer();
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            for (String text : new String[] {"one", "two"}) {
                // text.length() serves as the byte count because ASCII text encodes to one UTF-8
                // byte per character, for example 3 bytes for "one".
                peer.send(new DatagramPacket(text.getBytes(UTF_8), text.length(), LOOPBACK, port));
            }
            // Three entries means "start" plus both messages; the wait for four below adds "stop".
            awaitOnMainLooper(heard, 3);
            client.stopUdpServer();
            awaitOnMainLooper(heard, 4);
        } finally {
            client.close();
        }
        assertEquals(Arrays.asList("start", "one", "two", "stop"), heard);
    }

    @Test
    public void udpMsgBuilderRefusals() {
        // Each case omits one required part, and the why text must match the thrown message
        // exactly.
        assertRefused("msgType is null", new UdpMsg.Builder().setTargetInfo("127.0.0.1", 1).setSendData(new byte[1]));
        assertRefused("ip is null", new UdpMsg.Builder().setMsgType(MsgType.SEND).setSendData(new byte[1]));
        assertRefused("port is 0", new UdpMsg.Builder().setMsgType(MsgType.SEND).setTargetInfo("127.0.0.1", 0)
                .setSendData(new byte[1]));
        // A RECEIVE message needs receiveData even when sendData is set, and the SEND case below
        // needs sendData even when receiveData is set.
        assertRefused("receiveData is null", new UdpMsg.Builder().setMsgType(MsgType.RECEIVE)
                .setTargetInfo("127.0.0.1", 1).setSendData(new byte[1]));
        assertRefused("sendData is null", new UdpMsg.Builder().setMsgType(MsgType.SEND)
                .setTargetInfo("127.0.0.1", 1).setReceiveData(new byte[1]));
    }

    /**
     * Passes only if build throws a RuntimeException with message "UdpMsg.build: " + why, for
     * example "UdpMsg.build: port is 0". The AssertionError from fail is not a RuntimeException,
     * so it escapes the catch.
     */
    private static void assertRefused(String why, UdpMsg.Builder builder) {
        try {
            builder.build();
            fail("built although " + why);
        } catch (RuntimeException e) {
            assertEquals("UdpMsg.build: " + why, e.getMessage());
        }
    }

    /**
     * Sleeps so the client's background work can post, then runs the posted main-looper tasks. It
     * returns without failing at the 5000 ms deadline, leaving the caller's assertions to report
     * what was heard.
     */
    private static void awaitOnMainLooper(List<String> heard, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (heard.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Binds an ephemeral port, reads it and closes the socket, so the port is free afterwards,
     * though nothing reserves it.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }
}
