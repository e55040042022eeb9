/*
 * Declares the Wi-Fi access contract the plugin calls, implemented by the SLWifiManager singleton
 * and bound once through init.
 */
package com.galnetia.cordova.plugin.wifi.manager;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;

public interface IWifi {

    public interface IWifiManager {

        void init(Context context);

        WifiInfo getConnectionInfo();

        DhcpInfo getDhcpInfo();

        String getSSID();

        String getBSSID();

        int getIpAddress();

    }

}
