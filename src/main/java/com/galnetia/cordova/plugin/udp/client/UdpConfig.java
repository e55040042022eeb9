/*
 * Immutable IUdpConfig built through a mutable Builder. The constructor copies the builder's three
 * fields, so changing the builder later leaves configs already built untouched.
 */
package com.galnetia.cordova.plugin.udp.client;

/**
 * Udp配置类
 */

public final class UdpConfig implements IUdp.IUdpConfig {
    private int localPort;
    private int receiveTimeout;
    private int receiveBufferSize;

    private UdpConfig() {
    }

    private UdpConfig(Builder builder) {
        this.localPort = builder.localPort;
        this.receiveTimeout = builder.receiveTimeout;
        this.receiveBufferSize = builder.receiveBufferSize;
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


    /**
     * Builder
     */
    public static class Builder{
        /**
         * The fields are public, so they can be set directly as well as through the chained
         * setters; nothing checks their ranges.
         */
        public int localPort;
        public int receiveTimeout;
        public int receiveBufferSize;

        {
            // -1 makes UdpClient bind any free local port. The timeout is in milliseconds, and the
            // buffer is 10 * 1024 = 10240 bytes.
            localPort = -1;
            receiveTimeout = 2000;
            receiveBufferSize = 10 * 1024;
        }

        public Builder setLocalPort(int localPort) {
            this.localPort = localPort;
            return this;
        }

        public Builder setReceiveTimeout(int receiveTimeout) {
            this.receiveTimeout = receiveTimeout;
            return this;
        }

        public Builder setReceiveBufferSize(int receiveBufferSize) {
            this.receiveBufferSize = receiveBufferSize;
            return this;
        }

        public UdpConfig build() {
            return new UdpConfig(this);
        }
    }
}
