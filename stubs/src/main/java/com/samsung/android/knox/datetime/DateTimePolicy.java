// Stand-in for the Samsung Knox SDK's DateTimePolicy (a device vendor's SDK that no package
// registry serves). Only the member the app calls; the value is kept in memory.
package com.samsung.android.knox.datetime;

public class DateTimePolicy {

    private boolean automaticTime = true;

    public boolean setAutomaticTime(boolean enable) {
        automaticTime = enable;
        return true;
    }
}
