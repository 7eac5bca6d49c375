package com.guanelfi.testpilot15;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.DeviceCheckHandler;
import unnamed.KeyValue;
import unnamed.MapUtils;
import unnamed.Registry;
import unnamed.ReplyTarget;
import unnamed.RestorationState;
import unnamed.Result;
import unnamed.Utils;

/**
 * Hosts the channel registry. Handlers registered on it answer calls by channel name. The
 * single-thread executor runs submitted jobs one at a time, in submission order.
 */
public class MainActivity extends Activity {
    public final Registry registry = new Registry();
    public final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * The caller waiting for a picked image. It is cleared before answering, so each pick request
     * gets at most one answer.
     */
    public Result pendingCallback;
    private RestorationState restorationState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handlers are registered in onCreate so they exist again whenever the activity is
        // recreated.
        registry.setHandler("testpilot/device", new DeviceCheckHandler(this));
        restorationState = new RestorationState(registry, false);
        // Restores the bytes that onSaveInstanceState stored under the same "restoration" key. On
        // a first start nothing is read.
        if (savedInstanceState != null) {
            restorationState.data = savedInstanceState.getByteArray("restoration");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read in onCreate, or restoration data is lost on recreation.
        outState.putByteArray("restoration", restorationState.data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any action other than ACTION_DOWN, including ACTION_MULTIPLE, is reported as "keyup".
        JSONObject message = new JSONObject(MapUtils.of(new KeyValue("type", event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup"), new KeyValue("keymap", "android"), new KeyValue("keyCode", event.getKeyCode()), new KeyValue("metaState", event.getMetaState())));
        // Default dispatch runs later, and only if the reply says the event was not handled.
        registry.send("flutter/keyevent", message, new DeviceCheckHandler(new DeviceCheckHandler((ReplyTarget) handled -> {
            if (!handled) {
                super.dispatchKeyEvent(event);
            }
        })));
        // The event is always reported as consumed, even before the reply arrives.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Result callback = pendingCallback;
        // Results with another request code, or with no waiting caller, are ignored and leave the
        // callback in place.
        if (requestCode != 1515 || callback == null) {
            return;
        }
        // Cleared before answering, so a second result cannot answer the same caller again.
        pendingCallback = null;
        Uri uri = data != null ? data.getData() : null;
        // A cancelled pick, or a result without a URI, answers success with null rather than an
        // error.
        if (resultCode != RESULT_OK || uri == null) {
            callback.success(null);
            return;
        }
        try {
            // Each pick gets a new temp file in the cache dir. Utils.copy closes both streams.
            File file = File.createTempFile("screenshot", null, getCacheDir());
            Utils.copy(getContentResolver().openInputStream(uri), new FileOutputStream(file));
            callback.success(file.getAbsolutePath());
        } catch (Exception e) {
            callback.error("DEVICE_CHECK", "No se pudo leer la imagen", null);
        }
    }

    /**
     * Answers installed, version_name, version_code and the lowercase SHA-256 hex of each signing
     * certificate. An unknown package gives only installed=false.
     */
    public Map checkPackageInstallation(String packageName) throws NoSuchAlgorithmException {
        try {
            // From API 28 the same check selects the flag, the signer source and the version code,
            // so all three stay consistent.
            PackageInfo info = getPackageManager().getPackageInfo(packageName, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures;
            ArrayList certificates = new ArrayList();
            for (Signature signature : signatures) {
                certificates.add(Utils.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            }
            // Before API 28 the int versionCode is widened, so version_code is always a Long.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            return MapUtils.of(new KeyValue("installed", true), new KeyValue("version_name", info.versionName), new KeyValue("version_code", versionCode), new KeyValue("certificates", certificates));
        } catch (PackageManager.NameNotFoundException e) {
            return MapUtils.of(new KeyValue("installed", false));
        }
    }

    public static boolean isTrustedUpdateUri(Uri uri) {
        return "https".equals(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost());
    }
}
