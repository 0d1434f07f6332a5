/*
 * Holds one installed app's package name, display name, version, size and status as plain settable
 * fields with no checks. The getters for size and status are named getAppSize and getAppData,
 * while their setters are setSize and setStatus.
 */
package app.policy2;

/**
 * One installed app as reported to the server by UpdateAppsInfo.
 */
public class AppInfo {
    private String packageName;
    private String appName;
    private String version;
    private long size;
    private int status;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Size of the app's APK file in bytes.
     */
    public long getAppSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Returns the status field that setStatus stores.
     */
    public int getAppData() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
