/*
 * Exposes one Cordova action, "getWifiInfo", which returns the current Wi-Fi connection as a JSON
 * object. pluginInitialize binds the shared manager singleton to the application context. That
 * binding must happen before execute runs. execute dispatches on the action name. getWifiInfo then
 * reads connection and DHCP details through the manager and answers through the callback, either
 * with success or with an error message.
 */
package com.galnetia.cordova.plugin.wifi;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.text.format.Formatter;
import android.util.Log;

import com.galnetia.cordova.plugin.wifi.manager.IWifi;
import com.galnetia.cordova.plugin.wifi.manager.SLWifiManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLWifiPlugin extends CordovaPlugin {

    private static final String       TAG               = SLWifiPlugin.class.getSimpleName();

    private static final String ACTION_GET_WIFI_INFO = "getWifiInfo";

    private IWifi.IWifiManager mWifiManager;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        mWifiManager = SLWifiManager.getInstance();
        // The manager's getters dereference the system service stored by init, so this call must
        // come before any execute.
        mWifiManager.init(this.cordova.getActivity().getApplicationContext());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Cordova treats a false return as an unrecognized action, so only the one known action
        // name yields true.
        boolean result = false;

        if (ACTION_GET_WIFI_INFO.equals(action))
        {
            result = true;
            getWifiInfo(args, callbackContext);
        }

        return result;
    }

    private void getWifiInfo(JSONArray args, CallbackContext callbackContext)
    {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();

        // Both objects must be present. The fields below still re-query the connection info
        // through the manager, so they come from separate reads.
        if (wifiInfo != null && dhcpInfo != null) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("ssid", mWifiManager.getSSID());
                obj.put("bssid", mWifiManager.getBSSID());
                obj.put("deviceIp", Formatter.formatIpAddress(mWifiManager.getIpAddress()));
                obj.put("routerIp", Formatter.formatIpAddress(dhcpInfo.gateway));

                Log.d(TAG, "getWifiInfo: obj= " + obj.toString());

                // org.json drops a key whose value is null, so "ssid" or "bssid" may be missing
                // from the result.
                callbackContext.success(obj);

            } catch (JSONException e) {
                e.printStackTrace();

                     callbackContext.error("SLWifiPlugin: getWifiInfo callback::Json Exception");
            }
        } else {
            callbackContext.error("SLWifiPlugin: get connection wifiInfo or dhcpInfo is null");
        }
    }


}
