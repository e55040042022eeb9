/*
 * Holds one UDP message: a type, a peer IP and port, and the payload for that direction, set once
 * through a Builder that rejects incomplete messages. Outgoing messages carry send data and the
 * destination; incoming ones carry received data and the sender. The timestamp is the only field
 * changed after build.
 */
package com.galnetia.cordova.plugin.udp.client;

/**
 * udp消息数据类
 */

public final class UdpMsg implements IUdp.IUdpMsg {
    private MsgType mMsgType;
    private byte[] mReceiveData;
    private byte[] mSendData;
    private String mIp;
    private int mPort;
    private long timestamp;

    private UdpMsg() {
    }

    /**
     * The arrays are kept by reference, so later changes to the caller's array show in the
     * message.
     */
    private UdpMsg(Builder builder) {
        mMsgType = builder.msgType;
        mReceiveData = builder.receiveData;
        mSendData = builder.sendData;
        mIp = builder.ip;
        mPort = builder.port;
    }

    @Override
    public byte[] getSendData() {
        return mSendData;
    }

    @Override
    public byte[] getReceiveData() {
        return mReceiveData;
    }

    @Override
    public String getIp() {
        return mIp;
    }

    @Override
    public int getPort() {
        return mPort;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public MsgType getMsgType() {
        return mMsgType;
    }


    /**
     * Builder
     */
    public static final class Builder {
        public MsgType msgType;
        public byte[] receiveData;
        public byte[] sendData;
        public String ip;
        public int port;

        public Builder setMsgType(MsgType msgType) {
            this.msgType = msgType;
            return this;
        }

        public Builder setReceiveData(byte[] receiveData) {
            this.receiveData = receiveData;
            return this;
        }

        public Builder setSendData(byte[] sendData) {
            this.sendData = sendData;
            return this;
        }

        public Builder setTargetInfo(String ip,int port) {
            this.ip = ip;
            this.port = port;
            return this;
        }

        /**
         * Checks run in order and throw RuntimeException at the first failure: type, IP, nonzero
         * port, then the data matching the type. Data for the other direction may be null, so a
         * SEND needs only sendData. A RECEIVE built with only sendData fails on the receiveData
         * check.
         */
        public UdpMsg build() {
            if (msgType==null) {
                throw new RuntimeException("UdpMsg.build: msgType is null");
            }
            if (ip==null) {
                throw new RuntimeException("UdpMsg.build: ip is null");
            }
            if (port==0) {
                throw new RuntimeException("UdpMsg.build: port is 0");
            }
            if (msgType == MsgType.RECEIVE && receiveData==null) {
                throw new RuntimeException("UdpMsg.build: receiveData is null");
            }
            if (msgType == MsgType.SEND && sendData==null) {
                throw new RuntimeException("UdpMsg.build: sendData is null");
            }
            return new UdpMsg(this);
        }
    }


}
