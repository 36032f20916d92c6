/*
 * Runs on the updater's executor and checks the APK named by the path argument against the
 * installed app: its package must match and its version code must be strictly higher. For validate
 * it replies with the APK's version code, version name and package id. For any other method that
 * reaches it, the APK is streamed into a new installer session and committed. The installer later
 * reports its status to MainActivity. Every reply, including failures, is posted with
 * runOnUiThread, so the CallResult is only ever used on the main thread.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Validates or installs the APK at argument "path" off the main thread. The APK must be readable,
 * carry this app's package id and a higher version code than the installed app. Replies are
 * posted to the main thread.
 */
public final class UpdateTask implements Runnable
{
    public final ServiceBundle bundle;
    public final MethodInvocation call;
    public final CallResult result;
    public final int tag;

    public UpdateTask(ServiceBundle bundle, MethodInvocation call, CallResult result, int tag) {
        this.bundle = bundle;
        this.call = call;
        this.result = result;
        this.tag = tag;
    }

    @Override
    public void run() {
        // primary must be the Activity; the updater's ServiceBundle in MainActivity puts it there.
        Activity activity = (Activity) bundle.primary;
        try {
            String path = (String) call.argument("path");
            PackageManager packageManager = activity.getPackageManager();
            // A null or unreadable path yields a null update without parsing, so the call is
            // answered INVALID instead of failing.
            PackageInfo update = path != null && new File(path).canRead() ? packageManager.getPackageArchiveInfo(path, 0) : null;
            PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), 0);
            // Equal versions are rejected as well: with version code 1 installed, an APK with 1 is
            // INVALID and one with 2 passes.
            if (update == null || !installed.packageName.equals(update.packageName)
                    || ServiceBundle.getVersionCode(update) <= ServiceBundle.getVersionCode(installed)) {
                activity.runOnUiThread(() -> result.error("INVALID", "This file is not a newer version of the app.", null));
                return;
            }
            // Only validate stops here; every other method that reaches this point installs.
            if (call.method.equals("validate")) {
                // The version code goes out as a Long, which is what the tests compare against.
                KeyValue[] entries = {new KeyValue("versionCode", ServiceBundle.getVersionCode(update)),
                        new KeyValue("versionName", update.versionName), new KeyValue("packageId", update.packageName)};
                activity.runOnUiThread(() -> result.success(MapHelper.mapOf(entries)));
                return;
            }
            PackageInstaller installer = packageManager.getPackageInstaller();
            // A full install session; its id also serves as the PendingIntent request code below.
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // The declared size is the file's length on disk. fsync runs while the stream is
                // still open, before try-with-resources closes it.
                try (InputStream in = new FileInputStream(path); OutputStream out = session.openWrite("update.apk", 0, new File(path).length())) {
                    in.transferTo(out);
                    session.fsync(out);
                }
                // The installer's status comes back to MainActivity.onNewIntent.
                Intent status = new Intent(activity, MainActivity.class);
                // Each session id gives its own PendingIntent. FLAG_MUTABLE lets the installer add
                // the status extras that onNewIntent reads.
                PendingIntent pending = PendingIntent.getActivity(activity, sessionId, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(pending.getIntentSender());
            }
            // Success means the session was committed, not that the install has finished; the
            // result comes later through onNewIntent.
            activity.runOnUiThread(() -> result.success(null));
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            activity.runOnUiThread(() -> result.error("UPDATE_FAILED", String.valueOf(e.getMessage()), null));
        }
    }
}
