/*
 * Base for background printer discovery. A subclass calls super.startDiscovery, stores and starts
 * its own DiscoveryThread, and reports through onPrintersDiscovered and onDiscoveryFinished. Those
 * two methods drop results once the run is cancelled; otherwise they post the listener calls to
 * the main thread. Whether a connection type is searched is stored in Settings under the type's
 * key, and it defaults to true when unset.
 */
package com.velmeren.Devices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class PrinterDiscoveryHandler {

    public enum ConnectionType {
        /**
         * Each key names the Settings flag that switches discovery of that connection type on or
         * off.
         */
        USB("USB_CONNECTION_TYPE_FOR_DISCOVERY"),
        Network("NETWORK_CONNECTION_TYPE_FOR_DISCOVERY");

        private final String key;
        ConnectionType(String key) {
          this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public interface DiscoveryListener {
        public void onPrintersFound(List<Printer> printers);
        public void onDiscoveryFinished(PrinterDiscoveryHandler handler);
    }

    /**
     * Interrupting the thread also sets a cancel flag that stays set even if the thread's
     * interrupt status is later cleared.
     */
    public class DiscoveryThread extends Thread {

        private volatile boolean mIsCancelled = false;

        public DiscoveryThread() {
            super();
        }

        public DiscoveryThread(Runnable runnable) {
            super(runnable);
        }

        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public void interrupt() {
            LogManager.log("%s discovery thread interrupted: %s", PrinterDiscoveryHandler.this, this);
            mIsCancelled = true;
            super.interrupt();
        }
    }

    // Static
    private static Handler sMainQueueHandler = new Handler(Looper.getMainLooper());

    // Member variables
    private WeakReference<Context> mContextRef;
    private DiscoveryListener mListener;
    /**
     * The thread of the current run, replaced by the subclass on each startDiscovery and cleared
     * on cancel.
     */
    protected DiscoveryThread mDiscoveryThread;
    /**
     * Set by cancelDiscovery and cleared by startDiscovery, so it covers the whole handler.
     */
    private boolean mIsCancelled = false;

    // Construction
    protected PrinterDiscoveryHandler(Context context, DiscoveryListener listener) {
        setContext(context);
        setListener(listener);
    }

    // Accessor methods
    private DiscoveryListener getListener() {
        return mListener;
    }

    private void setListener(DiscoveryListener listener) {
        mListener = listener;
    }

    protected Context getContext() {
        return mContextRef != null ? mContextRef.get() : null;
    }

    private void setContext(Context context) {
        // Held weakly, so getContext returns null once the context is collected.
        mContextRef = context != null ? new WeakReference<>(context) : null;
    }

    public synchronized void startDiscovery() {
        interruptCurrentDiscovery();
        mIsCancelled = false;
    }

    public synchronized void cancelDiscovery() {
        mIsCancelled = true;
        interruptCurrentDiscovery();
    }

    /**
     * The reference is dropped after the interrupt, so an old thread can only find out that it was
     * cancelled through its own flag, which isCancelled reads from the current thread.
     */
    private void interruptCurrentDiscovery() {
        if (mDiscoveryThread != null) {
            mDiscoveryThread.interrupt();
            mDiscoveryThread = null;
        }
    }

    protected synchronized boolean isCancelled() {
        // Discovery counts as cancelled after cancelDiscovery or once the current thread has been
        // interrupted, also when a newer discovery has replaced that thread.
        Thread thread = Thread.currentThread();
        return mIsCancelled || (mDiscoveryThread != null && mDiscoveryThread.isCancelled())
                || (thread instanceof DiscoveryThread && ((DiscoveryThread) thread).isCancelled());
    }

    protected void onPrintersDiscovered(final List<Printer> printers) {
        final DiscoveryListener listener = getListener();
        // The cancel check happens when the results are posted, so a cancel that comes after
        // posting does not stop their delivery.
        if (listener == null || isCancelled()) {
            LogManager.log("%s found (%s) printers (callback ignored)", this, printers.size());
            return;
        }

        // An empty result list never reaches the listener.
        if (printers.isEmpty()) {
            return;
        }

        sMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintersFound(printers);
            }
        });
    }

    protected void onDiscoveryFinished() {
        final DiscoveryListener listener = getListener();
        if (listener == null || isCancelled()) {
            LogManager.log("%s finished discovery (callback ignored)", this);
            return;
        }

        sMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.log("%s finished discovery", PrinterDiscoveryHandler.this);
                listener.onDiscoveryFinished(PrinterDiscoveryHandler.this);
            }
        });
    }

    public String toString() {
        // Identifies the listener by its hash in hex, or prints null when there is no listener.
        return String.format("%s:listener:%s", LogManager.getSimpleDescription(this), getListener() != null ? Integer.toHexString(getListener().hashCode()) : null);
    }

    public static void setSupportConnectionType(ConnectionType type, boolean isSupported) {
        // Stores the switch that isSupportedConnectionType reads; subclasses check it before
        // adding printers of that type.
        Settings.putBool(type.getKey(), isSupported);
    }

    public static boolean isSupportedConnectionType(ConnectionType type) {
        return Settings.getBool(type.getKey(), true);
    }
}
