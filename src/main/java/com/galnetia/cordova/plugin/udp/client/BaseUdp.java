/*
 * Template for a UDP client. The public init, close, send and receive are final; each checks a
 * shared inited flag before calling a subclass hook. Subclasses can also post work to the Android
 * main thread.
 */
package com.galnetia.cordova.plugin.udp.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class BaseUdp implements IUdp {
    protected final String TAG = this.getClass().getSimpleName();

    private boolean mInited;
    /**
     * Bound to the main looper, so runnables passed to runOnUiThread run on the main thread
     * whichever thread posts them.
     */
    private Handler mUiHandler;

    {
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final boolean init() {
        if (isInited()) {
            Log.w(TAG, "onInitSocket: mSocket is inited");
            return true;
        }
        // The flag only records the hook's result, so after a failed open, calling init again
        // retries.
        mInited = onInitSocket();
        return mInited;
    }

    @Override
    public final boolean close() {
        if (!isInited()) {
            Log.w(TAG, "onCloseSocket: mSocket is closed");
        } else {
            if (isUdpServerRunning()) {
                stopUdpServer();
            }
            // A running server is stopped before the socket closes. The flag drops only if
            // onCloseSocket succeeds. The result is true whenever the client ends up closed,
            // including when it was never open.
            mInited = !onCloseSocket();
        }
        return !mInited;
    }

    @Override
    public final boolean send(IUdpMsg msg) {
        return isInited() ? onSend(msg) : false;
    }

    @Override
    public final IUdpMsg receive() {
        return isInited() ? onReceive() : null;
    }

    @Override
    public final boolean isInited() {
        return mInited;
    }

    protected abstract boolean onInitSocket();

    protected abstract boolean onCloseSocket();

    protected abstract boolean onSend(IUdpMsg msg);

    protected abstract IUdpMsg onReceive();

    protected final void runOnUiThread(Runnable runnable) {
        mUiHandler.post(runnable);
    }
}
