/*
 * Runs one print job as a Callable whose result is whether the print succeeded. call() runs
 * execute, which sends the job to sendToPrinter or pulseDrawer by type. Because a subclass may
 * finish on another thread, call() then waits on mPrintJobSynchronizer until onPrintJobSuccess,
 * onPrintJobError or onPrintJobInterruption clears isProcessing and notifies. A failed Receipt or
 * Image job is then run again, up to MAX_PRINT_JOB_RETRY_COUNT more times.
 */
package com.velmeren.Devices;

import android.graphics.Bitmap;

import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public abstract class PrintJob implements Callable<Boolean> {
    public enum Type {Receipt, Image, DrawerPulse}
    /**
     * Serves both as the monitor that call() waits on and as the flag telling it whether the job
     * is still running.
     */
    protected class PrintJobSynchronizer {
        boolean isProcessing;
    }

    private final PrintJobSynchronizer mPrintJobSynchronizer = new PrintJobSynchronizer();

    /**
     * Every method is an empty default, so a listener overrides only the events it needs.
     */
    public static class PrintJobCallback {
        public void onPrintJobStartedExecuting(PrintJob printJob) { }
        public void onPrintJobFinished(PrintJob printJob) { }
        public void onPrintJobFailed(PrintJob printJob, Exception ex) { }
        public void onPrintJobInterrupted(PrintJob printJob) { }
    }

    public class PrintJobFailedException extends Exception {
        public PrintJobFailedException(String message, int code) {
            // For example ("Timeout", 4) gives the message "Timeout, error code: 4".
            this(String.format("%s, error code: %s", message, code));
        }
        public PrintJobFailedException(String message) {
            super(message);
        }
    }

    /**
     * Milliseconds the reporting thread sleeps before listeners are told of a success or a
     * failure.
     */
    private static final int PRINT_JOB_SUCCESS_DELAY = 500;
    private static final int PRINT_JOB_ERROR_DELAY = 1000;
    /**
     * With mRetryCount starting at 0, a failing job runs at most 4 times: the first run plus
     * retries at counts 1, 2 and 3.
     */
    private static final int MAX_PRINT_JOB_RETRY_COUNT = 3;

    private Type mType;
    private Bitmap mImageData;
    private ReceiptBuilder mReceiptBuilder;
    private boolean mOpenDrawer;
    private PrintJobCallback mPrintJobCallback;
    /**
     * Held weakly, so getPrinter returns null once the printer is collected and logMessage then
     * leaves out the printer part.
     */
    private WeakReference<Printer> mPrinterRef;

    /**
     * Starts true and is overwritten when the job reports success, failure or interruption.
     */
    private boolean mIsSuccessful = true;
    private boolean mIsInterrupted = false;

    private boolean mPortOpen;

    private int mRetryCount = 0;

    public PrintJob(Printer printer, Type type, Bitmap imageData,
                    ReceiptBuilder receiptBuilder, boolean openDrawer){
        mType = type;
        int width = printer.getPrintableWidth();
        // An image wider than the printable width is passed to ReceiptPrinting.resizeBitmap with
        // that width; a narrower image is kept as it is.
        mImageData = imageData != null && imageData.getWidth() > width
                ? ReceiptPrinting.resizeBitmap(imageData, width)
                : imageData;
        mReceiptBuilder = receiptBuilder;
        mOpenDrawer = openDrawer;
        mPrinterRef = new WeakReference<>(printer);
    }

    public void setPrintJobCallback(PrintJobCallback printJobCallback) {
        mPrintJobCallback = printJobCallback;
    }

    public Printer getPrinter() {
        return mPrinterRef != null ? mPrinterRef.get() : null;
    }

    protected synchronized boolean isPortOpen() {
        return mPortOpen;
    }

    protected synchronized void setPortOpen(boolean value) {
        mPortOpen = value;
    }

    private synchronized boolean isInterrupted() {
        return mIsInterrupted;
    }

    private synchronized void setInterrupted(boolean value) {
        mIsInterrupted = value;
    }

    @Override
    public Boolean call() throws Exception {
        if (mPrintJobCallback != null) {
            mPrintJobCallback.onPrintJobStartedExecuting(this);
        }

        logMessage("Print job started executing");

        // Set before execute, so a job that reports completion on the same thread, like the base
        // sendToPrinter, has already cleared it and the wait loop is skipped.
        mPrintJobSynchronizer.isProcessing = true;

        synchronized (mPrintJobSynchronizer) {
            execute();

            // Block the current thread until the print job error / success / interruption
            while (mPrintJobSynchronizer.isProcessing) {
                try {
                    // Waiting releases the monitor, so a completion reported on another thread can
                    // take it and notify.
                    mPrintJobSynchronizer.wait();
                }
                catch (InterruptedException ex) {
                    // An interruption while waiting ends the job as failed, with no retry.
                    onPrintJobInterruption(ex);
                    return false;
                }
            }

            // The job ends here when it was interrupted, succeeded or was a drawer pulse, which is
            // never retried, or when retries are used up; any other failure starts another
            // attempt.
            if (mIsInterrupted || mIsSuccessful || mType == Type.DrawerPulse || mRetryCount >= MAX_PRINT_JOB_RETRY_COUNT) {
                try {
                    // The image is recycled only in production and only after the last attempt, so
                    // retries still have it to print.
                    if (mImageData != null && Settings.isProduction()) {
                        mImageData.recycle();
                        mImageData = null;
                    }
                }
                catch (Exception e) {
                    // Recycling errors are ignored
                }

                return mIsSuccessful;
            } else {
                logMessage("Retrying same print job");
                ++mRetryCount;
                // The retry re-enters call(), which sets isProcessing again and tells the listener
                // that the job started executing again.
                return call();
            }
        }
    }

    /**
     * Only the first interruption logs, tells the listener and closes an open port. Every call
     * marks the job interrupted, re-sets the thread's interrupt flag and wakes call() with a
     * failed result.
     */
    protected synchronized void onPrintJobInterruption(Exception ex) {
        if (!isInterrupted()) {
            LogManager.log(ex);

            if (mPrintJobCallback != null) {
                mPrintJobCallback.onPrintJobInterrupted(this);
            }

            if (isPortOpen()) {
                closePort();
            }
        }

        setInterrupted(true);
        Thread.currentThread().interrupt();

        // An interruption on the reporting thread ends the job too, so the waiting call() wakes.
        synchronized (mPrintJobSynchronizer) {
            mIsSuccessful = false;
            mPrintJobSynchronizer.isProcessing = false;
            mPrintJobSynchronizer.notify();
        }
    }

    protected synchronized void onPrintJobSuccess() {
        notifyOfPrintJobCompletion(null, PRINT_JOB_SUCCESS_DELAY);
    }

    protected synchronized void onPrintJobError(Exception ex) {
        notifyOfPrintJobCompletion(ex, PRINT_JOB_ERROR_DELAY);
    }

    /**
     * Nothing is reported once the job is interrupted. A failure first closes an open port, then
     * sleeps the given delay. The listener runs on the reporting thread while it holds the
     * synchronizer lock, before the result is stored and call() is woken.
     */
    private void notifyOfPrintJobCompletion(final Exception ex, final int delay) {
        if (isInterrupted()) {
            logMessage("Ignoring callback, print job was interrupted");
            return;
        }

        if (ex != null && isPortOpen()) {
            closePort();
        }

        try {
            //noinspection BusyWait
            Thread.sleep(delay);
        }
        catch (InterruptedException e) {
            onPrintJobInterruption(e);
            return;
        }

        synchronized (mPrintJobSynchronizer) {
            if (mPrintJobCallback != null) {
                if (ex == null) {
                    logMessage("Print job finished");
                    mPrintJobCallback.onPrintJobFinished(this);
                } else {
                    logMessage("Print job failed!");
                    LogManager.log(ex);
                    mPrintJobCallback.onPrintJobFailed(this, ex);
                }
            }

            mIsSuccessful = ex == null;
            mPrintJobSynchronizer.isProcessing = false;
            mPrintJobSynchronizer.notify();
        }
    }

    /**
     * Exceptions thrown while starting the work become an error or an interruption. A receipt
     * never opens the drawer, and a DrawerPulse job without openDrawer fails as an invalid job.
     */
    protected void execute() {
        try {
            switch (mType) {
                case Image:
                    sendToPrinter(mImageData, mOpenDrawer);
                    break;
                case Receipt:
                    sendToPrinter(mReceiptBuilder, false);
                    break;
                case DrawerPulse:
                    if (mOpenDrawer) {
                        pulseDrawer();
                    }
                    else {
                        throw new PrintJobFailedException("Invalid print job!");
                    }
                    break;
                default:
                    break;
            }
        }
        catch (InterruptedException ex) {
            onPrintJobInterruption(ex);
        }
        catch (Exception ex) {
            onPrintJobError(ex);
        }
    }

    /**
     * The base versions report success at once, so a job that a subclass does not override still
     * completes and releases call().
     */
    protected void sendToPrinter(Bitmap image, boolean openDrawer) throws Exception {
        // Overridden in subclass
        onPrintJobSuccess();
    }

    protected void sendToPrinter(ReceiptBuilder receiptBuilder, boolean openDrawer) throws Exception {
        // Overridden in subclass
        onPrintJobSuccess();
    }

    protected void pulseDrawer() throws Exception {
        // Overridden in subclass
        onPrintJobSuccess();
    }

    protected synchronized void closePort() {
        // Overridden in subclass
    }

    /**
     * Prefixes the message with this job's description and, while the printer is still reachable,
     * its class name and address, for example "<job>:Receipt for FranposPrinter@<address> > Print
     * job finished".
     */
    protected void logMessage(String message) {
        Printer printer = getPrinter();
        String logMessage = printer != null
                ? String.format("%s for %s@%s > %s", toString(), printer.getClass().getSimpleName(), printer.getAddress(), message)
                : String.format("%s > %s", toString(), message);
        LogManager.log(logMessage);
    }

    public String toString() {
        return String.format("%s:%s", LogManager.getSimpleDescription(this), mType.name());
    }
}
