/*
 * Provides an identifier for this installation that stays the same across calls and restarts. The
 * first call generates it, writes it to the file INSTALLATION in the app's files dir, then reads
 * it back into a static cache that serves all later calls. The id is a name-based UUID from
 * ANDROID_ID, or from the telephony device id when ANDROID_ID is null, empty or the one excluded
 * value, and otherwise a random UUID. Any I/O failure is rethrown as a RuntimeException.
 */
package app.devicepolicy;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class InstallationId {

	/**
	 * This is set once the file has been read and is never cleared, so later changes to the file
	 * are not seen.
	 */
	private static String cachedInstallId = null;

	private static String generateInstallId(Context context) {
		UUID uuid = UUID.randomUUID();
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {
			if (androidId == null || androidId.equals("") || "9774d56d682e549c".equals(androidId)) {
				TelephonyManager tm =
						(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = tm.getDeviceId();
				if (deviceId != null && !deviceId.equals("")) {
					// nameUUIDFromBytes is deterministic, so the same device id always yields the
					// same UUID; if no device id is available, the random UUID stays.
					uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
				}
			} else {
				Log.e("DFMDM", "Correct AndroidId: " + androidId);
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
				Log.e("DFMDM", "Correct AndroidId uuid: " + uuid);
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return uuid.toString();
	}

	public synchronized static String getInstallationId(Context context) {
		// Being synchronized means only one thread can create the file and fill the cache.
		if (cachedInstallId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists()) {
					writeInstallationFile(context, installation);
				}

				cachedInstallId = readInstallationFile(context, installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		return cachedInstallId;
	}

	private static String readInstallationFile(Context context, File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		// Decodes with the platform default charset, the same one getBytes uses when the file is
		// written.
		return new String(bytes);
	}

	private static void writeInstallationFile(Context context, File installation) throws IOException {
		// The id is made before the file is created, so a failure leaves no empty file behind.
		String id = generateInstallId(context);
		FileOutputStream out = new FileOutputStream(installation);
		out.write(id.getBytes());
		out.close();
	}
}
