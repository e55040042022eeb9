/*
 * Exposes UDP send, receive and close to Cordova JavaScript. Each call runs on Cordova's thread
 * pool, goes through the shared SLUdpManager, and answers through its callback. Send takes a
 * payload, an IP and a port. Receive yields the sender's IP and port and the data as Base64.
 */
package com.galnetia.cordova.plugin.udp;

import android.util.Base64;
import android.util.Log;

import com.galnetia.cordova.plugin.udp.client.IUdp.IUdpMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public final class SLUdpPlugin extends CordovaPlugin {
    private static final String TAG = SLUdpPlugin.class.getSimpleName();
    private static final String ACTION_SEND = "sendData";
    private static final String ACTION_RECEIVE = "receive";
    private static final String ACTION_CLOSE = "close";

    /**
     * Action names this plugin answers to; execute reports whether the requested name is among
     * them.
     */
    private List<String> mActions;
    private SLUdpManager mUdpManager;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        Log.d(TAG, "pluginInitialize: SLUdpPlugin pluginInitialize");
        mUdpManager = SLUdpManager.getInstance();
        mActions = new ArrayList<>();
        mActions.add(ACTION_SEND);
        mActions.add(ACTION_RECEIVE);
        mActions.add(ACTION_CLOSE);
    }

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        super.execute(action, args, callbackContext);
        Log.e(TAG, "execute: in SLUdpPlugin");
        // Work moves off the calling thread because receive can block until the socket timeout. An
        // unknown action still posts a task, but the task does nothing.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (ACTION_SEND.equals(action)) {
                    doSend(args, callbackContext);
                } else if (ACTION_RECEIVE.equals(action)) {
                    doReceive(args, callbackContext);
                } else if (ACTION_CLOSE.equals(action)) {
                    doClose(args, callbackContext);
                }
            }
        });
        // Returning false for an unknown name lets Cordova report an invalid action; this code
        // sends no callback for it.
        return mActions.contains(action);
    }

    private void doClose(CordovaArgs args, CallbackContext callbackContext) {
        boolean result = mUdpManager.close();
        if (result) {
            callbackContext.success();
        } else {
            Log.e(TAG, "doClose: close fail");
            callbackContext.error("close fail");
        }
    }

    private void doReceive(CordovaArgs args, CallbackContext callbackContext) {
        // Blocks for one datagram for at most the receive timeout, which is 2000 ms with the
        // manager's default config. A timeout, an I/O error or a client that is not open yields
        // null and the "receive null" error.
        IUdpMsg msg = mUdpManager.receive();
        if (msg != null) {
            byte[] receiveData = msg.getReceiveData();
            String sourceIp = msg.getIp();
            int sourcePort = msg.getPort();
            Log.d(TAG, "doReceive: " + bytesToInt(receiveData).toString());

            JSONObject obj = new JSONObject();
            try {
                obj.put("sourceIp", sourceIp);
                obj.put("sourcePort", sourcePort);
                // NO_WRAP keeps the Base64 text on one line inside the JSON result.
                obj.put("data", Base64.encodeToString(receiveData, Base64.NO_WRAP));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.success(obj);
        } else {
            Log.e(TAG, "doReceive: receive null");
            callbackContext.error("receive null");
        }
    }

    private void doSend(CordovaArgs args, CallbackContext callbackContext) {
        try {
            // Arguments are positional: 0 is the payload as an ArrayBuffer, 1 the destination IP
            // and 2 the port. A missing or wrong-typed argument throws JSONException, which is
            // reported through error.
            byte[] dataBytes = args.getArrayBuffer(0);
            String destIP = args.getString(1);
            int destPort = args.getInt(2);
            Log.d(TAG, "doSend: " + bytesToInt(dataBytes).toString());
            boolean result = mUdpManager.send(destIP, destPort, dataBytes);
            if (result) {
                callbackContext.success();
            } else {
                Log.e(TAG, "doSend: send fail");
                callbackContext.error("send fail");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Turns each byte into its unsigned decimal value as a string, for logging. The & 0xFF lifts
     * negative bytes: byte -1 becomes 0xFF, hex "ff", then "255". Byte 5 becomes "05" and then
     * "5".
     */
    public static List<String> bytesToInt(byte[] bytes) {
        List<String> responses = new ArrayList<>();
        for (int i = 0; i < bytes.length; i++) {
            String c = Integer.toHexString(bytes[i] & 0xFF);
            if (c.length() == 1) {
                c = '0' + c;
            }
            c = "" + Integer.parseInt(c, 16);
            responses.add(c);
        }

        return responses;
    }
}
