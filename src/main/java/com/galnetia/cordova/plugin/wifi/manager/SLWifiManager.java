/*
 * Wraps the Android system WifiManager in a lazily created, process-wide singleton. init must run
 * before any getter, because each getter dereferences the stored service. The SSID, BSSID and IP
 * getters each fetch fresh connection info. They fall back to null or 0 when that info is missing.
 */
package com.galnetia.cordova.plugin.wifi.manager;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class SLWifiManager implements IWifi.IWifiManager {

    /**
     * volatile lets the double-checked lock below publish a fully constructed instance to other
     * threads.
     */
    private static volatile SLWifiManager sInstance;
    private WifiManager mWifiManager;

    private SLWifiManager() {

    }

    public static SLWifiManager getInstance() {
        if (sInstance == null) {
            // The second null check inside the lock stops two racing threads from each creating an
            // instance.
            synchronized (SLWifiManager.class) {
                if (sInstance == null) {
                    sInstance = new SLWifiManager();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void init(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        return mWifiManager.getDhcpInfo();
    }

    @Override
    public String getSSID() {
        WifiInfo wifiInfo = getConnectionInfo();

        String ssid = null;

        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }

        // Strips the surrounding quotes Android adds to named SSIDs, so "\"Home\"" becomes "Home".
        // A value of length 2 or less, such as "\"\"", is returned unchanged.
        if (ssid != null && ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        } else {
            return ssid;
        }
    }

    @Override
    public String getBSSID() {
        String bssid = null;
        WifiInfo wifiInfo = getConnectionInfo();

        if (wifiInfo != null) {
            bssid = wifiInfo.getBSSID();
        }

        return bssid;
    }

    @Override
    public int getIpAddress() {
        // Stays 0 when there is no connection info.
        int ipAddress = 0;

        WifiInfo wifiInfo = getConnectionInfo();
        if (wifiInfo != null) {
            ipAddress = wifiInfo.getIpAddress();
        }
        return ipAddress;
    }

}
