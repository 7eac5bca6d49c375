package unnamed;

import android.net.Uri;

import com.guanelfi.testpilot15.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Downloads to cache/update.apk, hashing while writing, and answers on the UI thread.
 */
public final class DownloadTask implements Runnable {
    private final Map arguments;
    private final MainActivity activity;
    private final Result result;

    public DownloadTask(Map arguments, MainActivity activity, Result result, int kind) {
        this.arguments = arguments;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        // The name is fixed, so each download overwrites the previous file.
        File file = new File(activity.getCacheDir(), "update.apk");
        try {
            Uri uri = Uri.parse(String.valueOf(arguments.get("url")));
            // Rejected before any network access.
            if (!MainActivity.isTrustedUpdateUri(uri)) {
                throw new SecurityException("URL de actualización no confiable");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // DigestOutputStream hashes exactly the bytes written to the file. Utils.copy closes
            // both streams.
            Utils.copy(new URL(uri.toString()).openStream(), new DigestOutputStream(new FileOutputStream(file), digest));
            // The comparison ignores case. A missing "sha256" becomes "null", which never equals a
            // 64-char hex string.
            if (!Utils.hex(digest.digest()).equalsIgnoreCase(String.valueOf(arguments.get("sha256")))) {
                throw new SecurityException("La actualización no coincide con su sha256");
            }
            activity.runOnUiThread(() -> result.success(file.getAbsolutePath()));
        } catch (Exception e) {
            // Any failure, including a hash mismatch, removes the written file.
            file.delete();
            // Only SecurityException messages reach the caller. Other errors get a generic
            // message.
            String message = e instanceof SecurityException ? e.getMessage() : "No se pudo descargar la actualización";
            activity.runOnUiThread(() -> result.error("DEVICE_CHECK", message, null));
        }
    }
}
