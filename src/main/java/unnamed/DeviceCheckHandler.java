/*
 * Answers named method calls for an Android activity: package and signing checks, starting a test
 * app with a pairing code, reminder and notification-permission setup, scheduling or cancelling a
 * periodic usage sync, device details, recent usage events, an image picker, and update checks and
 * downloads. onMethodCall reads a map of arguments and runs one branch per method name. Each
 * branch either replies through the Result before returning or hands that Result on, to the
 * activity's pendingCallback or to the download task. Any exception thrown in a branch becomes an
 * error reply. The same class also acts as a reply listener that passes on a "handled" flag.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.guanelfi.testpilot15.MainActivity;
import com.guanelfi.testpilot15.UsageSyncWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used in two roles. For method calls, owner must be the MainActivity. For replies, owner must be
 * another DeviceCheckHandler whose own owner is a ReplyTarget. The casts below fail otherwise.
 */
public final class DeviceCheckHandler implements MethodHandler, ReplyListener {
    public final Object owner;

    public DeviceCheckHandler(Object obj) {
        this.owner = obj;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        Object arguments = call.arguments;
        // Arguments that are not a map are treated as an empty map, so every lookup below returns
        // null and each method's defaults apply.
        Map map = arguments instanceof Map ? (Map) arguments : null;
        if (map == null) {
            map = EmptyMap.INSTANCE;
        }
        MainActivity mainActivity = (MainActivity) this.owner;
        List emptyList = EmptyList.INSTANCE;
        Services reminders = Services.reminders;
        Services preferences = Services.preferences;
        try {
            switch (call.method) {
                case "packageStatus":
                    String packageName = (String) map.get("package");
                    // A missing "package" throws NullPointerException, which the catch at the end
                    // turns into a DEVICE_CHECK error reply.
                    Objects.requireNonNull(packageName);
                    result.success(mainActivity.checkPackageInstallation(packageName));
                    return;
                case "usageSettings":
                    mainActivity.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                    // True only means the settings screen was started, not that usage access was
                    // granted.
                    result.success(Boolean.TRUE);
                    return;
                case "openPackage":
                    String targetPackage = (String) map.get("package");
                    Objects.requireNonNull(targetPackage);
                    Object requestedArg = map.get("certificates");
                    List requested = requestedArg instanceof List ? (List) requestedArg : null;
                    List expected = emptyList;
                    if (requested != null) {
                        // Each expected certificate is normalized against ":" and lower-cased with
                        // Locale.ROOT. Installed values are compared unchanged with equals, so
                        // they must already be in that same lower-case form to match.
                        ArrayList normalized = new ArrayList(Iterables.sizeOrDefault(requested));
                        Iterator it = requested.iterator();
                        while (it.hasNext()) {
                            normalized.add(Strings.normalize(String.valueOf(it.next()), ":").toLowerCase(Locale.ROOT));
                        }
                        expected = normalized;
                    }
                    Object installedArg = mainActivity.checkPackageInstallation(targetPackage).get("certificates");
                    List installed = installedArg instanceof List ? (List) installedArg : null;
                    if (installed == null) {
                        installed = emptyList;
                    }
                    // when certificates are given, at least one installed certificate has to be among them
                    if (!expected.isEmpty()) {
                        boolean matches = false;
                        for (Object installedCertificate : installed) {
                            if (expected.contains(installedCertificate)) {
                                matches = true;
                                break;
                            }
                        }
                        if (!matches) {
                            throw new SecurityException("La firma de la app no coincide con la campaña");
                        }
                    }
                    // Without a launch intent the call fails before anything is started, even when
                    // the certificate check passed.
                    Intent launchIntentForPackage = mainActivity.getPackageManager().getLaunchIntentForPackage(targetPackage);
                    if (launchIntentForPackage == null) {
                        throw new IllegalStateException("App no visible o no instalada. Revisa el diagnóstico");
                    }
                    // setPackage restricts the intent to the target package, so only that app
                    // receives the extras added next.
                    launchIntentForPackage.setPackage(targetPackage);
                    Object pairingArg = map.get("pairing_code");
                    String code = pairingArg instanceof String ? (String) pairingArg : null;
                    // Only a String pairing_code is forwarded; a value of any other type is
                    // dropped without an error.
                    if (code != null) {
                        launchIntentForPackage.putExtra("testpilot_pairing_code", code);
                    }
                    mainActivity.startActivity(launchIntentForPackage);
                    result.success(Boolean.TRUE);
                    return;
                case "reminders":
                    // Each flag is true only for an exact Boolean.TRUE, so a missing value or the
                    // string "true" counts as false.
                    boolean enabled = Utils.areEqual(map.get("enabled"), Boolean.TRUE);
                    boolean sessionActive = Utils.areEqual(map.get("session_active"), Boolean.TRUE);
                    boolean hasActiveTests = Utils.areEqual(map.get("has_active_tests"), Boolean.TRUE);
                    // When absent, quiet hours default to a start of 22 and an end of 8.
                    int quietStart = MapValues.getInt(map, "quiet_start", 22);
                    int quietEnd = MapValues.getInt(map, "quiet_end", 8);
                    ReminderSettings settings = new ReminderSettings(enabled, sessionActive, hasActiveTests, quietStart, quietEnd);
                    // Reminders are applied before any permission request, so the returned state
                    // reflects them in both reply paths.
                    Map state = reminders.applyReminders(mainActivity, settings);
                    // Asks only on API 33 and above, and only while the permission is not granted
                    // yet. The grant arrives asynchronously, so this reply
                    // only reports that the request was made.
                    if (Utils.areEqual(map.get("request_permission"), Boolean.TRUE) && settings.quietHoursError() == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        // 1516 is the request code that the permission result will carry back to
                        // the activity.
                        mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1516);
                        Map response;
                        // With nothing to merge, a one-key immutable map is enough. Otherwise a
                        // copy is made, so the map returned by applyReminders is left untouched
                        // and any "state" entry in it is overwritten.
                        if (state.isEmpty()) {
                            response = Collections.singletonMap("state", "permission_requested");
                        } else {
                            LinkedHashMap copy = new LinkedHashMap(state);
                            copy.put("state", "permission_requested");
                            response = copy;
                        }
                        result.success(response);
                        return;
                    }
                    result.success(state);
                    return;
                case "configureCollection":
                    // Keys are converted with String.valueOf because the JSONObject built next
                    // expects string keys. The whole argument map is what gets stored under
                    // "collection".
                    LinkedHashMap stringKeyed = new LinkedHashMap(MapUtils.initialCapacity(map.size()));
                    for (Object item : map.entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        stringKeyed.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                    String json = new JSONObject(stringKeyed).toString();
                    preferences.putString(mainActivity, "collection", json);
                    // periodic sync that needs a connected network and backs off exponentially
                    PeriodicWorkBuilder builder = new PeriodicWorkBuilder(UsageSyncWorker.class, 12L);
                    builder.spec.constraints = new Constraints(new NetworkRequestHolder(null), NetworkType.CONNECTED, false, false, false, false, -1L, -1L, Sets.set(new LinkedHashSet()));
                    builder.backoffCriteriaSet = true;
                    builder.spec.backoffPolicy = BackoffPolicy.EXPONENTIAL;
                    // 30000 already lies between 10000 and 18000000, so coerceIn keeps it at
                    // 30000.
                    builder.spec.backoffDelay = Utils.coerceIn(30000L, 10000L, 18000000L);
                    PeriodicWork request = builder.build();
                    // The unique name "testpilot-usage" must match the name that stopCollection
                    // cancels.
                    UsageWork.get(mainActivity).enqueueUniqueWork("testpilot-usage", request);
                    result.success(Boolean.TRUE);
                    return;
                case "stopCollection":
                    // The stored configuration is removed first. Cancellation is then queued on
                    // the serial executor under the same unique name, and the reply does not wait
                    // for it to run.
                    preferences.remove(mainActivity, "collection");
                    UsageWork usageWork = UsageWork.get(mainActivity);
                    Operations.launch(usageWork.configuration.tracer, "CancelWorkByName_testpilot-usage", usageWork.taskExecutor.serialExecutor, new WorkTask(1, "testpilot-usage", usageWork));
                    // Reminders are cleared when either end_session or clear_reminders is exactly
                    // true.
                    if (Utils.areEqual(map.get("end_session"), Boolean.TRUE) || Utils.areEqual(map.get("clear_reminders"), Boolean.TRUE)) {
                        reminders.clearReminders(mainActivity);
                    }
                    result.success(Boolean.TRUE);
                    return;
                case "deviceInfo":
                    result.success(MapUtils.of(new KeyValue[]{new KeyValue("android_api", Integer.valueOf(Build.VERSION.SDK_INT)), new KeyValue("android_release", Build.VERSION.RELEASE), new KeyValue("model", Build.MODEL)}));
                    return;
                case "usageEvents":
                    Object packagesArg = map.get("packages");
                    List packages = packagesArg instanceof List ? (List) packagesArg : null;
                    Set set = EmptySet.INSTANCE;
                    if (packages != null) {
                        // Non-string entries are skipped. Without a "packages" list, the query
                        // receives an empty set.
                        ArrayList names = new ArrayList();
                        for (Object item : packages) {
                            if (item instanceof String) {
                                names.add(item);
                            }
                        }
                        set = Sets.set(names);
                    }
                    // events of the last 48 hours
                    result.success(Utils.queryUsageEvents(mainActivity, set, System.currentTimeMillis() - 172800000));
                    return;
                case "pickScreenshot":
                    // Only one picker may be open at a time, because a single pending Result is
                    // kept until the pick completes.
                    if (mainActivity.pendingCallback != null) {
                        throw new IllegalStateException("Selector ya abierto");
                    }
                    // API 33 and above use the system image picker action. Older versions fall
                    // back to OPEN_DOCUMENT, which is combined with the OPENABLE category.
                    Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new Intent("android.provider.action.PICK_IMAGES") : new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.setType("image/*");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        intent.addCategory("android.intent.category.OPENABLE");
                    }
                    mainActivity.startActivityForResult(intent, 1515);
                    // The Result is stored only after startActivityForResult returns, so a failed
                    // start leaves pendingCallback null and is answered by the catch. No reply is
                    // sent here; the stored Result answers later.
                    mainActivity.pendingCallback = result;
                    return;
                case "validateUpdate":
                    Object urlArg = map.get("url");
                    String url = urlArg instanceof String ? (String) urlArg : null;
                    // Missing or non-string arguments fall back to empty strings and a version of
                    // 0, so none of the checks below meets a null.
                    if (url == null) {
                        url = "";
                    }
                    Uri uri = Uri.parse(url);
                    Object versionArg = map.get("version_code");
                    Number number = versionArg instanceof Number ? (Number) versionArg : null;
                    // A non-numeric version_code counts as 0, and a fractional one is truncated by
                    // longValue.
                    long versionCode = number != null ? number.longValue() : 0;
                    Object certificateArg = map.get("certificate_sha256");
                    String certificate = certificateArg instanceof String ? (String) certificateArg : null;
                    if (certificate == null) {
                        certificate = "";
                    }
                    String expectedCertificate = Strings.normalize(certificate, ":").toLowerCase(Locale.ROOT);
                    Object ownCertificatesArg = mainActivity.checkPackageInstallation(mainActivity.getPackageName()).get("certificates");
                    List ownCertificates = ownCertificatesArg instanceof List ? (List) ownCertificatesArg : null;
                    if (ownCertificates == null) {
                        ownCertificates = emptyList;
                    }
                    PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                    // getLongVersionCode is available from API 28 (P). Older versions read the int
                    // versionCode field.
                    long longVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                    Object shaArg = map.get("sha256");
                    String sha256 = shaArg instanceof String ? (String) shaArg : null;
                    // All five conditions must hold: a trusted URI, the same package name, a
                    // strictly higher version, the expected certificate among this app's own
                    // certificates, and a sha256 of exactly 64 hex digits. For example, version 42
                    // passes over an installed 41, but 41 does not. The hash is only checked for
                    // its form here.
                    result.success(Boolean.valueOf(MainActivity.isTrustedUpdateUri(uri) && Utils.areEqual(map.get("package_name"), mainActivity.getPackageName()) && versionCode > longVersionCode && ownCertificates.contains(expectedCertificate) && Pattern.compile("^[a-fA-F0-9]{64}$").matcher(sha256 != null ? sha256 : "").matches()));
                    return;
                case "downloadVerifiedUpdate":
                    // The download runs on the activity's executor and receives the Result, so
                    // this path sends no reply itself.
                    mainActivity.executor.execute(new DownloadTask(map, mainActivity, result, 2));
                    return;
                default:
                    // Method names not listed above are answered as not implemented.
                    result.notImplemented();
                    return;
            }
        } catch (Exception e) {
            // Every exception thrown in a branch becomes a DEVICE_CHECK error carrying the
            // exception's message. This includes the SecurityException and IllegalStateException
            // thrown above.
            result.error("DEVICE_CHECK", e.getMessage(), null);
        }
    }

    @Override
    public void onMessage(Object reply) {
        // A null reply, or a JSON reply that cannot be read, reports false.
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((ReplyTarget) ((DeviceCheckHandler) this.owner).owner).setHandled(handled);
    }
}
