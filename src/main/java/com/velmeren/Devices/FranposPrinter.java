/*
 * Drives a receipt printer through the net.posprinter library over USB or LAN, and finds attached
 * USB printers in the background. A print runs through FranposPrintJob: the base PrintJob calls
 * sendToPrinter or pulseDrawer, which open a connection with openPort. The connection listener
 * reports code 1 back to a callback that wraps mConnection in a POSPrinter and sends the commands.
 * closePortAfterDelay then closes the connection and reports success or failure, which wakes the
 * PrintJob waiting in call(). The library is initialized in setup and again before each connection
 * and each discovery run, and released in onDestroy. LAN printers get an id that carries their
 * address, and they start disabled.
 */
package com.velmeren.Devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.NetworkScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.POSPrinter;

public class FranposPrinter extends Printer {
    private static final String LOG_PREFIX = "Franpos printer(X)";
    /**
     * Milliseconds closePortAfterDelay blocks its thread before closing the connection.
     */
    private static final int PORT_CLOSE_DELAY = 500;
    private static final String DEFAULT_FRANPOS_PRINTER_ID = "XPV320L";
    private static final String DEFAULT_FRANPOS_PRINTER_NAME = "Franpos XP Series";
    private static final String DEFAULT_FRANPOS_PRINTER_NAME_LAN = "Network Printer";

    private static final String PRINTER_SERVICE_NOT_READY_ERROR = "Printer service not ready";
    private static final String PRINTER_ADDRESS_INVALID_ERROR = "Printer address invalid";
    private static final String PRINTER_COMMAND_FAILED_ERROR = "Print command failed";
    private static final String DISCONNECT_FAILED_ERROR = "Disconnect failed";

    /**
     * Product ids returned by getProductIds; the vendor id comes from the discovered USB device
     * instead.
     */
    private static final int X_PRINTER_PID = 22339;
    private static final int X_PRINTER_PID_2 = 8214;

    /**
     * Initializes the library with the given context; openPort and the discovery run initialize it
     * again with the application context.
     */
    public static void setup(Context context) {
        POSConnect.init(context);
    }

    public static void onDestroy() {
        POSConnect.exit();
    }

    /**
     * Set only by the USB-device constructor, so getVendorId returns null for printers built from
     * an address string.
     */
    private Integer mVendorId;

    private FranposPrinter(Context context, UsbDevice device) {
        // The USB device name becomes the address that openPort later passes to connect.
        this(context, device.getDeviceName());
        mVendorId = device.getVendorId();
    }

    public FranposPrinter(Context context, String address) {
        super(context, DEFAULT_FRANPOS_PRINTER_ID, DEFAULT_FRANPOS_PRINTER_NAME);
        // A null address becomes an empty string, which onPrinterReady rejects; surrounding
        // whitespace is trimmed before the address is stored.
        setAddress(address != null ? address.trim() : "");
        // The argument is ignored by the overriding setName, so this only picks the name for the
        // interface type.
        setName(DEFAULT_FRANPOS_PRINTER_NAME);
        // LAN printers get the address appended to the id, for example XPV320L, then "_", then the
        // address, so network printers with different addresses get distinct ids; they also start
        // disabled.
        if (getInterfaceType() == InterfaceType.LAN) {
            setPrinterId(String.format("%s_%s", getPrinterId(), getAddress()));
            setEnabled(false);
        }
        LogManager.logWithPrefix(LOG_PREFIX, "Added printer [id=%s], [address=%s]", getPrinterId(), getAddress());
    }

    @Override
    protected synchronized void onPrinterReady() {
        // With no address the base ready step is skipped and the error goes to both the printer
        // log and LogManager.
        if (TextUtils.isEmpty(getAddress())) {
            String error = PRINTER_ADDRESS_INVALID_ERROR;
            logMessage(error);
            LogManager.logWithPrefix(LOG_PREFIX, error);
        } else {
            super.onPrinterReady();
        }
    }

    @Override
    public void setName(String name) {
        // Whatever name is passed is discarded: USB printers get the series name and every other
        // interface type gets the network name.
        if (getInterfaceType() == InterfaceType.USB) {
            super.setName(DEFAULT_FRANPOS_PRINTER_NAME);
        } else {
            super.setName(DEFAULT_FRANPOS_PRINTER_NAME_LAN);
        }
    }

    @Override
    protected boolean restoreSavedProperties() {
        if ( super.restoreSavedProperties() ) {
            return true;
        }
        // When the base restore finds nothing, this retries with the properties stored under the
        // extended device id built from the fixed argument.
        return restoreSavedProperties(getExtendedDeviceId("ÿ"));
    }
    @Override
    protected Integer getVendorId() {
        return mVendorId;
    }

    @Override
    protected List<Integer> getProductIds() {
        return Arrays.asList(X_PRINTER_PID, X_PRINTER_PID_2);
    }

    /**
     * Factory for the discovery handler that the discovery code uses for this printer brand.
     */
    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener listener) {
        return new FranposDiscoveryHandler(context, listener);
    }

    public static class FranposDiscoveryHandler extends PrinterDiscoveryHandler
    {
        FranposDiscoveryHandler(Context context, DiscoveryListener listener) {
            super(context, listener);
        }

        @Override
        public synchronized void startDiscovery() {
            LogManager.logWithPrefix(LOG_PREFIX, "Start Discovery");
            super.startDiscovery();
            mDiscoveryThread = new DiscoveryThread(this::getPrinters);
            mDiscoveryThread.start();
        }
        private void getPrinters() {
            // Discovery runs on its own thread and re-initializes the library with the application
            // context before querying USB devices.
            POSConnect.init(ActivityManagerBase.getApplicationContext());
            LogManager.logWithPrefix(LOG_PREFIX, "Run Discovery printers");
            List<Printer> printers = new ArrayList<>();
            // USB devices are queried even when USB discovery is switched off in Settings; only
            // adding them is skipped, so an empty list is reported.
            List<UsbDevice> usbPrinters = POSConnect.getUsbDevice(getContext());
            if (isSupportedConnectionType(ConnectionType.USB)) {
                for (UsbDevice printer : usbPrinters) {
                    LogManager.logWithPrefix(LOG_PREFIX, "Find USB printer [device=%s], [id=%s]", printer.getDeviceName(), printer.getDeviceId());
                    printers.add(new FranposPrinter(getContext(), printer));
                }
            }
            LogManager.logWithPrefix(LOG_PREFIX, "Finish Discovery printers [%d]", printers.size());
            // An empty list is dropped by onPrintersDiscovered, but the finish event is still
            // posted, so the listener learns the run ended even with zero printers unless
            // discovery was cancelled.
            onPrintersDiscovered(printers);
            onDiscoveryFinished();
        }

        /**
         * Probes candidate addresses from NetworkScanner by opening a connection of type 3, the
         * same value openPort uses for LAN printers, and blocking until its listener reports a
         * code.
         */
        private List<String> getNetworkDevices() {
            return NetworkScanner.searchAvailableAddresses(true, new NetworkScanner.SearchListener() {
                @Override
                public boolean checkConnection(String address) {
                    List<Integer> callbackCode = new ArrayList<>();
                    IDeviceConnection connection = POSConnect.createDevice(3);
                    connection.connect(address, (code, msg, obj) -> {
                        // The first code delivered by the listener decides the result; later codes
                        // are added to the list but never read.
                        callbackCode.add(code);
                    });
                    // Wait for the connection result
                    while (callbackCode.isEmpty()) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // An interruption records -1, which ends the wait and makes the
                            // address count as unreachable, because only code 1 counts as
                            // reachable.
                            callbackCode.add(-1);
                        }
                    }
                    return callbackCode.get(0) == 1;
                }

                @Override
                public void notifyAddressesFound(List<String> addresses) {}
            });
        }
    }

    @Override
    protected PrintJob createPrintJob(PrintJob.Type type,
                                      Bitmap imageData,
                                      ReceiptBuilder receiptBuilder,
                                      boolean openDrawer) {
        // Every job for this printer is a FranposPrintJob, so printing and drawer pulses go
        // through the library connection below.
        return new FranposPrintJob(this, type, imageData, receiptBuilder, openDrawer);
    }

    @Override
    protected String getBrandName() {
        return "";
    }

    public class FranposPrintJob extends PrintJob {
        FranposPrintJob(Printer printer, Type type,
                        Bitmap imageData, ReceiptBuilder receiptBuilder,
                        boolean openDrawer) {
            super(printer, type, imageData, receiptBuilder, openDrawer);
        }

        /**
         * Each job holds its own connection, so jobs that overlap in time keep their own ports.
         */
        private IDeviceConnection mConnection;

        /**
         * Closes any earlier connection, initializes the library and maps the interface type to a
         * device type: 1 for USB and 3 for LAN. The result arrives later through the listener, not
         * through the return of this method.
         */
        private void openPort(Callback<Object> callback) {
            // Any connection left by an earlier attempt of this job is closed first, because the
            // field holds only one.
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }

            POSConnect.init(ActivityManagerBase.getApplicationContext());
            // Stays null for any interface type other than USB or LAN, which ends the attempt
            // through the callback's onError without connecting.
            Integer deviceType = null;
            switch (getInterfaceType()) {
                case USB:
                    deviceType = 1;
                    break;
                case LAN:
                    deviceType = 3;
                    break;
            }
            if (deviceType == null) {
                if (callback != null) {
                    callback.onError(new Exception("Printer can not to connect"));
                }
                return;
            }
            // Stored before connect is called so the success callback can wrap this same
            // connection in a POSPrinter.
            mConnection = POSConnect.createDevice(deviceType);
            mConnection.connect(getAddress(), createConnectionListener(callback));
        }

        /**
         * Code 1 marks the port open and runs the callback's onSuccess. Codes 5 and 6 are only
         * logged. Every other code builds a failure that carries the library's code and message,
         * passes it to the callback, and ends the job.
         */
        private IConnectListener createConnectionListener(Callback<Object> callback) {
            return (code, msg, obj) -> {
                LogManager.logWithPrefix(LOG_PREFIX, "Connection event [code=%d], [msg=%s]", code, msg);
                if (code == 5 || code == 6) {
                    // Ignore these events
                } else if (code == 1) {
                    setPortOpen(true);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    String errorMessage = String.format("Printer connect failed [reason=%s]", msg);
                    FranposPrinter.PrintJobFailedException ex = FranposPrinter.this.new PrintJobFailedException(errorMessage, code);
                    // Code 3 is reported as a failed print command
                    if (code == 3) {
                        logMessage(PRINTER_COMMAND_FAILED_ERROR);
                        // For code 3 the failure carries the fixed print-command text in place of
                        // the library's message and code.
                        ex = FranposPrinter.this.new PrintJobFailedException(PRINTER_COMMAND_FAILED_ERROR);
                    }
                    LogManager.logWithPrefix(ex, LOG_PREFIX);
                    if (callback != null) {
                        callback.onError(ex);
                    }
                    // Blocks for PORT_CLOSE_DELAY, then closes the connection and reports the
                    // failure once the close returns.
                    closePortAfterDelay(ex);
                    onPrintJobError(ex);
                }
            };
        }

        /**
         * Blocks the calling thread for PORT_CLOSE_DELAY ms, then closes the port. A failed close
         * does not change the outcome: with e set the job fails, and with e null it succeeds. If
         * the sleep is interrupted, the job is marked interrupted first, so the success or error
         * reported afterwards is ignored by PrintJob.
         */
        private void closePortAfterDelay(final Exception e) {
            try {
                Thread.sleep(PORT_CLOSE_DELAY);
            }
            catch (InterruptedException ex) {
                onPrintJobInterruption(ex);
            }
            closePort(new Callback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    if (e != null) {
                        onPrintJobError(e);
                    } else {
                        onPrintJobSuccess();
                    }
                }

                @Override
                public void onError(Exception error) {
                    if (e != null) {
                        LogManager.logWithPrefix(e, LOG_PREFIX);
                        onPrintJobError(e);
                    } else {
                        onPrintJobSuccess();
                    }
                }
            });
        }

        @Override
        protected void sendToPrinter(final Bitmap image, final boolean openDrawer) throws Exception {
            openPort(new Callback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    final POSPrinter printer = new POSPrinter(mConnection);
                    printer.initializePrinter();
                    if (openDrawer) {
                        printer.openCashBox(0);
                    }

                    printImageByChunks(printer, image);
                    // One line is fed and then a half cut is made with one more feed, after the
                    // last chunk has been sent.
                    printer.feedLine().cutHalfAndFeed(1);

                    closePortAfterDelay(null);
                }
            });
        }

        /**
         * Sends the slices in order and pauses getPrintingDelayForLargeReceipt ms between them but
         * not after the last, so 3 slices give 2 pauses. An interruption stops the remaining
         * slices and re-sets the thread's interrupt flag; the caller then still feeds, cuts and
         * closes.
         */
        private void printImageByChunks(POSPrinter printer, Bitmap image) {
            List<Bitmap> chunks = splitBitmap(image);
            final int printingDelay = getPrintingDelayForLargeReceipt();

            for (int i = 0; i < chunks.size(); ++i) {
                printer.printBitmap(chunks.get(i), 1, getPrintableWidth());

                if (i < chunks.size() - 1) {
                    try {
                        Thread.sleep(printingDelay);
                    }
                    catch (InterruptedException ex) {
                        // The job is being cancelled: the rest of the image is not printed.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Returns an empty list for a null or recycled bitmap, so nothing is printed but the feed
         * and cut still run. An image no taller than the split height is returned as is, without a
         * copy. A taller image is cut into full-width slices, the last one shorter: with a split
         * height of 1000 and a height of 2500 the slices are 1000, 1000 and 500 rows. If a slice
         * fails, splitting stops and only the slices made so far are printed.
         */
        private ArrayList<Bitmap> splitBitmap(Bitmap bitmap) {
            ArrayList<Bitmap> result = new ArrayList<>();

            if (bitmap == null || bitmap.isRecycled()) {
                return result;
            }

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();

            if (height <= getSplitHeightOfLargeReceipt()) {
                result.add(bitmap);
                return result;
            }

            for (int offset = 0; offset < height; ) {
                int chunkHeight = Math.min(getSplitHeightOfLargeReceipt(), height - offset);
                try {
                    Bitmap chunk = Bitmap.createBitmap(bitmap, 0, offset, width, chunkHeight);
                    result.add(chunk);
                    offset += chunkHeight;
                } catch (Exception ex) {
                    LogManager.log(ex);
                    break;
                }
            }

            return result;
        }

        @Override
        protected void pulseDrawer() throws Exception {
            openPort(new Callback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    final POSPrinter printer = new POSPrinter(mConnection);
                    printer.initializePrinter();
                    printer.openCashBox(0);

                    closePortAfterDelay(null);
                }
            });
        }

        @Override
        protected synchronized void closePort() {
            closePort(null);
        }

        /**
         * The port is marked closed before the close is tried, so it stays marked closed even when
         * the close throws. With no connection, a caller that passed a callback gets the not-ready
         * error, and a caller without one gets nothing. The connection field is left set after
         * closing, and openPort closes it again before the next attempt.
         */
        private void closePort(Callback<Object> callback) {
            logMessage(callback != null ? "Close port" : "Close port and dispose");
            LogManager.logWithPrefix(LOG_PREFIX, callback == null ? "Close port and dispose" : "Close port");
            setPortOpen(false);
            if (mConnection == null) {
                if (callback != null) {
                    LogManager.logWithPrefix(LOG_PREFIX, PRINTER_SERVICE_NOT_READY_ERROR);
                    callback.onError(FranposPrinter.this.new PrintJobFailedException(PRINTER_SERVICE_NOT_READY_ERROR));
                }
                return;
            }
            try {
                mConnection.close();
                logMessage("Disconnect ok");
                LogManager.logWithPrefix(LOG_PREFIX, "Disconnect ok");
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } catch (Exception e) {
                LogManager.log(e, DISCONNECT_FAILED_ERROR);
                LogManager.logWithPrefix(LOG_PREFIX, DISCONNECT_FAILED_ERROR);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        }
    }
}
