/*
 * Prints a JSON receipt (title, content, total, footer) on the terminal's built-in printer. It
 * picks one of three vendor SDKs from the QSUtility channel checks and reports the outcome through
 * the Cordova CallbackContext given to print. The Lakala path is asynchronous: print stores the
 * text in lklMsg and binds a service, and the connection callback fetches the printer, prints and
 * unbinds. The FuYou/ShengPay path logs in to DeviceService, runs a Printer.Progress, and logs out
 * when it finishes, crashes or fails to start. The iBox path builds a PrintJobInfo for a system
 * print manager whose status callback answers the caller.
 */
package com.jalbebex.bluetoothdevice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.iboxpay.print.IPrintJobStatusCallback;
import com.iboxpay.print.PrintManager;
import com.iboxpay.print.model.CharacterParams;
import com.iboxpay.print.model.PrintItemJobInfo;
import com.iboxpay.print.model.PrintJobInfo;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.utils.QrCode;
import com.lkl.cloudpos.aidl.AidlDeviceService;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.aidl.printer.PrintItemObj;
import com.jalbebex.app.QSUtility;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理内部打印请求
 *
 */
public class InnerPrinter {
    private static final String LOG_TAG = "InnerPrinter";
    private Context context;
    /**
     * Replaced on every print call. The asynchronous callbacks of all three paths read this field
     * when they fire, so they answer whichever caller invoked print most recently.
     */
    private CallbackContext callbackContext; //这是集成拉卡拉的打印
    private AidlPrinter printerDev = null;//这是集成拉卡拉的打印
    /**
     * Set by print on the caller's thread and read later in onDeviceConnected from the
     * service-connection callback, hence volatile.
     */
    private volatile String lklMsg; //拉卡拉待打印内容，服务连接后打印
    /**
     * Looked up again from the system service on each iBox print call.
     */
    private PrintManager mPrintManager; //这是集成爱贝的打印
    public InnerPrinter(Context context) {
        this.context = context;
    }

    /**
     * 这是集成拉卡拉的打印 连接到拉卡拉设备打印
     */
    private ServiceConnection conn = new ServiceConnection() {
        // Runs after the bind started by bindService succeeds. A null binder skips printing, so
        // lklMsg is not printed and the caller gets no answer.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "行业SDK服务连接成功");
            if (service != null) {
                AidlDeviceService deviceService = AidlDeviceService.Stub.asInterface(service);
                onDeviceConnected(deviceService);
            }
        }

        // Only logs; printerDev keeps the last stub it was given.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "行业SDK服务断开了");
        }
    };

    /**
     * 这是集成拉卡拉的打印 当中间件服务连接成功,获取设备实例
     */
    private void onDeviceConnected(AidlDeviceService deviceService) {
        // If fetching the printer throws, printing is still attempted with whatever printerDev
        // held before. On a first call that is null, and the general catch in sendToInnerPrint
        // reports 打印出错.
        try {
            printerDev = AidlPrinter.Stub.asInterface(deviceService.getPrinter());
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "绑定打印服务失败");
        }
        // lklMsg holds the text saved by the most recent print call.
        sendToInnerPrint(lklMsg);
        // 每次打印都重新绑定，打印后解绑
        context.unbindService(conn);
    }
    /**
     * 打印内容
     *
     */
    public void print(String msg, String printTimes, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        // 电签单打印份数
        int printCount = 1;
        // Empty or non-numeric printTimes keeps one copy. A numeric string is parsed as a double
        // and truncated, so "2.7" gives 2 copies and "-1" makes the copy loop run zero times. Only
        // the FuYou/ShengPay path uses this count.
        if (printTimes.length() > 0) {
            if (isNumeric(printTimes)) {
                printCount = (int) Double.parseDouble(printTimes);
            }
        }
        // Channels are checked in this order and only the first match is used. If none match,
        // nothing prints and the callback is never answered.
        if (QSUtility.isLakalaChannel(context)) {
            //拉卡拉设备，服务连接后在 onDeviceConnected 中调用拉卡拉的接口打印
            lklMsg = msg;
            // A false return means the bind was not accepted, so onServiceConnected will not run
            // and the error must be reported here.
            if (!bindService()) {
                callbackContext.error("未绑定打印服务");
            }
        } else if (QSUtility.isFuYouChannel(context) || QSUtility.isShengPayChannel(context)) {
            //盛付通与富友使用同一打印接口
            if (bindDeviceService()) {
                sendToInnerPrintNative(msg, printCount);
            } else {
                callbackContext.error("未绑定打印服务");
            }
        } else if (QSUtility.isIBoxChannel(context)) {
            //爱贝的打印接口
            mPrintManager = (PrintManager) context.getSystemService("iboxpay_print");
            PrintJobInfo printJobInfo = createCardPrintReceiptTask4CardHolder(msg);
            // A null job means parsing failed, and createCardPrintReceiptTask4CardHolder has
            // already reported the error.
            if (printJobInfo != null) {
                mPrintManager.printLocaleJob(printJobInfo, mCardTaskCardHolderCallback);
            }
        }

    }

    /**
     * 连接拉卡拉设备
     */
    private boolean bindService() {
        try {
            // The action together with the package identifies the Lakala middleware service.
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("lkl_cloudpos_mid_service");
            intent.setPackage("com.lkl.cloudpos.mid_service");
            return context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // Any exception thrown while binding is logged and turned into false.
            Log.e(LOG_TAG, "绑定拉卡拉打印服务失败", e);
        }
        return false;
    }

    /**
     * 连接富友/盛付通设备
     */
    private boolean bindDeviceService() {
        try {
            // login claims the device session that sendToInnerPrintNative needs;
            // unbindDeviceService releases it.
            DeviceService.login(context);
            return true;
        } catch (ServiceOccupiedException e) {
            // An occupied service and any other failure both return false; only the log message
            // differs.
            Log.e(LOG_TAG, "服务被占用", e);
        } catch (Exception e) {
            Log.e(LOG_TAG, "绑定富友/盛付通打印服务失败", e);
        }
        return false;
    }
    /**
     * 这是集成拉卡拉的打印 打印
     */
    private void sendToInnerPrint(String msg) {
        // Parse failures, missing keys and remote errors all end in callbackContext.error.
        // getString throws on a missing key, so printTpl and qrCode must be present even though
        // their values are not used here.
        try {
            JSONObject dataObj = new JSONObject(msg);
            final String title = dataObj.getString("title");
            final String content = dataObj.getString("content");
            final String total = dataObj.getString("total");
            final String footer = dataObj.getString("footer");
            dataObj.getString("printTpl");
            dataObj.getString("qrCode");

            // Items are added in an instance initializer of an anonymous ArrayList, in this order:
            // centered bold size-24 title, the content in pieces, bold size-16 total, footer, then
            // two newlines.
            printerDev.printText(new ArrayList<PrintItemObj>() {
                {
                    add(new PrintItemObj(title, 24, true, PrintItemObj.ALIGN.CENTER));
                    String restString = content;
                    // Splits content into pieces of at most 100 characters, so 250 characters give
                    // 100, 100 and 50. Empty content adds no item.
                    while (restString.length() > 0) {
                        int maxIndex = restString.length();
                        if (maxIndex > 100) {
                            maxIndex = 100;
                        }
                        String chunk = restString.substring(0, maxIndex);
                        restString = restString.substring(maxIndex);
                        add(new PrintItemObj( chunk));
                    }
                    add(new PrintItemObj(total, 16, true));
                    add(new PrintItemObj(footer));
                    add(new PrintItemObj("\n\n"));
                }
            }, new AidlPrinterListener.Stub() {
                // The listener answers the caller when printing completes or fails. In onError the
                // errorCode is not passed on; a fixed message is sent instead.
                @Override
                public void onPrintFinish() throws RemoteException {
                    callbackContext.success("打印成功");
                }

                @Override
                public void onError(int errorCode) throws RemoteException {
                    callbackContext.error("远程调用打印出错");
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            callbackContext.error("远程调用打印出错");
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("打印出错");
        }
    }
    /**
     * 这是集成富友的打印
     */
    private void sendToInnerPrintNative(final String msg, final int printTimes) {
        // doPrint runs the whole job, repeating the same parsed data printTimes times.
        Printer.Progress progress = new Printer.Progress() {
            @Override
            public void doPrint(Printer printer) throws Exception {
                printer.setAutoTrunc(false); //防止自动加换行
                // As in the Lakala path, all six keys must exist. qrCode is either an empty string
                // or a nested JSON object in string form.
                JSONObject dataObj = new JSONObject(msg);
                String title = dataObj.getString("title");
                String content = dataObj.getString("content");
                String total = dataObj.getString("total");
                String footer = dataObj.getString("footer");
                dataObj.getString("printTpl");
                String qrCode = dataObj.getString("qrCode");
                for(int m = 0; m < printTimes; m++) {
                    Printer.Format format = new Printer.Format();

                    // Each setFormat governs the text printed after it, so one format object is
                    // reused and reset between sections: title at 2x2, body at 1x1, total at 1x2,
                    // footer at 1x1.
                    format.setHzScale(Printer.Format.HZ_SC2x2);
                    format.setHzSize(Printer.Format.HZ_DOT24x24);
                    format.setAscScale(Printer.Format.ASC_SC2x2);
                    format.setAscSize(Printer.Format.ASC_DOT24x12);
                    printer.setFormat(format);
                    printer.printText(Printer.Alignment.CENTER, title);
                    format.setHzScale(Printer.Format.HZ_SC1x1);
                    format.setHzSize(Printer.Format.HZ_DOT24x24);
                    format.setAscScale(Printer.Format.ASC_SC1x1);
                    format.setAscSize(Printer.Format.ASC_DOT24x12);
                    printer.setFormat(format);
                    String restString = content;
                    // Same 100-character chunking as sendToInnerPrint, with each chunk sent as its
                    // own printText call.
                    while (restString.length() > 0) {
                        int maxIndex = restString.length();
                        if (maxIndex > 100) {
                            maxIndex = 100;
                        }
                        String chunk = restString.substring(0, maxIndex);
                        restString = restString.substring(maxIndex);
                        printer.printText(chunk);
                    }
                    format.setHzScale(Printer.Format.HZ_SC1x2);
                    format.setHzSize(Printer.Format.HZ_DOT24x24);
                    format.setAscScale(Printer.Format.ASC_SC1x2);
                    format.setAscSize(Printer.Format.ASC_DOT24x12);
                    printer.setFormat(format);
                    printer.printText(total);
                    format.setHzScale(Printer.Format.HZ_SC1x1);
                    format.setHzSize(Printer.Format.HZ_DOT24x24);
                    format.setAscScale(Printer.Format.ASC_SC1x1);
                    format.setAscSize(Printer.Format.ASC_DOT24x12);
                    printer.setFormat(format);
                    printer.printText(footer);

                    // An empty qrCode string skips the whole QR block. Otherwise text, slogan and
                    // enable are required, and qrCodedescrip is optional.
                    if (!qrCode.isEmpty()) {
                        JSONObject qrObj = new JSONObject(qrCode);
                        JSONArray textArr = qrObj.getJSONArray("text");
                        JSONArray descripArr;
                        if (qrObj.has("qrCodedescrip")) {
                            descripArr = qrObj.getJSONArray("qrCodedescrip");
                        } else {
                            descripArr = new JSONArray("[]");
                        }
                        String slogan = qrObj.getString("slogan");
                        boolean enablePrint = qrObj.getBoolean("enable");

                        // When enable is false, nothing from the QR block is printed, not even the
                        // slogan.
                        if (enablePrint) {
                            //二维码打印
                            for (int i = 0; i < textArr.length(); i++) {
                                String qrtext = (String) textArr.get(i);
                                // 描述可缺省，缺少时按空串打印
                                String qrdescrip = i < descripArr.length() ? (String) descripArr.get(i) : "";

                                // An empty text entry is skipped together with its description.
                                // The index i still pairs text[i] with qrCodedescrip[i].
                                if (!qrtext.isEmpty()) {
                                    printer.printQrCode(Printer.Alignment.CENTER, new QrCode(qrtext, 2), 248);
                                    printer.printText(Printer.Alignment.CENTER, qrdescrip + "\n");
                                }
                            }
                            //slogen打印
                            printer.printText(Printer.Alignment.CENTER, slogan + "\n");
                        }
                    }
                    //走纸
                    printer.printText("\n");
                    // Each copy ends with a newline and a three-line feed, which separates
                    // repeated copies.
                    printer.feedLine(3);

                }
            }

            @Override
            public void onCrash() {
                // The device session is released and the caller is told the print failed.
                callbackContext.error("打印出错");
                unbindDeviceService();
            }

            @Override
            public void onFinish(int code) {
                // Code 0 means success, and any other code is turned into text by
                // getErrorDescription. In both cases the device session is released afterwards.
                if (code == 0) {
                    Log.d("DDD", "PRINT SUCCESS END");
                    callbackContext.success("打印成功");
                } else {
                    Log.d("DDD", "PRINT ERR - " + getErrorDescription(code));
                    callbackContext.error(getErrorDescription(code));
                }
                unbindDeviceService();
            }

            // Maps the printer's result code to the English text shown. An unlisted code such as
            // 231 yields "unknown error (231)".
            public String getErrorDescription(int code) {
                switch (code) {
                    case 224:
                        return "Printer head lift";
                    case 227:
                        return "Low temperature protect";
                    case 225:
                        return "Low voltage protect";
                    case 230:
                        return "The printer power is open";
                    case 240:
                        return "Paper-out, the operation is invalid this time";
                    case 238:
                        return "paper got jammed";
                    case 251:
                        return "The printer core fault (too fast or too slow)";
                    case 248:
                        return "Black label detection to black signal";
                    case 247:
                        return "The printer is busy";
                    case 243:
                        return "Overheat";
                    case 242:
                        return "Hardware fault, can not find HP signal";
                    case 246:
                        return "Black mark not found";
                    case 244:
                        return "Paper-out, permit the latter operation";
                    case 252:
                        return "Automatic positioning did not find the alignment position, the paper back to its original position";
                    case 245:
                        return "The operation buffer mode position is out of range";
                }
                return "unknown error (" + code + ")";
            }
        };
        try {
            // A start failure releases the session and fails the call.
            progress.start();
        } catch (RequestException e) {
            e.printStackTrace();
            callbackContext.error("打印出错");
            unbindDeviceService();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("打印出错");
            unbindDeviceService();
        }

    }

    /**
     * 这是集成爱贝的打印任务
     */
    private PrintJobInfo createCardPrintReceiptTask4CardHolder(String msg) {
        // If parsing fails, the call fails and no job is returned. pageBottom is optional.
        PrintJobInfo printJobInfo = new PrintJobInfo();
        JSONObject dataObj;
        try {
            dataObj = new JSONObject(msg);
            CharacterParams characterParams4CardHolder1 = new CharacterParams();
            // Only the title gets non-default CharacterParams (font gravity 1); the other items
            // use a fresh default instance each.
            characterParams4CardHolder1.setFontGravity(1);
            printJobInfo.addPrintItemJobTask(new PrintItemJobInfo(dataObj.getString("title"), characterParams4CardHolder1));
            printJobInfo.addPrintItemJobTask(new PrintItemJobInfo(dataObj.getString("content"), new CharacterParams()));
            printJobInfo.addPrintItemJobTask(new PrintItemJobInfo(dataObj.getString("total"), new CharacterParams()));
            printJobInfo.addPrintItemJobTask(new PrintItemJobInfo(dataObj.getString("footer"), new CharacterParams()));
            if (dataObj.has("pageBottom")) {
                printJobInfo.addPrintItemJobTask(new PrintItemJobInfo(dataObj.getString("pageBottom"), new CharacterParams()));
            }
            // Seven trailing newlines are appended as a final item after the receipt text.
            printJobInfo.addPrintItemJobTask(new PrintItemJobInfo("\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "\n", new CharacterParams()));
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("打印出错");
            return null;
        }

        return printJobInfo;
    }

    /**
     * Receives job status changes from the iBox print manager. Statuses -1 and 4 answer the caller
     * with an error and 0 with success. Status 1 only logs, and all other values are ignored.
     */
    private IPrintJobStatusCallback mCardTaskCardHolderCallback = new IPrintJobStatusCallback.Stub() {
        @Override
        public void onPrintJobStatusChange(int status, String taskId) throws RemoteException {
            Log.d(LOG_TAG, "onPrintTaskStatusChange status = " + status + "taskId=" + taskId);
            switch (status) {
                case -1:
                    callbackContext.error("打印失败");
                    Log.e(LOG_TAG, "-1：打印任务失败/n");
                    break;
                case 0:
                    callbackContext.success("打印成功");
                    Log.e(LOG_TAG, "0:打印任务完成/n");
                    break;
                case 1:
                    Log.e(LOG_TAG, "1:打印任务开始/n");
                    break;
                case 4:
                    callbackContext.error("打印出现缺纸");
                    Log.e(LOG_TAG, "4：打印任务的时候出现缺纸/n");
                    break;

                default:
                    break;
            }
        }


    };

    /**
     * Ends the DeviceService session opened by bindDeviceService. The FuYou/ShengPay job calls it
     * on finish, on crash and on start failure.
     */
    private void unbindDeviceService() {
        DeviceService.logout();
    }

    /**
     * Accepts an optional minus sign, digits and an optional fractional part. "3" and "-1.5"
     * match, while "1e2", "+3" and " 3" do not.
     */
    private boolean isNumeric(String str){
        String pattern = "-?\\d+(\\.\\d+)?";
        return str.matches(pattern);
    }

}
