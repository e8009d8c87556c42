package com.callelor.instantprivilege;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Receives shared files through VIEW or SEND intents and passes them, plus native crypto results
 * and device queries, to Flutter over the channels named in onCreate.
 */
public class MainActivity extends FlutterActivity {

    private final int filePermissionRequestCode = 1;
    private final int storagePermissionRequestCode = 2;

    /**
     * Handles the starting intent and creates the communication tunnel to the Flutter app side
     *
     * @param savedInstanceState standard parameter
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the handlers are registered; a file arriving now is only parked in
        // pendingUri until Flutter reports it is ready.
        handleIntent(getIntent());

        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "app.channel.shared.data.select").setMethodCallHandler(this::handleSelectChannelCall);
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "app.channel.shared.data").setMethodCallHandler(this::handleDataChannelCall);
    }

    /**
     * Handles intents delivered to the running activity
     *
     * @param intent Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    // Flutter app is ready to receive files and send messages
    private boolean receivingReady = false;

    // received file which was not processed because Flutter has not been ready for acceptance
    private Uri pendingUri = null;

    /**
     * Handles all calls of the data.select channel
     *
     * @param call   flutter_app data
     * @param result Result object to set return data
     */
    private void handleSelectChannelCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.contentEquals("readyForReceivingFiles")) {
            // Flutter is ready for reception of files: if we have some pending, send them
            receivingReady = true;

            // A file that arrived before Flutter was ready is delivered now; handleSharedFile
            // clears pendingUri whether the file is accepted or rejected, and keeps it parked
            // while the file permission is requested.
            if (pendingUri != null)
                handleSharedFile(pendingUri);
        } else if (call.method.contentEquals("getExternalStoragePermissionInfo")) {
            // check permission to access external storage
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                result.success(true);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        storagePermissionRequestCode
                );
                // False is answered at once, before the user decides; a later grant is reported
                // only through the "showOpenDialog" call in onRequestPermissionsResult.
                result.success(false);
            }
        }
    }

    /**
     * Handles all calls of the data channel
     *
     * @param call   flutter_app data
     * @param result Result object to set return data
     */
    private void handleDataChannelCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.contentEquals("getProxy")) {
            // get system network proxy
            if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                String proxy = System.getProperty("http.proxyHost");
                String proxyPort = System.getProperty("http.proxyPort");
                // Host and port must both be present; if either is null or empty, the result is
                // "".
                if (proxy == null || proxy.equals("") || proxyPort == null || proxyPort.equals(""))
                    result.success("");
                else
                    result.success(proxy + ":" + proxyPort);
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    ProxyInfo proxyInfo = connectivityManager.getDefaultProxy();
                    if (proxyInfo == null)
                        result.success("");
                    else
                        result.success(proxyInfo.getHost() + ":" + String.valueOf(proxyInfo.getPort()));
                }
            }
        } else if (call.method.contentEquals("getElapsedRealtime")) {
            // return the elapsed realtime
            result.success(SystemClock.elapsedRealtime());
        } else if (call.method.contentEquals("getAndroidSdk")) {
            // return the android sdk
            result.success(Build.VERSION.SDK_INT);
        } else if (call.method.contentEquals("getHardwareId")) {
            // return the Android ID as hardware identifier
            result.success(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        } else if (call.method.contentEquals("encryptData")) {
            // encrypt the data using the given password
            byte[] data = ((String) call.argument("data")).getBytes(Charset.forName("UTF-8"));
            String password = call.argument("password");

            TsAppUtils tsAppUtils = new TsAppUtils();
            // The text is encoded as UTF-8 before encryption, and decryptData decodes with UTF-8,
            // so both sides must keep the same charset to round-trip.
            result.success(tsAppUtils.toEncryptedFile(data, password));
        } else if (call.method.contentEquals("decryptData")) {
            // decrypt the data using the given password
            byte[] data = call.argument("data");
            String password = call.argument("password");

            TsAppUtils tsAppUtils = new TsAppUtils();
            data = tsAppUtils.fromEncryptedFile(data, password);
            // The decrypted bytes are assumed to be UTF-8 text; other bytes are replaced during
            // decoding instead of raising an error.
            result.success(new String(data, Charset.forName("UTF-8")));
        } else if (call.method.contentEquals("createTerminalKey")) {
            byte[] baseKey = call.argument("baseKey");
            String computerName = call.argument("computerName");

            TsAppUtils tsAppUtils = new TsAppUtils();
            result.success(tsAppUtils.createTerminalKey(baseKey, computerName));
        } else if (call.method.contentEquals("getResponseByteArray")) {
            byte[] terminalKey = call.argument("terminalKey");
            String challenge = call.argument("challenge");

            // The cast requires an Integer argument; the value is then widened to the long that
            // getResponseByteArray takes.
            long technicianId = (int) call.argument("technicianId");
            String autoLogonUser = call.argument("autoLogonUser");
            String computerName = call.argument("computerName");
            // These unbox, so a missing argument throws NullPointerException instead of
            // falling back to a default.
            boolean installerMode = call.argument("installerMode");
            boolean automaticReboot = call.argument("automaticReboot");
            boolean unblockTime = call.argument("unblockTime");
            boolean unblockMouseKeyboard = call.argument("unblockMouseKeyboard");
            int duration = call.argument("duration");
            int reboots = call.argument("reboots");
            boolean switchUsbMode = call.argument("switchUsbMode");
            String switchBootDrive = call.argument("switchBootDrive");
            boolean reinitPrebootAuthentication = call.argument("reinitPrebootAuthentication");
            int version = call.argument("version");

            TsAppUtils tsAppUtils = new TsAppUtils();
            // Argument order must match the native declaration exactly; reboots maps to
            // dwBootNumber and version to dwNumber.
            result.success(tsAppUtils.getResponseByteArray(terminalKey, challenge, technicianId, autoLogonUser, computerName, installerMode, automaticReboot,
                    unblockTime, unblockMouseKeyboard, duration, reboots, switchUsbMode, switchBootDrive, reinitPrebootAuthentication, version));
        } else if (call.method.contentEquals("createTrustedTimestampRequest")) {
            TsAppUtils tsAppUtils = new TsAppUtils();
            result.success(tsAppUtils.createTrustedTimestampRequest());
        } else if (call.method.contentEquals("getTrustedTimestampFromResponse")) {
            byte[] requestBytes = call.argument("requestData");
            byte[] responseBytes = call.argument("responseData");
            // requestData must be the bytes produced by createTrustedTimestampRequest for the same
            // exchange.
            byte[] chain = call.argument("chainData");

            TsAppUtils tsAppUtils = new TsAppUtils();
            result.success(tsAppUtils.getTrustedTimestampFromResponse(requestBytes, responseBytes, chain));
        }
    }

    /**
     * Shows a message dialog in the Flutter app
     *
     * @param msg Message or message code
     */
    private void showMessageDialog(String msg) {
        // show message dialog
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "app.channel.shared.data.select").invokeMethod("showDialog", msg);
    }

    /**
     * Called after an intent has been handled; currently does nothing
     */
    private void clearIntentState() {
    }

    /**
     * Looks for a shared file in the intent data
     *
     * @param intent Intent
     */
    private void handleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null || action.equals(""))
            return;

        // VIEW carries the file in the intent data; SEND carries it under EXTRA_STREAM, as a Uri
        // or as a string.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                handleSharedFile(uri);
                clearIntentState();
                return;
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();

            if (extras != null && extras.get(Intent.EXTRA_STREAM) != null) {
                Uri uri = Uri.parse(extras.get(Intent.EXTRA_STREAM).toString());

                handleSharedFile(uri);
                clearIntentState();
                return;
            } else if (extras != null && extras.getString(Intent.EXTRA_TEXT) != null) {
                // Shared plain text without a stream is answered with the "no_urls" message
                // instead of being handled as a file.
                showMessageDialog("no_urls");
                clearIntentState();
                return;
            }
        }

        clearIntentState();
    }

    /**
     * Handles files that have been shared with this activity; here possible errors happen
     *
     * @param uri Uri
     */
    void handleSharedFile(Uri uri) {
        // Flutter is not yet ready: wait
        if (!receivingReady) {
            // Only the latest file is kept; a second one arriving before Flutter is ready replaces
            // the first.
            pendingUri = uri;
            return;
        }

        // No permission to read the file yet: park it and ask; onRequestPermissionsResult tries
        // it again or drops it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingUri = uri;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, filePermissionRequestCode);
            return;
        }

        boolean valid = false;

        // open stream
        InputStream input = null;
        try {
            // A null stream and an IOException both leave input null, which falls through to the
            // invalid-file message.
            input = getContentResolver().openInputStream(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (input != null) {
            // read file bytes
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;
            byte[] buffer = new byte[1024];

            try {
                // Copies the whole stream into memory in chunks of up to 1024 bytes, with no size
                // limit.
                while ((read = input.read(buffer, 0, buffer.length)) != -1)
                    output.write(buffer, 0, read);

                output.flush();

                // we have an instant privilege file if the TSEF magic string appears in the data
                byte[] data = output.toByteArray();
                // Content beginning with the characters "TSEF" is accepted; anything else,
                // including an empty file, is rejected.
                if (new String(data, Charset.forName("UTF-8")).startsWith("TSEF")) {
                    // mark this uri as processed to prevent a second execution of this code branch
                    pendingUri = null;

                    // notify that a new file has been received
                    new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "app.channel.shared.data.select").invokeMethod("newFile", output.toByteArray());

                    // notification was successful
                    valid = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Unreadable and non-matching files get the same message; pendingUri is cleared so the
        // file is not retried.
        if (!valid) {
            // this file could not be read or seems to be not an instant privilege file
            pendingUri = null;
            showMessageDialog("no_instant_privilege_file");
        }
    }

    /**
     * Processes the callback which has been requested by ActivityCompat#requestPermissions
     *
     * @param requestCode  Request ID which was also given to requestPermissions
     * @param permissions  Array of Strings containing the permission IDs
     * @param grantResults Array of Integers with permission status
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 retries the parked file or drops it with a warning; code 2 reacts only to a
        // grant; any other code goes to the superclass.
        switch (requestCode) {
            case filePermissionRequestCode:
                // file permission request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // try it again
                    handleSharedFile(pendingUri);
                } else {
                    // no permission: show warning
                    pendingUri = null;
                    showMessageDialog("no_permission");
                }

                break;
            // A denial here sends nothing, because Flutter has already received false from
            // getExternalStoragePermissionInfo.
            case storagePermissionRequestCode:
                // storage permission request: let the Flutter side show the open dialog
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "app.channel.shared.data.select").invokeMethod("showOpenDialog", "");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
