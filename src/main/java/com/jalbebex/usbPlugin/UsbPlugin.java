/*
 * Exposes USB device listing, connection and bulk writes to JavaScript through Cordova's execute
 * entry point. A call to usbDeviceList caches the attached devices and stores the UsbManager. A
 * later openUsbDevice picks a cached device by id, asks for permission if needed, and takes
 * endpoints from interfaces whose class matches the requested code. sendData then decodes Base64
 * and writes it in packet-sized chunks to the found OUT endpoint. The listing must come first,
 * because openUsbDevice searches only the cached list and uses the stored manager; every result,
 * including the asynchronous permission reply, goes through the static callback context.
 */
package com.jalbebex.usbPlugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsbPlugin extends CordovaPlugin {
     /**
      * Static and overwritten on every execute call, so a late permission result is reported
      * through whichever context the most recent call stored.
      */
     public static CallbackContext callbackContext;
    /**
     * Sent by the permission PendingIntent and matched by mUsbReceiver to recognise the user's
     * answer.
     */
    private static final String ACTION_USB_PERMISSION ="com.android.usb.USB_PERMISSION";
    /**
    *    定义本服务需要使用到的变量
    * */
    private UsbManager usbManager=null;    //usb设备管理器
    /**
     * Filled only by getUsbDeviceList and searched by openUsbDevice, so a device attached after
     * the last listing cannot be opened until the list is refreshed.
     */
    private ArrayList<UsbDevice> usbDevices= new ArrayList<>();  // 设备array
    private UsbDevice currentDevice;  // 当前usb设备
    private UsbDeviceConnection usbDeviceConnection; // 与当前usb设备的连接实例
    private UsbEndpoint usbEndpointIn;  //端点输入 端点标识为128
    private UsbEndpoint usbEndpointOut; //端点输出 端点标识为0
    /**
     * Parsed with Integer.parseInt in connection, so text that is not a number throws there.
     */
    private String usbClassCode=null; //设备类型代码

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        /**
        *  插件js调用入口
        *  :param action 调用名称
        *  :param args 调用时所携带的参数
        *  :param callbackContext 回调
        *  :return
        * */
        this.callbackContext=callbackContext; // 将callback保存到static属性
        // Recognised actions return true even when they report an error; returning false for an
        // unknown action lets Cordova report it as invalid.
        if (action.equals("usbDeviceList")) {
            if (isUseUSB()){
                getUsbDeviceList();  //获取设备列表
            }else{
                callbackContext.error("当前设备不支持 USB 打印");
            }
            return true;
        }else if (action.equals("openUsbDevice")){
            // A JSON null reaches getString as the text "null", which is why the checks below also
            // reject that string.
            String deviceId=args.getString(0);  //获取usb设备的地址
            this.usbClassCode=args.getString(1); //保存要打开的设备类型代码
            if (deviceId == null || deviceId.isEmpty() || deviceId.equals("null")){
                callbackContext.error("设备id不能为空");
            }else if(usbClassCode == null || usbClassCode.isEmpty() || usbClassCode.equals("null")){
                callbackContext.error("设备类型不能为空");
            }else{
                // The id is parsed as an int during the search, so an id such as "abc" throws
                // instead of reporting an error.
                openUsbDevice(deviceId);
            }
            return true;
        }else if (action.equals("sendData")){
            // Expected to be Base64 text; sendData decodes it before writing.
            String data=args.getString(0);
            sendData(data);
            return true;
        }
        return false;
    }
    /**
    * 检测手机是否支持usb
    * :return boolean
    * */
    boolean isUseUSB(){
        return this.cordova.getActivity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
    *  获取当前设备已经连接的usb设备列表
    * */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void getUsbDeviceList(){
        // Kept in a field because openUsbDevice and connection reuse this manager.
        this.usbManager = (UsbManager) this.cordova.getActivity().getSystemService(Context.USB_SERVICE); //获取系统服务
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList(); //获取设备列表
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        // Clearing first means ids of devices detached since the previous listing can no longer be
        // opened.
        this.usbDevices.clear(); // 清空设备列表
        JSONArray usbArray = new JSONArray();  // json数据
        while (deviceIterator.hasNext()){
            JSONObject usbObj =new JSONObject();  // json数据
            UsbDevice usbDevice = deviceIterator.next();
            usbDevices.add(usbDevice); //添加到列表
            // 添加设备信息
            try {
                usbObj.put("name",usbDevice.getDeviceName()); //获取设备的唯一标记
                // This numeric id is what openUsbDevice expects back as its first argument.
                usbObj.put("deviceId",usbDevice.getDeviceId());
                usbObj.put("serialNumber",usbDevice.getSerialNumber()); //设备序列号
                usbObj.put("productName",usbDevice.getProductName());
                usbArray.put(usbObj);
            } catch (JSONException e) {
                // On failure the device is still cached in usbDevices but is missing from the JSON
                // sent back.
                e.printStackTrace();
            }
        }
         // With nothing attached, an empty array is returned.
         callbackContext.success(usbArray);  //使用回调将数据返回
    }

    /**
    * 使用当前设备调用连接请求
    * @param deviceId 设备的id
    * */
    void openUsbDevice(String deviceId){
        // 查找对应设置的id
        this.currentDevice = null;
        // The loop does not stop at a match, so if two entries had the same id the last one would
        // win.
        for(int i=0;i<usbDevices.size();i++){
            UsbDevice value = usbDevices.get(i);
            if (value.getDeviceId()== Integer.parseInt(deviceId) ){
                currentDevice= value; // 获取到对应设备
            }
        }
        if (currentDevice==null){
            callbackContext.error("未找到对应设备,请尝试刷新列表后重试");
            return;
        }
        Context applicationContext = this.cordova.getActivity().getApplicationContext();
        PendingIntent pi = PendingIntent.getBroadcast(applicationContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter intentFilter =new IntentFilter(ACTION_USB_PERMISSION);
        // Attach and detach actions are also registered, but the receiver reacts only to the
        // permission action.
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // With permission already granted the connection is made at once; otherwise the receiver
        // is registered before the request so the asynchronous answer is caught.
        if (this.usbManager.hasPermission(currentDevice)){
            connection(currentDevice);
        }else{
            applicationContext.registerReceiver(mUsbReceiver, intentFilter);
            usbManager.requestPermission(currentDevice, pi);
        }
    }

    /**
    * 与设置建立连接
    * @param usbDevice UsbDevice
      */
    void connection(UsbDevice usbDevice){
        // Closing the old connection releases the interfaces it claimed before a new device is
        // opened.
        if (usbDeviceConnection != null) { // 关闭上一个连接
            usbDeviceConnection.close();
        }
        this.usbDeviceConnection = usbManager.openDevice(usbDevice);
        if (usbDeviceConnection == null) {
            callbackContext.error("usb设备连接失败");
            return;
        }
        // Reset so endpoints from a previously opened device cannot survive a failed open.
        this.usbEndpointIn = null; // 输入端点
        this.usbEndpointOut = null; // 输出端点
        int count = usbDevice.getInterfaceCount(); //获取设备接口
        UsbInterface usbInterface = null;// 接口
        boolean claimFailed = false;
        for (int i = 0; i < count; i++) {
            usbInterface = usbDevice.getInterface(i); //获取接口
            // Every interface is claimed with force, detaching any kernel driver; a failed claim
            // is remembered and the loop keeps going.
            if (usbDeviceConnection.claimInterface(usbInterface, true)) {  // 独占设置
                // For example, with usbClassCode "7", only interfaces whose class is 7 contribute
                // endpoints; claimed interfaces of other classes stay claimed until the connection
                // closes.
                if (usbInterface.getInterfaceClass() ==Integer.parseInt(this.usbClassCode)) { // 当前设备的类型
                    int epc = usbInterface.getEndpointCount();
                    for (int ni = 0; ni < epc; ni++) {
                        UsbEndpoint ep = usbInterface.getEndpoint(ni);
                        // Later endpoints overwrite earlier ones, so the last IN and last OUT seen
                        // across all matching interfaces are kept, possibly from different
                        // interfaces.
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) { //输入端口
                            this.usbEndpointIn = ep;
                        }
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {//输出端口
                            this.usbEndpointOut = ep;
                        }
                    }
                }
            } else {
                claimFailed = true;
            }
        }
        // Both directions must be found even though sendBytes uses only OUT; any failed claim
        // makes the error read as a claim failure, even if no interface matched the class.
        if (this.usbEndpointIn == null || this.usbEndpointOut == null) {
            usbDeviceConnection.close(); // 释放已独占的接口
            usbDeviceConnection = null;
            callbackContext.error(claimFailed ? "usb独占失败" : "设备连接失败");
        } else {
            callbackContext.success("设备连接成功");
        }
    }
    /**
     * Base64.decode throws IllegalArgumentException on malformed input, so bad data never reaches
     * sendBytes.
     */
    void sendData(String data){
        byte[] bytes = Base64.decode(data,Base64.DEFAULT);
        if (sendBytes(bytes)) {
            callbackContext.success("打印数据发送成功");
        } else {
            callbackContext.error("打印数据发送失败");
        }
    }
    /**
     * Returns false without a connection, for null bytes, or with no OUT endpoint; an empty array
     * skips the loop and returns true. With a 64-byte max packet and 150 bytes, full writes send
     * 64, 64 and 22 bytes; a partial write moves i only by the bytes written, so the rest is
     * resent. Timeout 0 waits without limit.
     */
    boolean sendBytes(byte[] bytes){
        if (this.usbDeviceConnection != null && bytes != null){
            if (this.usbEndpointOut != null) { // 已初始化
                int maxPacketSize = this.usbEndpointOut.getMaxPacketSize();
                int length = bytes.length;
                int write;
                // 按实际写入的字节数推进
                for (int i = 0; i < length; i += write) {
                    byte[] endBytes = Arrays.copyOfRange(bytes, i, i + Math.min(maxPacketSize, length - i));
                    write = this.usbDeviceConnection.bulkTransfer(this.usbEndpointOut, endBytes, endBytes.length, 0);
                    if (write <0){
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
    * 获取到权限后的回调函数
    * */
    private final BroadcastReceiver mUsbReceiver= new BroadcastReceiver(){
        // Registered on the application context only while a permission request is pending, and
        // unregistered on the first permission broadcast.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this){
                    context.unregisterReceiver(mUsbReceiver); // 注销广播
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE); //获取usb设备
                    // A grant for a device other than currentDevice, for example after another
                    // open call, is reported as a refusal.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && usbDevice.equals(currentDevice)) {
                        connection(usbDevice); // 允许权限即开启设置
                    } else {
                        callbackContext.error("打印失败,用户拒绝了USB权限"); //拒绝授权
                    }
                }
            }
        }
    };
}
