package com.galnetia.cordova.plugin.udp.client;

/**
 * Udp接口类
 */

public interface IUdp {

    /**
     * udp配置接口类
     */
    interface IUdpConfig {
        /**
         * 获取本机端口
         */
        int getLocalPort();

        /**
         * 获取接收超时时间
         */
        int getReceiveTimeout();

        /**
         * 获取接收缓存大小
         */
        int getReceiveBufferSize();
    }

    /**
     * udp 通信数据封装接口类
     */
    interface IUdpMsg {
        /**
         * 消息类型
         */
        enum MsgType {SEND, RECEIVE}

        /**
         * 获取发送包数据
         */
        byte[] getSendData();

        /**
         * 获取接收包数据
         */
        byte[] getReceiveData();

        /**
         * 获取目标IP
         */
        String getIp();

        /**
         * 获取目标端口
         */
        int getPort();

        /**
         * 设置发起时间
         */
        void setTimestamp(long timeMillis);

        /**
         * 获取消息类型
         */
        MsgType getMsgType();
    }

    /**
     * udp Server状态接口类
     */
    interface IUdpServerListener {

        /**
         * server start
         */
        void onUdpServerStart(IUdp udpClient);

        /**
         * server stop
         */
        void onUdpServerStop(IUdp udpClient);

        /**
         * server error
         */
        void onError(IUdp udpClient, Exception ex);

        /**
         * data receive
         */
        void onUpdServerReceive(IUdp udpClient, IUdpMsg msg);
    }

    /**
     * 初始化
     * 重复调用无效
     *
     * @return 是否初始化成功
     */
    boolean init();

    /**
     * 关闭udp
     * 重复调用无效
     *
     * @return 是否关闭成功
     */
    boolean close();

    /**
     * 是否已初始化成功
     *
     * @return 是否已初始化成功
     */
    boolean isInited();

    /**
     * 发送数据
     *
     * @return 是否发送成功
     */
    boolean send(IUdpMsg msg);

    /**
     * 接收数据
     * 建议在子线程中调用
     *
     * @return 接收的消息
     */
    IUdpMsg receive();

    /**
     * 启动Server
     * 重复调用无效
     */
    void startUdpServer();

    /**
     * 停止Server
     * 重复调用无效
     */
    void stopUdpServer();

    /**
     * Server是否在运行
     *
     * @return 是否在运行
     */
    boolean isUdpServerRunning();

    /**
     * 设置Server监听器
     *
     * @param listener 监听器
     */
    void setUdpServerListener(IUdpServerListener listener);

    /**
     * 设置配置
     *
     * @param udpConfig 配置文件
     */
    void setUdpConfig(IUdpConfig udpConfig);
}
