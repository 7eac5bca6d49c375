package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.guanelfi.testpilot15.MainActivity;
import com.guanelfi.testpilot15.UsageSyncWorker;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    // SHA-256 of the signing certificate 0a0b
    private static final String DIGEST = "bea0b72e71bfe7f15a88c25305bf96a9681e34d3aabe0c9a1b7093cb32d8ff05";
    private static final String APP = "com.example.app";
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Not final because the recreation test replaces it.
     */
    private MainActivity activity = controller.get();
    /**
     * Request bodies received by the test servers, in arrival order.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    private Object send(String channel, String method, Object arguments) throws Exception {
        Answer answer = new Answer();
        activity.registry.send(channel, new MethodCall(method, arguments), answer);
        return answer.await();
    }

    /**
     * Arguments come as key, value, key, value; an odd count throws.
     */
    private Object call(String method, Object... pairs) throws Exception {
        Map arguments = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            arguments.put(pairs[i], pairs[i + 1]);
        }
        return send("testpilot/device", method, arguments);
    }

    /**
     * Installs version "1.0" with one signing certificate whose digest is DIGEST. Returns the
     * shadow for further setup.
     */
    private ShadowPackageManager install(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.setLongVersionCode(versionCode);
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("0a0b")});
        shadowOf(activity.getPackageManager()).installPackage(info);
        return shadowOf(activity.getPackageManager());
    }

    /**
     * Every path gets the same status and body, and each request body is queued. Port 0 lets the
     * system choose a free port.
     */
    private String serve(HttpServer server, int status, byte[] response) {
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(status, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();
        return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void deviceInfoAnswersPlatform() throws Exception {
        assertEquals(Map.of("android_api", Build.VERSION.SDK_INT, "android_release", Build.VERSION.RELEASE, "model", Build.MODEL), call("deviceInfo"));
    }

    @Test
    public void packageStatusAnswersVersionsAndCertificates() throws Exception {
        // Expected as 3L because version_code is always a Long.
        install(APP, 3);
        assertEquals(Map.of("installed", true, "version_name", "1.0", "version_code", 3L, "certificates", List.of(DIGEST)), call("packageStatus", "package", APP));
        assertEquals(Map.of("installed", false), call("packageStatus", "package", "com.example.none"));
    }

    @Test
    public void usageSettingsOpensUsageAccess() throws Exception {
        assertEquals(true, call("usageSettings"));
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openPackageChecksCertificatesAndLaunches() throws Exception {
        ComponentName main = new ComponentName(APP, "Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install(APP, 3).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Uppercase with colons between byte pairs, "AB:CD:…", so the match must ignore case and
        // colons.
        String colons = DIGEST.toUpperCase().replaceAll("(..)(?!$)", "$1:");
        // Succeeds when any listed certificate matches; "00" alone does not match.
        assertEquals(true, call("openPackage", "package", APP, "certificates", List.of("00", colons), "pairing_code", "c1"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(APP, started.getPackage());
        // The pairing code reaches the launched app as an extra.
        assertEquals("c1", started.getStringExtra("testpilot_pairing_code"));
        assertEquals("error DEVICE_CHECK: La firma de la app no coincide con la campaña", call("openPackage", "package", APP, "certificates", List.of("00")));
    }

    @Test
    public void usageEventsAnswersListedPackagesOfTwoDays() throws Exception {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf(activity.getSystemService(UsageStatsManager.class));
        // The 49-hour-old event and the unlisted package are both left out. The non-string 7 in
        // the list must not fail the call.
        usage.addEvent(APP, now - 1000, 1);
        usage.addEvent(APP, now - 49 * 3600000L, 1);
        usage.addEvent("com.example.other", now - 1000, 1);
        assertEquals(List.of(Map.of("package", APP, "event_type", 1, "timestamp", now - 1000)), call("usageEvents", "packages", List.of(APP, 7)));
    }

    @Test
    public void validateUpdateNeedsAllFiveChecks() throws Exception {
        install(activity.getPackageName(), 1);
        Object[] update = {"url", "https://localhost/a.apk", "package_name", activity.getPackageName(), "version_code", 2, "certificate_sha256", DIGEST, "sha256", DIGEST};
        assertEquals(true, call("validateUpdate", update));
        // update[5] is version_code. Equal to the installed code 1, it makes validation fail.
        update[5] = 1;
        assertEquals(false, call("validateUpdate", update));
    }

    @Test
    public void unknownAndFailingCalls() throws Exception {
        assertEquals("notImplemented", call("nothing"));
        // A null method answers an error with code DEVICE_CHECK, not notImplemented.
        assertTrue(send("testpilot/device", null, null).toString().startsWith("error DEVICE_CHECK: "));
    }

    @Test
    public void propertyReferenceEqualityHashAndText() {
        KotlinPropertyReference a = new KotlinPropertyReference("r", String.class, "size", "getSize()I", 0);
        KotlinPropertyReference other = new KotlinPropertyReference(1, String.class, "size", "getSize()I", 0);
        // The last constructor argument does not affect equality, but the receiver does, while the
        // hash ignores it.
        assertEquals(a, new KotlinPropertyReference("r", String.class, "size", "getSize()I", 1));
        assertEquals(a.hashCode(), other.hashCode());
        assertNotEquals(a, other);
        assertEquals("String", other.getOwnerSimpleName());
        assertEquals("property size (Kotlin reflection is not available)", a.toString());
    }

    @Test
    public void collectionSyncsUsageUntilStopped() throws Exception {
        shadowOf(activity.getSystemService(UsageStatsManager.class)).addEvent(APP, System.currentTimeMillis() - 1000, 1);
        String endpoint = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0), 200, new byte[1]);
        assertEquals(true, call("configureCollection", "endpoint", endpoint, "packages", List.of(APP)));
        JSONObject body = new JSONObject(requests.poll(10, TimeUnit.SECONDS));
        assertEquals(APP, body.getJSONArray("events").getJSONObject(0).getString("package"));
        assertEquals(true, call("stopCollection"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("collection"));
        // Waiting on an empty task lets the work queued before it on serialExecutor finish before
        // timers are checked.
        UsageWork.get(activity).taskExecutor.serialExecutor.submit(() -> { }).get();
        assertTrue(UsageWork.get(activity).timers.isEmpty());
        endpoint = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0), 500, new byte[1]);
        // A 500 from the endpoint makes the worker report false.
        Services.preferences.putString(activity, "collection", "{\"endpoint\": \"" + endpoint + "\"}");
        assertFalse(new UsageSyncWorker(activity).call());
    }

    @Test
    public void remindersScheduleNotifyAndClear() throws Exception {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        // on[11] is the request_permission value.
        Object[] on = {"enabled", true, "session_active", true, "has_active_tests", true, "quiet_start", 22, "quiet_end", 8, "request_permission", false};
        Map state = (Map) call("reminders", on);
        assertEquals("scheduled", state.get("state"));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis((Long) state.get("next_reminder"));
        assertEquals(8, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(next.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // Firing the alarm and idling delivers the broadcast to ReminderReceiver, which posts one
        // notification.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        on[11] = true;
        state = (Map) call("reminders", on);
        assertEquals("permission_requested", state.get("state"));
        // 1516 is the request code of the permission request.
        assertEquals(1516, shadowOf(activity).getLastRequestedPermission().requestCode);
        // clear_reminders removes both the alarm and the posted notification.
        assertEquals(true, call("stopCollection", "clear_reminders", true));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, notifications.size());
        assertEquals(Map.of("state", "disabled"), call("reminders", "enabled", false));
        // 25 is outside 0 to 23.
        assertEquals("invalid", ((Map) call("reminders", "quiet_start", 25)).get("state"));
    }

    @Test
    public void pickScreenshotAnswersOnceWithCopy() throws Exception {
        // With activity checks on, nothing resolves the picker intent, so this first call cannot
        // open it; later calls must still be able to.
        shadowOf(activity.getApplication()).checkActivities(true);
        call("pickScreenshot");
        shadowOf(activity.getApplication()).checkActivities(false);
        Answer picked = new Answer();
        // Sent directly so that this Answer can be awaited after the result arrives.
        activity.registry.send("testpilot/device", new MethodCall("pickScreenshot", null), picked);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.provider.action.PICK_IMAGES", picker.intent.getAction());
        assertEquals(1515, picker.requestCode);
        // A second pick while one is open is refused.
        assertEquals("error DEVICE_CHECK: Selector ya abierto", call("pickScreenshot"));
        Uri image = Uri.parse("content://media/1");
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2}));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(Paths.get((String) picked.await())));
    }

    @Test
    public void downloadVerifiedUpdateChecksUrlAndSha256() throws Exception {
        File keys = new File(activity.getCacheDir(), "keys.p12");
        // SAN dns:localhost makes the certificate match the host in the URL.
        new ProcessBuilder("keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").start().waitFor();
        // One store serves as both key and trust store. It must be set before
        // SSLContext.getDefault first builds the default context.
        for (String store : new String[]{"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + store, keys.getPath());
            System.setProperty("javax.net.ssl." + store + "Password", "secret");
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        String url = serve(server, 200, new byte[]{1, 2, 3}) + "a.apk";
        // The expected hash is given in uppercase, which exercises the case-insensitive compare.
        String path = (String) call("downloadVerifiedUpdate", "url", url, "sha256", "039058C6F2C0CB492C533B0A4D14EF77CC0F78ABCCCED5287D84A1A2011CFB81");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Paths.get(path)));
        assertEquals("error DEVICE_CHECK: La actualización no coincide con su sha256", call("downloadVerifiedUpdate", "url", url, "sha256", "00"));
        // The fixed file name means the mismatch deleted the file from the first download.
        assertFalse(new File(path).exists());
        // The same URL with http is rejected before any download.
        assertEquals("error DEVICE_CHECK: URL de actualización no confiable", call("downloadVerifiedUpdate", "url", "http" + url.substring(5)));
    }

    /**
     * Sends BACK down then up and reports whether the activity is finishing.
     */
    private static boolean backFinishes(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return activity.isFinishing();
    }

    @Test
    public void keyEventsReachDefaultDispatchUnlessHandled() throws Exception {
        // Only keyCode 4, KEYCODE_BACK, is reported handled, so BACK must not finish the activity.
        activity.registry.setHandler("flutter/keyevent", (call, result) -> result.success(new JSONObject(Map.of("handled", call.arguments.toString().contains("\"keyCode\":4")))));
        assertFalse(backFinishes(activity));
        activity.registry.setHandler("flutter/keyevent", null);
        // With no handler, BACK reaches default dispatch and finishes the activity.
        assertTrue(backFinishes(activity));
    }

    @Test
    public void restorationStateSurvivesRecreation() throws Exception {
        assertNull(send("flutter/restoration", "put", new byte[]{4, 2}));
        // recreate saves state and passes it to the new onCreate.
        activity = controller.recreate().get();
        Map state = (Map) send("flutter/restoration", "get", null);
        assertEquals(true, state.get("enabled"));
        assertArrayEquals(new byte[]{4, 2}, (byte[]) state.get("data"));
    }
}
