/**
 * Stand-in for Lakala's printer AIDL interface: a plain replacement so the project's code runs;
 * only the members the project calls.
 */
package com.lkl.cloudpos.aidl.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter extends IInterface {
    void printText(List<PrintItemObj> data, AidlPrinterListener listener) throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {
        private static final String DESCRIPTOR = "com.lkl.cloudpos.aidl.printer.AidlPrinter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof AidlPrinter ? (AidlPrinter) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
