/*
 * Wraps one DatagramSocket configured from an IUdpConfig and supplies BaseUdp's hooks. It opens
 * the socket with a timeout and broadcast enabled, sends one packet per message, and turns each
 * received datagram into a trimmed UdpMsg. An optional server thread loops over receive and posts
 * start, receive and stop events to the listener on the main thread. The config must be set before
 * init.
 */
package com.galnetia.cordova.plugin.udp.client;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

public final class UdpClient extends BaseUdp {
    private IUdpConfig mUdpConfig;
    private IUdpServerListener mUdpServerListener;
    private DatagramSocket mSocket;
    private UdpServerThread mUdpServer;

    private UdpClient() {
    }

    private UdpClient(UdpClient.Builder builder) {
        mUdpConfig = builder.updConfig;
    }


    @Override
    protected boolean onInitSocket() {
        Log.e(TAG, "onInitSocket: >>>");
        try {
            int localPort = mUdpConfig.getLocalPort();
            // A port of -1, the UdpConfig default, binds to any free port. Any other value binds
            // exactly that port and fails if it is taken.
            if (localPort == -1) {
                mSocket = new DatagramSocket();
            } else {
                mSocket = new DatagramSocket(localPort);
            }
            // The timeout, in milliseconds, bounds each receive; 0 would make receive wait without
            // limit.
            mSocket.setSoTimeout(mUdpConfig.getReceiveTimeout());
            mSocket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
            // Clearing mSocket makes the method report false. If the socket was created but a
            // setter failed, it is also closed here.
            onCloseSocket();
        }
        return mSocket != null;
    }

    @Override
    public void startUdpServer() {
        Log.e(TAG, "startUdpServer: >>>");
        if (!isInited()) {
            Log.w(TAG, "startUdpServer: mSocket is closed");
            return;
        }
        // A thread that has finished counts as not running, so a new one is started in its place.
        if (isInited() && !isUdpServerRunning()) {
            mUdpServer = new UdpServerThread();
            mUdpServer.start();
        } else {
            Log.w(TAG, "startUdpServer: mUdpServer is running");
        }
    }

    @Override
    public void stopUdpServer() {
        Log.e(TAG, "stopUdpServer: >>>");
        if (!isInited()) {
            Log.w(TAG, "stopUdpServer: mSocket is closed");
            return;
        }
        if (isInited() && isUdpServerRunning()) {
            // The flag ends the loop at its next check, which may come only after the current
            // receive returns or times out. The reference is dropped at once, so
            // isUdpServerRunning turns false before the thread ends.
            mUdpServer.stopServer();
            mUdpServer.interrupt();
            mUdpServer = null;
        } else {
            Log.w(TAG, "stopUdpServer: mUdpServer is stoped");
        }
    }

    @Override
    public boolean isUdpServerRunning() {
        return mUdpServer != null && mUdpServer.isAlive();
    }

    @Override
    protected boolean onSend(IUdpMsg msg) {
        Log.e(TAG, "onSend: >>>");
        byte[] data = msg.getSendData();
        DatagramPacket packet = null;
        try {
            // InetSocketAddress resolves the host. Failures while building the packet, such as a
            // port outside 0 to 65535, give false instead of throwing.
            packet = new DatagramPacket(data, data.length,
                    new InetSocketAddress(msg.getIp(), msg.getPort()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packet != null) {
            try {
                msg.setTimestamp(System.currentTimeMillis());
                mSocket.send(packet);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected IUdpMsg onReceive() {
        Log.e(TAG, "onReceive: >>>");
        // A new buffer of the configured size (10240 bytes by default) is allocated on each call;
        // a longer datagram is cut to fit.
        byte[] buff = new byte[mUdpConfig.getReceiveBufferSize()];
        DatagramPacket packet = new DatagramPacket(buff, buff.length);
        IUdpMsg msg = null;
        try {
            mSocket.receive(packet);
            // Trims the array to the bytes received: a 12-byte datagram in a 10240-byte buffer
            // gives a 12-byte array. The sender's address and port become the message target.
            byte[] res = Arrays.copyOf(buff, packet.getLength());
            msg = new UdpMsg.Builder()
                    .setMsgType(IUdpMsg.MsgType.RECEIVE)
                    .setReceiveData(res)
                    .setTargetInfo(packet.getAddress().getHostAddress(), packet.getPort())
                    .build();
            msg.setTimestamp(System.currentTimeMillis());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    protected boolean onCloseSocket() {
        Log.e(TAG, "onCloseSocket: >>>");
        if (mSocket != null) {
            mSocket.close();
        }
        mSocket = null;
        return mSocket == null;
    }

    @Override
    public void setUdpServerListener(IUdpServerListener listener) {
        mUdpServerListener = listener;
    }

    @Override
    public void setUdpConfig(IUdpConfig udpConfig) {
        this.mUdpConfig = udpConfig;
    }


    /**
     * Runs until stopServer or an interrupt. Each pass blocks in receive for at most the socket
     * timeout, and a message that arrives after the stop flag is set is dropped.
     */
    private class UdpServerThread extends Thread {
        private boolean isStop;

        @Override
        public void run() {
            super.run();
            notifyStartListener();
            while (!Thread.interrupted() && !isStop) {
                IUdpMsg msg = receive();
                if (msg != null && !isStop) {
                    notifyReceiveListener(msg);
                }
            }
            notifyStopListener();
        }

        public void stopServer() {
            isStop = true;
        }
    }

    private void notifyErrorListener(final Exception ex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUdpServerListener != null) {
                    mUdpServerListener.onError(UdpClient.this, ex);
                }
            }
        });
    }

    private void notifyStopListener() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUdpServerListener != null) {
                    mUdpServerListener.onUdpServerStop(UdpClient.this);
                }
            }
        });
    }

    /**
     * The listener is read when the posted runnable runs on the main thread, so whichever listener
     * is set at that moment gets the event.
     */
    private void notifyReceiveListener(final IUdpMsg msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUdpServerListener != null) {
                    mUdpServerListener.onUpdServerReceive(UdpClient.this, msg);
                }
            }
        });
    }

    private void notifyStartListener() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUdpServerListener != null) {
                    mUdpServerListener.onUdpServerStart(UdpClient.this);
                }
            }
        });
    }

    public static final class Builder {
        public IUdpConfig updConfig;

        public Builder setConfig(IUdpConfig config) {
            updConfig = config;
            return this;
        }

        public UdpClient build() {
            if (updConfig == null) {
                // A client cannot exist without a config, because onInitSocket and onReceive read
                // it.
                throw new RuntimeException("UdpClient.build: updConfig is null");
            }
            return new UdpClient(this);
        }

    }
}
