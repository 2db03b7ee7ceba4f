/**
 * Stand-in for iBox's print job status callback AIDL interface: a plain replacement so the
 * project's code runs; only the members the project calls.
 */
package com.iboxpay.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrintJobStatusCallback extends IInterface {
    void onPrintJobStatusChange(int status, String taskId) throws RemoteException;

    abstract class Stub extends Binder implements IPrintJobStatusCallback {
        private static final String DESCRIPTOR = "com.iboxpay.print.IPrintJobStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
