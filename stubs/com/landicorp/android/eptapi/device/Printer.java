/**
 * Stand-in for the Landi terminal's built-in printer (FuYou/ShengPay): a plain replacement so the
 * project's code runs. It logs each thing it prints; a job ends with the printer's status.
 */
package com.landicorp.android.eptapi.device;

import android.util.Log;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.QrCode;

public class Printer {
    private static final String TAG = "LandiPrinter";
    private static Printer instance = new Printer();

    public enum Alignment { LEFT, CENTER }

    /** The terminal's printer. */
    public static Printer getInstance() {
        return instance;
    }

    /** Puts another printer in the terminal, e.g. one whose status is an error. */
    public static void setInstance(Printer printer) {
        instance = printer;
    }

    /** Status after a job: 0 when it printed. */
    public int getStatus() {
        return 0;
    }

    public void setAutoTrunc(boolean autoTrunc) {
        // Lines are logged whole either way.
    }

    public void setFormat(Format format) {
        Log.i(TAG, "format " + format);
    }

    public void printText(Alignment alignment, String text) {
        Log.i(TAG, "[" + alignment + "] " + text);
    }

    public void printText(String text) {
        printText(Alignment.LEFT, text);
    }

    public void printQrCode(Alignment alignment, QrCode qrCode, int height) {
        Log.i(TAG, "[" + alignment + "] " + qrCode + " (" + height + ")");
    }

    public void feedLine(int lines) {
        Log.i(TAG, "feed " + lines);
    }

    /** One print job: start() runs doPrint on the printer, then reports its status to onFinish. */
    public abstract static class Progress {
        public abstract void doPrint(Printer printer) throws Exception;

        public abstract void onFinish(int code);

        public abstract void onCrash();

        public void start() throws RequestException {
            Printer printer = getInstance();
            try {
                doPrint(printer);
            } catch (Exception e) {
                Log.e(TAG, "print job crashed", e);
                onCrash();
                return;
            }
            onFinish(printer.getStatus());
        }
    }

    /** Character scale and size for the text that follows. */
    public static class Format {
        public static final String HZ_SC1x1 = "1x1";
        public static final String HZ_SC1x2 = "1x2";
        public static final String HZ_SC2x2 = "2x2";
        public static final String HZ_DOT24x24 = "24x24";
        public static final String ASC_SC1x1 = "1x1";
        public static final String ASC_SC1x2 = "1x2";
        public static final String ASC_SC2x2 = "2x2";
        public static final String ASC_DOT24x12 = "24x12";

        private String hzScale;
        private String hzSize;
        private String ascScale;
        private String ascSize;

        public void setHzScale(String hzScale) {
            this.hzScale = hzScale;
        }

        public void setHzSize(String hzSize) {
            this.hzSize = hzSize;
        }

        public void setAscScale(String ascScale) {
            this.ascScale = ascScale;
        }

        public void setAscSize(String ascSize) {
            this.ascSize = ascSize;
        }

        @Override
        public String toString() {
            return "hz " + hzScale + " " + hzSize + ", asc " + ascScale + " " + ascSize;
        }
    }
}
