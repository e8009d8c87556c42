package com.callelor.instantprivilege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String SELECT = "app.channel.shared.data.select";
    static final String DATA = "app.channel.shared.data";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Uri file(String content) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f);
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static BinaryMessenger dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** What the activity invoked on the select channel, as "method:argument" (bytes as text) */
    static String invoked(MainActivity activity) {
        StringBuilder s = new StringBuilder();
        for (MethodCall call : dart(activity).invoked(SELECT))
            s.append(call.method).append(':').append(call.arguments instanceof byte[]
                    ? new String((byte[]) call.arguments, StandardCharsets.UTF_8) : call.arguments).append(' ');
        return s.toString().trim();
    }

    static Map<String, Object> args(Object... namesAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return args;
    }

    static void ready(MainActivity activity) {
        dart(activity).send(SELECT, "readyForReceivingFiles", null);
    }

    @Test
    public void viewFileWaitsUntilFlutterIsReadyThenGoesAsNewFile() throws Exception {
        grant();
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, file("TSEF\u0001data"))).get();
        assertEquals("", invoked(activity));

        ready(activity);
        assertEquals("newFile:TSEF\u0001data", invoked(activity));

        // the file was handled: a second "ready" sends nothing again
        ready(activity);
        assertEquals("newFile:TSEF\u0001data", invoked(activity));
    }

    @Test
    public void otherOrUnreadableContentGetsNoInstantPrivilegeFile() throws Exception {
        grant();
        for (Uri uri : new Uri[]{file("TSE"), file(""), Uri.fromFile(new File(folder.getRoot(), "missing"))}) {
            MainActivity activity = start(new Intent(Intent.ACTION_VIEW, uri)).get();
            ready(activity);
            assertEquals(uri.toString(), "showDialog:no_instant_privilege_file", invoked(activity));
        }
    }

    @Test
    public void sendIntentWithStreamAsStringOrUriIsAFileAndWithTextOnlyGetsNoUrls() throws Exception {
        grant();
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("TSEF sent").toString());
        MainActivity activity = start(send).get();
        ready(activity);
        assertEquals("newFile:TSEF sent", invoked(activity));

        activity = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("TSEF as uri"))).get();
        ready(activity);
        assertEquals("newFile:TSEF as uri", invoked(activity));

        activity = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://example.org")).get();
        assertEquals("showDialog:no_urls", invoked(activity));
    }

    @Test
    public void fileArrivingWhileRunningIsHandled() throws Exception {
        grant();
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        ready(controller.get());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, file("TSEF new")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, file("no tsef")));
        assertEquals("newFile:TSEF new showDialog:no_instant_privilege_file", invoked(controller.get()));
    }

    @Test
    public void fileWithoutPermissionIsRequestedWithCode1ThenReadOnGrantOrDroppedOnDenial() throws Exception {
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, file("TSEF asked"))).get();
        ready(activity);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("", invoked(activity));
        grant();
        activity.onRequestPermissionsResult(1, read, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("newFile:TSEF asked", invoked(activity));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(read);
        activity = start(new Intent(Intent.ACTION_VIEW, file("TSEF denied"))).get();
        ready(activity);
        activity.onRequestPermissionsResult(1, read, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("showDialog:no_permission", invoked(activity));
        // the dropped file is not tried again
        grant();
        ready(activity);
        assertEquals("showDialog:no_permission", invoked(activity));
    }

    @Test
    public void storagePermissionInfoRequestsWithCode2AndAGrantShowsOpenDialog() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(false, dart(activity).send(SELECT, "getExternalStoragePermissionInfo", null));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        grant();
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("showOpenDialog:", invoked(activity));
        assertEquals(true, dart(activity).send(SELECT, "getExternalStoragePermissionInfo", null));
    }

    @Test
    public void proxyIsHostAndPortOrEmpty() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("", dart(activity).send(DATA, "getProxy", null));

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.local", 3128));
        assertEquals("proxy.local:3128", dart(activity).send(DATA, "getProxy", null));
    }

    @Test
    public void elapsedRealtimeFollowsTheClock() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        long before = (long) dart(activity).send(DATA, "getElapsedRealtime", null);
        assertEquals(SystemClock.elapsedRealtime(), before);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(before + 5000, dart(activity).send(DATA, "getElapsedRealtime", null));
    }

    @Test
    public void androidSdkIsTheDevicesSdk() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(35, dart(activity).send(DATA, "getAndroidSdk", null));
    }

    @Test
    public void hardwareIdIsTheAndroidId() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5b1c02e7a9d4f3c6");
        assertEquals("5b1c02e7a9d4f3c6", dart(activity).send(DATA, "getHardwareId", null));
    }

    @Test
    public void encryptedDataDecryptsToTheTextAndBytesWithoutTsefAreRefused() {
        BinaryMessenger dart = dart(start(new Intent(Intent.ACTION_MAIN)).get());
        for (String[] textAndPassword : new String[][]{{"Grüße, 20 min", "geheim"}, {"plain", ""}}) {
            byte[] encrypted = (byte[]) dart.send(DATA, "encryptData", args("data", textAndPassword[0], "password", textAndPassword[1]));
            assertEquals("TSEF", new String(encrypted, 0, 4, StandardCharsets.UTF_8));
            assertEquals(textAndPassword[0], dart.send(DATA, "decryptData", args("data", encrypted, "password", textAndPassword[1])));
        }
        assertThrows(IllegalArgumentException.class,
                () -> dart.send(DATA, "decryptData", args("data", "TSE".getBytes(StandardCharsets.UTF_8), "password", "geheim")));
    }

    @Test
    public void responseComesFromTheTerminalKeyAndChangesWithTheChallenge() {
        BinaryMessenger dart = dart(start(new Intent(Intent.ACTION_MAIN)).get());
        byte[] terminalKey = (byte[]) dart.send(DATA, "createTerminalKey", args("baseKey", new byte[]{1, 2, 3, 4}, "computerName", "PC-7"));
        Map<String, Object> request = args("terminalKey", terminalKey, "challenge", "A1B2", "technicianId", 42,
                "autoLogonUser", "admin", "computerName", "PC-7", "installerMode", false, "automaticReboot", true,
                "unblockTime", false, "unblockMouseKeyboard", true, "duration", 60, "reboots", 1,
                "switchUsbMode", false, "switchBootDrive", "", "reinitPrebootAuthentication", false, "version", 3);
        byte[] response = (byte[]) dart.send(DATA, "getResponseByteArray", request);
        request.put("challenge", "A1B3");
        assertFalse(Arrays.equals(response, (byte[]) dart.send(DATA, "getResponseByteArray", request)));
    }

    @Test
    public void timestampIsReadFromTheResponseToItsRequest() {
        BinaryMessenger dart = dart(start(new Intent(Intent.ACTION_MAIN)).get());
        byte[] request = (byte[]) dart.send(DATA, "createTrustedTimestampRequest", null);
        byte[] stamp = "2026-12-16T01:00:00Z".getBytes(StandardCharsets.UTF_8);
        byte[] response = Arrays.copyOf(request, request.length + stamp.length);
        System.arraycopy(stamp, 0, response, request.length, stamp.length);
        byte[] chain = {0x30, 0x01};
        assertEquals("2026-12-16T01:00:00Z", dart.send(DATA, "getTrustedTimestampFromResponse",
                args("requestData", request, "responseData", response, "chainData", chain)));
        byte[] otherRequest = (byte[]) dart.send(DATA, "createTrustedTimestampRequest", null);
        assertNull(dart.send(DATA, "getTrustedTimestampFromResponse",
                args("requestData", otherRequest, "responseData", response, "chainData", chain)));
    }
}
