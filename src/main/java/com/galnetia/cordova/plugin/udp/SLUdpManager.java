/*
 * Gives the app one shared UDP client, created lazily with double-checked locking. Send, receive
 * and close are synchronized, so callers on different threads use the client one at a time. The
 * client is built with a default config but not opened. The first send opens it, so a receive
 * before any send returns null.
 */
package com.galnetia.cordova.plugin.udp;

import com.galnetia.cordova.plugin.udp.client.IUdp;
import com.galnetia.cordova.plugin.udp.client.IUdp.IUdpConfig;
import com.galnetia.cordova.plugin.udp.client.IUdp.IUdpMsg;
import com.galnetia.cordova.plugin.udp.client.UdpClient;
import com.galnetia.cordova.plugin.udp.client.UdpMsg;

public final class SLUdpManager {
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully built instance.
     */
    private static volatile SLUdpManager sInstance;
    private IUdp mUdpClient;

    private SLUdpManager() {
        init();
    }

    public static SLUdpManager getInstance() {
        if (null == sInstance) {
            synchronized (SLUdpManager.class) {
                if (null == sInstance) {
                    sInstance = new SLUdpManager();
                }
            }
        }
        return sInstance;
    }

    private void init() {
        mUdpClient = new UdpClient.Builder().setConfig(new SimpleUdpConfig()).build();
    }

    /**
     * When the client is not open, it is reconfigured with the destination port as its local port
     * and then opened. After close, the next send reopens it the same way. The result is false if
     * opening or sending fails.
     */
    public synchronized boolean send(String ip, int port, byte[] data) {
        if (!mUdpClient.isInited()) {
            mUdpClient.setUdpConfig(new SimpleUdpConfig(port));
            mUdpClient.init();
        }
        IUdpMsg sendMsg = new UdpMsg.Builder()
                .setMsgType(IUdpMsg.MsgType.SEND)
                .setTargetInfo(ip, port)
                .setSendData(data)
                .build();
        return mUdpClient.send(sendMsg);
    }

    public synchronized IUdpMsg receive() {
        return mUdpClient.receive();
    }

    public synchronized boolean close() {
        return mUdpClient.close();
    }

    private class SimpleUdpConfig implements IUdpConfig {
        private int localPort;
        private int receiveTimeout;
        private int receiveBufferSize;

        {
            localPort = 9860;
            receiveTimeout = 2000;
            receiveBufferSize = 10 * 1024;
        }

        public SimpleUdpConfig() {
        }

        public SimpleUdpConfig(int port) {
            this.localPort = port;
        }

        @Override
        public int getLocalPort() {
            return localPort;
        }

        @Override
        public int getReceiveTimeout() {
            return receiveTimeout;
        }

        @Override
        public int getReceiveBufferSize() {
            return receiveBufferSize;
        }
    }
}
