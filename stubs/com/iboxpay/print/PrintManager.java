/**
 * Stand-in for iBox's PrintManager, the "iboxpay_print" system service: a plain replacement so the
 * project's code runs. It logs each item of a job and reports status 1 (started), then 0 (done).
 */
package com.iboxpay.print;

import android.os.RemoteException;
import android.util.Log;

import com.iboxpay.print.model.PrintItemJobInfo;
import com.iboxpay.print.model.PrintJobInfo;

public class PrintManager {
    private static final String TAG = "IBoxPrint";
    private int jobCount;

    public void printLocaleJob(PrintJobInfo job, IPrintJobStatusCallback callback) {
        String taskId = String.valueOf(++jobCount);
        try {
            callback.onPrintJobStatusChange(1, taskId);
            for (PrintItemJobInfo item : job.getPrintItemJobInfos()) {
                Log.i(TAG, item.toString());
            }
            callback.onPrintJobStatusChange(0, taskId);
        } catch (RemoteException e) {
            Log.e(TAG, "status callback failed", e);
        }
    }
}
