/*
 * Reports the device's default time zone ID to Cordova JavaScript, answering on the calling
 * thread.
 */
package com.veldetra.plugins.timeZoneCity;

import android.util.Log;

import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLTimeZoneCity extends CordovaPlugin {

    @Override
    public  boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)throws JSONException {
        Log.d("SLTimeZoneCity", "in SLTimeZoneCity.java" + action);
        boolean ret = false;
        if ("getTimeZoneCity".equals(action)) {
            ret = true;
            String timeZoneCity = TimeZone.getDefault().getID();
            // org.json accepts the unquoted key, so the result is an object such as
            // {"timeZoneCity": "America/New_York"}.
            String jsonStr = "{timeZoneCity:" + "\"" + timeZoneCity + "\"}";
            JSONObject json = new JSONObject(jsonStr);
            PluginResult res = new PluginResult(PluginResult.Status.OK, json);
            callbackContext.sendPluginResult(res);
        } else {
            callbackContext.error("Invalid action");
        }

        return ret;
    }

}
