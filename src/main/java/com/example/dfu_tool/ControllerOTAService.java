/*
 * Drives a Bluetooth firmware update of a Nordic DFU device from a zip package and reports each
 * step to a JavaScript callback. startUpdate checks location permission, downloads the package to
 * a fixed file on external storage if asked, confirms the file exists, then starts DfuService
 * through DfuServiceInitiator and registers dfuProgressListener. Every status message is built up
 * in a shared static JSON object by setListenerProgressJson and pushed out by
 * sendListenerProgressJson. Completion or error calls disposeUpdate, which unregisters the
 * listener, stops the service and deletes the downloaded file. pauseUpdate and abortUpdate act
 * only while the service is running.
 */
package com.example.dfu_tool;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.example.dfu_tool.util.Result;
import com.example.dfu_tool.util.ResultUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Objects;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class ControllerOTAService extends Service {
    /**
     * Static, so it is shared by all instances; startUpdate sets it and every progress message
     * reads it. When it is null, sendListenerProgressJson sends nothing.
     */
    static UniJSCallback updateProgressListener;
    /**
     * Pending message. Keys from successive setListenerProgressJson calls merge here until a send
     * clears it, so with no listener, keys from earlier messages stay and later ones overwrite
     * them.
     */
    private static JSONObject updateProgressListenerResult= null;
    /**
     * Created lazily by getInstance.
     */
    private static ControllerOTAService otaService;
    private static final String TAG = "ControllerOTAService";
    /**
     * Name of the download target; handleFile places it in a data folder under the external
     * storage root.
     */
    String FILE_NAME = "dfu-update.zip";
    private DfuServiceInitiator dfuServiceInitiator;
    /**
     * Returned by DfuServiceInitiator.start, and pause and abort go through it. It is null before
     * startUpdate and after disposeUpdate.
     */
    private DfuServiceController dfuServiceController;
    /**
     * Context from the last startUpdate, kept so the listener's completion and error handlers can
     * pass it to disposeUpdate.
     */
    private Context handlerContext;


    /**
     * Double-checked lazy creation of one shared instance; DfuUtils keeps its own instance instead
     * of using this one.
     */
    public static ControllerOTAService getInstance() {
        if (otaService == null) {
            synchronized (DfuUtils.class) {
                if (otaService == null) {
                    otaService = new ControllerOTAService();
                }
            }
        }
        return otaService;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound.
        return null;
    }

    // 检查文件
    private static void checkPathFile(String filePath) throws Exception {
        // Only existence is checked; on success the resolved path is reported to the callback
        // before the update goes on.
        File file = new File(filePath);
        if (!file.exists()) {
            Log.d(TAG, "can not find file");
            throw new Exception("文件不存在");
        } else {
            Log.d(TAG, "file path is :" + filePath);
            setListenerProgressJson("message", "----- file path is :" + filePath + " -----");
            sendListenerProgressJson();
        }
    }

    // 判断 dfu 服务是否正在运行
    private boolean isDfuServiceRunning(Context context) {
        // Scans the running services for DfuService's class name; pause, abort and dispose use
        // this so they act only while a transfer service is alive.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // 结束更新关闭连接
    public void disposeUpdate(Context context) {
        // Runs after completion or error through the listener, or when called directly; the
        // listener is unregistered before the abort and stop below.
        DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);

        // The service is aborted and stopped only when it is running and a controller exists;
        // otherwise only the fields are cleared and the file deleted.
        if (isDfuServiceRunning(context)) {
            if (dfuServiceController != null) {
                dfuServiceController.abort();
                Intent intent = new Intent(context, DfuService.class);
                context.stopService(intent);
            }
        }

        // Clearing both means later pause or abort calls do nothing until a new startUpdate.
        if (dfuServiceInitiator != null) {
            dfuServiceInitiator = null;
        }
        if (dfuServiceController != null) {
            dfuServiceController = null;
        }

        Log.d(TAG, "dispose update");
        setListenerProgressJson("message", "----- dispose update -----");
        sendListenerProgressJson();

        try {
            // Deletes the fixed download file even when the update used a local path, because
            // handleFile always targets that one location.
            handleFile(true);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "delete file fail");
            setListenerProgressJson("message", "----- delete file fail -----");
            sendListenerProgressJson();
        }
    }

    // 动态申请权限
    private void checkPermission(Context activityContext) throws Exception {
        // Only coarse location is checked, and only on KitKat or later. A missing grant starts an
        // asynchronous request and throws at once, so the caller has to start the update again
        // after the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ContextCompat.checkSelfPermission(Objects.requireNonNull(activityContext), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The context must be an Activity for this cast to succeed.
            ActivityCompat.requestPermissions((Activity) Objects.requireNonNull(activityContext), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    1);
            Log.e(TAG, "Missing permissions : ACCESS_COARSE_LOCATION");
            setListenerProgressJson("type", "error");
            setListenerProgressJson("message", "Missing permissions : ACCESS_COARSE_LOCATION");
            sendListenerProgressJson();
            throw new Exception("缺少位置权限");
        }
    }

    private  static void setListenerProgressJson(String key, String value) {
        // Created again after each send clears it, so one object gathers every key set before the
        // next send.
        if(updateProgressListenerResult == null) updateProgressListenerResult = new JSONObject();
        updateProgressListenerResult.put(key, value);
    }

    private static void sendListenerProgressJson(){
        // invokeAndKeepAlive keeps the callback usable for later messages; the object is cleared
        // only when it was actually sent.
        if(updateProgressListener!=null && updateProgressListenerResult != null){
            updateProgressListener.invokeAndKeepAlive(updateProgressListenerResult);
            updateProgressListenerResult= null;
        }
    }

    /**
     * Forwards each DFU library event to the JS callback as a message whose type field names the
     * event; completion and error also tear the update down.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListener() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Log.d(TAG, "onDeviceConnecting");
            setListenerProgressJson("type", "onDeviceConnecting");
            sendListenerProgressJson();
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Log.d(TAG, "onDeviceConnected");
            setListenerProgressJson("type", "onDeviceConnected");
            sendListenerProgressJson();
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Log.d(TAG, "onDfuProcessStarting");
            setListenerProgressJson("type", "onDfuProcessStarting");
            sendListenerProgressJson();
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            Log.d(TAG, "onDfuProcessStarted");
            setListenerProgressJson("type", "onDfuProcessStarted");
            sendListenerProgressJson();
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Log.d(TAG, "onEnablingDfuMode");
            setListenerProgressJson("type", "onEnablingDfuMode");
            sendListenerProgressJson();
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            Log.d(TAG, "---------------onProgressChanged--------------------- deviceAddress: " + deviceAddress + ", percent: " + percent + ", speed: " + speed + ", avgSpeed: " + avgSpeed + ", currentPart: " + currentPart + ", partsTotal: " + partsTotal);
            // All numbers are sent as strings; for example, percent 42 becomes "42".
            setListenerProgressJson("type", "onProgressChanged");
            setListenerProgressJson("deviceAddress", deviceAddress);
            setListenerProgressJson("percent", String.valueOf(percent));
            setListenerProgressJson("speed", String.valueOf( speed));
            setListenerProgressJson("avgSpeed", String.valueOf(avgSpeed));
            setListenerProgressJson("currentPart", String.valueOf(currentPart));
            setListenerProgressJson("partsTotal", String.valueOf(partsTotal));
            sendListenerProgressJson();
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log.d(TAG, "onFirmwareValidating");
            setListenerProgressJson("type", "onFirmwareValidating");
            sendListenerProgressJson();
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log.d(TAG, "onDeviceDisconnecting");
            setListenerProgressJson("type", "onDeviceDisconnecting");
            sendListenerProgressJson();
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Log.d(TAG, "onDeviceDisconnected");
            setListenerProgressJson("type", "onDeviceDisconnected");
            sendListenerProgressJson();
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.d(TAG, "onDfuCompleted");
            setListenerProgressJson("type", "onDfuCompleted");
            sendListenerProgressJson();
            // Cleans up with the context saved by startUpdate.
            disposeUpdate(handlerContext);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.d(TAG, "onDfuAborted");
            setListenerProgressJson("type", "onDfuAborted");
            // An abort does not call disposeUpdate, so the listener stays registered and the
            // downloaded file stays until disposeUpdate is called.
            sendListenerProgressJson();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.d(TAG, "onError:" + deviceAddress + ", error:" + error + ", errorType: " + errorType + ", message: " + message);
            setListenerProgressJson("type", "onError");
            setListenerProgressJson("deviceAddress", deviceAddress);
            setListenerProgressJson("error", String.valueOf(error));
            setListenerProgressJson("errorType", String.valueOf(errorType));
            setListenerProgressJson("message", message);
            sendListenerProgressJson();
            // Same teardown as on completion, run after the error fields are sent.
            disposeUpdate(handlerContext);
        }
    };

    // 开始更新
    public Result startUpdate(Context context, String deviceName, String deviceAddress, String filePath, UniJSCallback progressListener, boolean isUrl) {
        try {
            // Saved first so the listener can dispose later and progress messages reach this
            // call's callback. A null callback leaves messages queued in the shared JSON instead
            // of sending them.
            this.handlerContext = context;
            ControllerOTAService.updateProgressListener = progressListener;
            Log.d(TAG, "checking permission");
           setListenerProgressJson("message", "----- checking permission -----");
           sendListenerProgressJson();
            // Throws on a missing permission, which jumps to the catch below.
            checkPermission(context);

            Log.d(TAG, "checking isUrl");
            setListenerProgressJson("message", "----- checking isUrl -----");
            sendListenerProgressJson();
            if (isUrl) {
                // Replaces the URL with the absolute path of the downloaded file; fileDownload
                // catches its own IO errors and returns an empty string rather than throwing.
                filePath = fileDownload(context, filePath);
                Log.d(TAG, "is url");
                setListenerProgressJson("message", "----- is url : "+filePath+" -----");
            } else {
                Log.d(TAG, "is file url");
                setListenerProgressJson("message", "----- is file url : "+filePath+" -----");
            }
            sendListenerProgressJson();

            Log.d(TAG, "checking file exists");
            setListenerProgressJson("message", "----- checking file exists -----");
            sendListenerProgressJson();
            checkPathFile(filePath);

            Log.d(TAG, "start update " + "devices name: " + deviceName + ", address is: " + deviceAddress + ", zip file path is: " + filePath);
            setListenerProgressJson("message", "----- start update " + "devices name: " + deviceName + ", address is: " + deviceAddress + ", zip file path is: " + filePath+"-----");
            sendListenerProgressJson();
            setListenerProgressJson("message", "----- start dfu progress -----");
            sendListenerProgressJson();
            // Keep-bond and force-DFU are off, packet receipt notifications are disabled,
            // buttonless entry into Secure DFU is allowed, and the library's notification is
            // turned off.
            dfuServiceInitiator = new DfuServiceInitiator(deviceAddress)
                    .setDeviceName(deviceName)
                    .setKeepBond(false)
                    .setForceDfu(false)
                    .setPacketsReceiptNotificationsEnabled(false)
                    .setPacketsReceiptNotificationsValue(DfuServiceInitiator.DEFAULT_PRN_VALUE)
                    .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                    .setDisableNotification(true);

            // Only the file path is given; the URI argument is null.
            dfuServiceInitiator.setZip(null, filePath);

            // start launches DfuService and returns without waiting, so a success result means the
            // transfer was started, not finished; the outcome arrives through the listener.
            dfuServiceController = dfuServiceInitiator.start(context, DfuService.class);
            // Registered with the same context that disposeUpdate later unregisters from.
            DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);

            setListenerProgressJson("message", "----- end dfu progress -----");
            sendListenerProgressJson();

            return ResultUtil.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the steps above is reported as type error with the exception message,
            // then the fixed download file is removed.
            setListenerProgressJson("type", "error");
            setListenerProgressJson("message", e.getMessage());
            sendListenerProgressJson();
            try {
                handleFile(true);
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.d(TAG, "delete file fail");
                setListenerProgressJson("message", "----- delete file fail -----");
                sendListenerProgressJson();
            }
            return ResultUtil.error(e.getMessage());
        }
    }

    /**
     * Does nothing unless DfuService is running and startUpdate left a controller; only then does
     * the library pause the transfer.
     */
    public void pauseUpdate(Context context) {
        if (isDfuServiceRunning(context)) {
            if (dfuServiceController != null) {
                dfuServiceController.pause();
                Log.d(TAG, "pause update");
                setListenerProgressJson("message", "----- pause update -----");
                sendListenerProgressJson();
            }
        }
    }

    /**
     * Same guard as pauseUpdate. Unlike disposeUpdate, it neither stops the service nor deletes
     * the file.
     */
    public void abortUpdate(Context context) {
        if (isDfuServiceRunning(context)) {
            if (dfuServiceController != null) {
                dfuServiceController.abort();
                Log.d(TAG , "abort update");
                setListenerProgressJson("message", "----- abort update -----");
                sendListenerProgressJson();
            }
        }
    }

    public String fileDownload(Context context,String urlString){
        try {
            Log.d(TAG, "start file download new ");
            setListenerProgressJson("message", "----- start file download url: "+urlString+" -----");
            sendListenerProgressJson();
            // Recreates the fixed target file empty, so each download overwrites the previous one.
            File file = handleFile(false);
            URL url = new URL(urlString);
            try (ReadableByteChannel rbc = Channels.newChannel(url.openStream());
                 FileOutputStream fos = new FileOutputStream(file.getAbsolutePath())) {
                // Copies bytes from the URL stream into the file from position 0; the
                // Long.MAX_VALUE count lets it run until the stream has no more data, and both
                // channels close on exit.
                fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            }
            Log.d(TAG,  "end file download");
            setListenerProgressJson("message", "----- end file download -----");
            sendListenerProgressJson();
            // Absolute path of the fixed file, handed back to startUpdate in place of the URL.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            setListenerProgressJson("message", "----- file download fail -----");
            sendListenerProgressJson();
        }
        return "";
    }

    private File handleFile(boolean isDelete) throws IOException {

            // The path is the external storage root plus "/data/" plus FILE_NAME; for example,
            // /storage/emulated/0/data/dfu-update.zip when the root is /storage/emulated/0.
            File fileRoot = Environment.getExternalStorageDirectory();
            String filePath = fileRoot + "/data/" + FILE_NAME;
            File file = new File(filePath);
        if(!isDelete) {
            // Creates any missing parent folders, drops an old file and creates a new empty one.
            file.getParentFile().mkdirs();
            file.delete();
            file.createNewFile();
            Log.d(TAG, "created file" );
            setListenerProgressJson("message", "----- created file: "+file.getAbsolutePath()+" -----");
            sendListenerProgressJson();
            return file;
        } else {
            // Delete mode returns null; callers use it only for its side effect.
            file.delete();
            return null;
        }
    }

}
