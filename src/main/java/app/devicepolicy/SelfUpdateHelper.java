package app.devicepolicy;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SelfUpdateHelper {
    public static class UpdateResult {
        public boolean success;
        public String message;
        public Exception error;

        public UpdateResult() {
            reset();
        }

        /**
         * The starting state is failed, with no message and no error.
         */
        private void reset() {
            success = false;
            message = null;
            error = null;
        }

        /**
         * Returns the message if it is non-empty, else the error's text, else null.
         */
        public String getErrorMessage() {
            String errMsg = message;
            if (errMsg == null || errMsg.length() <= 0) {
                errMsg = error != null ? error.toString() : null;
            }
            return errMsg;
        }
    }

    public static class FileUpdateResult extends UpdateResult {
        public File downloadedFile = null;
        public boolean downloaded = false;
    }

    public static boolean markSelfUpdated(Context context, String updateToPackageName) {
        boolean success = true;
        try {
            new SettingsStore(context).saveBoolean("IsDfmdmSelfUpdated", true);

        } catch (Throwable e) {
            // Any Throwable from saving the flag is logged and not rethrown; the flag is not saved.
            MdmHelper.logError("DFMDM", e.getMessage(), e);
            success = false;
        }
        return success;
    }

    /**
     * Installs the downloaded APK fileName, found in the app's external Downloads files dir, over
     * this app through a PackageInstaller session; a device owner installs without asking the
     * user. Once the session is committed the app is marked self-updated. Returns false, with
     * the error logged, when the file cannot be read or the session fails.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean installUpdate(Context context, String fileName) {
        File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite(fileName, 0, apk.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    session.fsync(out);
                }
                // The installer fills in the status extras, so the PendingIntent must be mutable
                // where that is a flag. Nothing waits for the result: a successful update
                // replaces and restarts this app.
                Intent statusIntent = new Intent("com.wellavan.mdm.action.SELF_UPDATE_STATUS")
                        .setPackage(context.getPackageName());
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                session.commit(PendingIntent.getBroadcast(context, sessionId, statusIntent, flags).getIntentSender());
            } finally {
                session.close();
            }
            return markSelfUpdated(context, context.getPackageName());
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "installUpdate: " + apk, e);
            return false;
        }
    }
}
