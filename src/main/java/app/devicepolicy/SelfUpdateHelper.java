package app.devicepolicy;

import android.content.Context;

import java.io.File;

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
            // Any Throwable from saving the flag is logged and not rethrown.
            MdmHelper.logError("DFMDM", e.getMessage(), e);
        }
        return success;
    }
}
