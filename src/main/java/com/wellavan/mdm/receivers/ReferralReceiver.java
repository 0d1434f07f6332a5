/*
 * Turns an install-referrer broadcast into a stored enrollment id and a fresh start of
 * LaunchActivity. The referrer is URL-decoded and split at the first "/Enroll?id=". It is accepted
 * only when the part before the tag contains the enrollment host and the trimmed part after it is
 * three hyphen-separated integers.
 */
package com.wellavan.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.wellavan.mdm.LaunchActivity;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;

import java.net.URLDecoder;

public class ReferralReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context aContext, Intent intent) {
		try {
			if (intent.hasExtra("referrer")) {
				String referrer = intent.getStringExtra("referrer");
				if (!TextUtils.isEmpty(referrer)) {
					Log.i("DFMDM", "ReferralReceiver Referrer: " + referrer);
					referrer = URLDecoder.decode(referrer, "UTF-8");
					String[] urlParts = splitReferrer(referrer, "/Enroll?id=");
					// splitReferrer always returns two entries, both empty when the tag is
					// missing, so the host check is what rejects such referrers.
					if (urlParts.length == 2) {
						if (urlParts[0].contains("enroll-host.example")) {
							String nid = urlParts[1].trim();
							if (!TextUtils.isEmpty(nid)) {
								Log.i("ReferralReceiver", "Referrerral nid: " + nid);
								handleEnrollmentId(aContext.getApplicationContext(), nid);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			MdmHelper.logError("DFMDM", "Exception at ReferralReceiver", e);
		}
	}

	private String[] splitReferrer(String referrer, String tag) {
		String[] results = new String[] { "", "" };
		if (referrer.contains(tag)) {
			Log.i("DFMDM", "ReferralReceiver Referrer conatains" + tag);
			int breakPoint = referrer.indexOf(tag);
			results[0] = referrer.substring(0, breakPoint);
			results[1] = referrer.substring(breakPoint + tag.length());
		}
		return results;
	}

	private void handleEnrollmentId(Context aContext, String nid) {
		if (isValidReferrer(nid)) {
			new SettingsStore(aContext.getApplicationContext()).setReferralNid(nid);
			Intent intent = new Intent(aContext, LaunchActivity.class);
			// NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK
			// drops any existing task first.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			aContext.startActivity(intent);
		}
	}

	private boolean isValidReferrer(String aNid) {
		boolean result = false;
		// "12-34-56" passes; "12-34" fails on count, and "12-99999999999-3" fails because the
		// middle part overflows int.
		String[] parts = aNid.split("\\-");
		if (parts != null && parts.length == 3 && isInteger(parts[0]) && isInteger(parts[1])
				&& isInteger(parts[2])) {
			result = true;
		}
		return result;
	}

	private boolean isInteger(String aPart) {
		boolean result = false;
		try {
			Integer.parseInt(aPart);
			result = true;
		} catch (NumberFormatException ignore) {

		}

		return result;
	}
}
