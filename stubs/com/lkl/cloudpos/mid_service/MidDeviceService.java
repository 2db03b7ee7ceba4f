/**
 * Stand-in for the Lakala terminal's device service (action lkl_cloudpos_mid_service): a plain
 * replacement so the project's code runs. Its printer logs each item, then reports the job finished.
 */
package com.lkl.cloudpos.mid_service;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lkl.cloudpos.aidl.AidlDeviceService;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.aidl.printer.PrintItemObj;

import java.util.List;

public class MidDeviceService extends AidlDeviceService.Stub {
    private static final String TAG = "LklPrinter";

    private final AidlPrinter.Stub printer = new AidlPrinter.Stub() {
        @Override
        public void printText(List<PrintItemObj> data, AidlPrinterListener listener) throws RemoteException {
            for (PrintItemObj item : data) {
                Log.i(TAG, item.toString());
            }
            listener.onPrintFinish();
        }
    };

    @Override
    public IBinder getPrinter() {
        return printer;
    }
}
