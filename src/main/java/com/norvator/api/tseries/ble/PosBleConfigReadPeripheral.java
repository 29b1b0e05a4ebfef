/*
 * Reads the serial settings of one port over a connector and turns a short reply into a PORT_CFG
 * value. getPortConfig sends a read request and waits for a reply of at least five bytes. It
 * copies the first four bytes into the numeric settings and decodes the fifth as bit flags. The
 * read-notify overrides do nothing.
 */
package com.norvator.api.tseries.ble;

import android.util.Log;

import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.connector.BleConnector;
import com.norvator.api.tseries.loader.SDKInfoSettingLoader;

public class PosBleConfigReadPeripheral extends BasePosPeripheral
{
    private static final String TAG = "TSeriesAPI-" + PosBleConfigReadPeripheral.class.getSimpleName();

    public PosBleConfigReadPeripheral(String address, int portId) {
        super(address, portId);
    }

    public class PORT_CFG
    {
        public int dataBits;
        public int parity;
        public int stopBits;
        public int baudRate;
        public boolean flowCtrl;
        public boolean powerEnabled;

        @Override
        public String toString() {
            return String.format("baudRate: %d, parity: %d, dataBits: %d, stopBits: %d, flowCtrl: %b, powerEnabled: %b",
                                  baudRate, parity, dataBits, stopBits, flowCtrl, powerEnabled);
        }
    }

    /**
     * Sends a read request, then polls the connector up to 10 times, 10 ms apart, until a reply of
     * at least 5 bytes arrives. Returns null when no such reply comes or an exception is thrown.
     */
    public PORT_CFG getPortConfig() {

        PORT_CFG portCfg = new PORT_CFG();
        try {
            if (mConnector != null) {
                ((BleConnector)mConnector).requestRead();
            }

            boolean readOk = false;
            int readRetry = 0;
            // Only the first five bytes are used; anything after them in a reply is ignored.
            byte[] buffer = new byte[16];
            while (readRetry < 10) {
                //read port cfg
                int length = getConnector().read(buffer, 0, buffer.length);
                // A short reply is dropped, not kept, because the next read writes from offset
                // zero again. All five bytes must therefore arrive in one read. Ten tries 10 ms
                // apart wait about 100 ms plus read time.
                if (length < 5) {
                    Thread.sleep(10);
                    readRetry++;
                    continue;
                }

                // Bytes are signed in Java, so a stored value above 127 is read here as a negative
                // number.
                portCfg.baudRate = buffer[0];
                portCfg.parity = buffer[1];
                portCfg.dataBits = buffer[2];
                portCfg.stopBits = buffer[3];

                int flags = (buffer[4] < 0) ? (256 + buffer[4]) : buffer[4];    // to unsign
                // Bit 0 sets flow control and bit 1 sets power: flags 0x03 make both true, and
                // 0x02 enables only power.
                portCfg.flowCtrl = ((flags & 0x01) > 0);
                portCfg.powerEnabled = ((flags & 0x02) > 0);

                if (SDKInfoSettingLoader.getInstance().isDebug()) {
                    Log.d(TAG, "port id:"+mPortId+", config:"+portCfg.toString());
                }

                readOk = true;
                break;
            }

            if (!readOk) {
                Log.e(TAG, "read cfg for port "+mPortId+"failed.");
                portCfg = null;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            portCfg = null;
            // Restores the interrupt flag that sleep cleared, so callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
            portCfg = null;
        }

        return portCfg;
    }

    @Override
    public void startReadNotify() {

    }

    @Override
    public void stopReadNotify() {

    }
}
