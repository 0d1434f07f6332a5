package app.policy;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.wellavan.mdm.admin.DeepFreezeAdminReceiver;
import com.wellavan.mdm.services.TaskService;

import app.devicepolicy.MdmHelper;
import app.devicepolicy.SettingsStore;
import app.policy2.AppInfoList;
import app.policy2.AppPermission;
import app.policy2.AppPermissions;
import app.policy2.DeviceSettings;
import app.policy2.Wallpaper;
import app.policy2.WebClips;
import app.policy2.WifiConfig;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Applies a parsed settings payload section by section. Each section has its own try, so one
 * failing section does not skip the others. Runs off the main thread (wallpapers may be
 * downloaded).
 */
public class DevicePolicyApplier {

	private Context mContext;

	private DevicePolicyManager mDevicePolicyManager;

	private ComponentName mAdminComponent;

	public DevicePolicyApplier(Context context) {
		mContext = context;
		mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mAdminComponent = DeepFreezeAdminReceiver.getAdminComponent(mContext);
	}

	/**
	 * Knox counts as supported, as in MdmHelper.clearRestrictions, only when both stored flags are
	 * set. Sections missing from the payload leave what an earlier payload applied, except the
	 * passcode policies: with neither present, PasscodeManager clears the compliance alarms.
	 */
	public void applyPolicy(DeviceSettings settings) {
		SettingsStore prefs = new SettingsStore(mContext);
		boolean knoxSupported = prefs.getBoolean("com.wellavan.mdm.prefs.knox_supported")
				& prefs.getBoolean("com.wellavan.mdm.prefs.knox_license_activated");

		try {
			if (settings.getRestrictions() != null) {
				new RestrictionsManager(mContext, knoxSupported).applyRestrictions(settings.getRestrictions());
			}
		} catch (Exception e) {
			MdmHelper.logError("DFMDM", "DevicePolicyApplier: restrictions", e);
		}

		try {
			new PasscodeManager(mContext, knoxSupported).applyPolicies(settings.getProfilePasscode(), settings.getPasscode());
		} catch (Exception e) {
			MdmHelper.logError("DFMDM", "DevicePolicyApplier: passcode", e);
		}

		try {
			applyWallpaper(settings.getWallpaper());
		} catch (Exception e) {
			MdmHelper.logError("DFMDM", "DevicePolicyApplier: wallpaper", e);
		}

		try {
			applyWifiNetworks(settings.getWifiNetworks());
		} catch (Exception e) {
			MdmHelper.logError("DFMDM", "DevicePolicyApplier: wifi", e);
		}

		try {
			applyWebClips(prefs, settings.getWebClips());
		} catch (Exception e) {
			MdmHelper.logError("DFMDM", "DevicePolicyApplier: web clips", e);
		}

		try {
			applyApps(prefs, settings.getApps());
		} catch (Exception e) {
			MdmHelper.logError("DFMDM", "DevicePolicyApplier: apps", e);
		}

		try {
			// Sent either way, so turning tracking off in the policy stops the GPS listener.
			TaskService.sendEnableGpsCommand(mContext, settings.isTrackDeviceLocation());
		} catch (Exception e) {
			MdmHelper.logError("DFMDM", "DevicePolicyApplier: location tracking", e);
		}
	}

	/**
	 * Sets each listed permission of the app to its grant state. A refused permission is logged
	 * and the rest are still set.
	 */
	@SuppressLint("NewApi")
	public void apply(AppPermissions appPermissions) {
		List<AppPermission> permissions = appPermissions.getPermissions();
		if (permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		for (AppPermission permission : permissions) {
			try {
				boolean set = mDevicePolicyManager.setPermissionGrantState(mAdminComponent,
						appPermissions.getPackageName(), permission.getName(), permission.getGrantState());
				MdmHelper.logInfo("DFMDM", String.format("setPermissionGrantState %s %s %d: %s",
						appPermissions.getPackageName(), permission.getName(), permission.getGrantState(), set));
			} catch (Exception e) {
				MdmHelper.logError("DFMDM", "setPermissionGrantState " + permission.getName(), e);
			}
		}
	}

	/**
	 * With UseSameImageForBoth the home image goes to both screens. Below N there is no separate
	 * lock screen wallpaper, so only the home image is set.
	 */
	private void applyWallpaper(Wallpaper wallpaper) throws Exception {
		if (wallpaper == null) {
			return;
		}
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			Bitmap home = loadImage(wallpaper.getHomeImage());
			if (home != null) {
				wallpaperManager.setBitmap(home);
			}
			return;
		}
		if (wallpaper.isUseSameImageForBoth()) {
			Bitmap image = loadImage(wallpaper.getHomeImage());
			if (image != null) {
				wallpaperManager.setBitmap(image, null, true,
						WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
			}
		} else {
			Bitmap home = loadImage(wallpaper.getHomeImage());
			if (home != null) {
				wallpaperManager.setBitmap(home, null, true, WallpaperManager.FLAG_SYSTEM);
			}
			Bitmap lock = loadImage(wallpaper.getLockImage());
			if (lock != null) {
				wallpaperManager.setBitmap(lock, null, true, WallpaperManager.FLAG_LOCK);
			}
		}
	}

	/**
	 * An image is an http(s) URL or Base64 image data, with or without a "data:...;base64,"
	 * prefix. Empty text or undecodable data gives null.
	 */
	private Bitmap loadImage(String source) throws Exception {
		if (TextUtils.isEmpty(source)) {
			return null;
		}
		if (source.startsWith("http://") || source.startsWith("https://")) {
			try (InputStream in = new URL(source).openStream()) {
				return BitmapFactory.decodeStream(in);
			}
		}
		byte[] bytes = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * A network already configured with the same SSID is updated, others are added. Networks are
	 * enabled without disconnecting the current one. An empty password gives an open network,
	 * EncryptionType "WEP" a WEP key, anything else WPA/WPA2-PSK.
	 */
	@SuppressWarnings("deprecation")
	private void applyWifiNetworks(List<WifiConfig> networks) {
		if (networks == null) {
			return;
		}
		WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		for (WifiConfig network : networks) {
			if (TextUtils.isEmpty(network.getSsid())) {
				continue;
			}
			try {
				WifiConfiguration config = new WifiConfiguration();
				config.SSID = "\"" + network.getSsid() + "\"";
				config.hiddenSSID = network.isHidden();
				String password = network.getPassword();
				if (TextUtils.isEmpty(password)) {
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				} else if ("WEP".equalsIgnoreCase(network.getEncryptionType())) {
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
					config.wepKeys[0] = "\"" + password + "\"";
					config.wepTxKeyIndex = 0;
				} else {
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					config.preSharedKey = "\"" + password + "\"";
				}

				int networkId = -1;
				List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
				if (configured != null) {
					for (WifiConfiguration existing : configured) {
						if (config.SSID.equals(existing.SSID)) {
							networkId = existing.networkId;
							break;
						}
					}
				}
				if (networkId != -1) {
					config.networkId = networkId;
					networkId = wifiManager.updateNetwork(config);
				} else {
					networkId = wifiManager.addNetwork(config);
				}
				if (networkId != -1) {
					wifiManager.enableNetwork(networkId, false);
				} else {
					MdmHelper.logMessage("DFMDM", "Wi-Fi network not saved: " + network.getSsid());
				}
			} catch (Exception e) {
				MdmHelper.logError("DFMDM", "Wi-Fi network " + network.getSsid(), e);
			}
		}
	}

	/**
	 * Stores the clips as {"WebClips":[...]} for the web clip screens, their count for the menu,
	 * and the user-deleted ids that are still in the policy. The web clip launcher is enabled
	 * only while there are clips.
	 */
	private void applyWebClips(SettingsStore prefs, WebClips webClips) {
		if (webClips == null) {
			return;
		}
		prefs.saveString("com.wellavan.mdm.prefs.WebClips", "{\"WebClips\":" + webClips.getJson() + "}");
		prefs.saveInt("com.wellavan.mdm.extra.WebClipsCount", webClips.getWebClips().size());
		prefs.saveString("com.wellavan.mdm.prefs.DletedWebClipsIds", webClips.getWebClipIds());
		MdmHelper.setWebClipEnabled(mContext, webClips.getWebClips().size() > 0);
	}

	/**
	 * Stores the apps section as {"Apps":[...]}, the form the managed apps screen and the
	 * compliance checks read.
	 */
	private void applyApps(SettingsStore prefs, AppInfoList apps) {
		if (apps == null || apps.getRawJson() == null) {
			return;
		}
		prefs.saveString("com.wellavan.mdm.prefs.Apps", "{\"Apps\":" + apps.getRawJson() + "}");
	}
}
