/*
 * Reads setup-wizard and account values from a launch Intent and a PersistableBundle, returning
 * false or null when either is missing.
 */
package app.devicepolicy;

import android.accounts.Account;
import android.content.Intent;
import android.os.PersistableBundle;

public class SetupWizardUtils {

    /**
     * Only the key's presence counts, so an extra whose value is false still returns true.
     */
    public static boolean hasSetupWizardExtra(Intent extrasIntent) {
        return extrasIntent != null
                && extrasIntent.getExtras() != null
                && extrasIntent.getExtras().get("is_setup_wizard") != null;
    }

    public static void copySetupWizardExtra(Intent extrasIntent, PersistableBundle bundle) {
        if (hasSetupWizardExtra(extrasIntent)) {
            // The boolean is stored as the text "true" or "false"; hasSetupWizardFlag later checks
            // only that the key exists.
            bundle.putString("is_setup_wizard",
                    Boolean.toString(extrasIntent.getBooleanExtra("is_setup_wizard", false)));
        }
    }

    public static Account getAccountExtra(Intent extrasIntent) {
        // The cast throws ClassCastException if the "account" extra holds some other Parcelable
        // type.
        return extrasIntent != null ? (Account) extrasIntent.getParcelableExtra("account") : null;
    }

    public static boolean hasSetupWizardFlag(PersistableBundle bundle) {
        return bundle != null && bundle.get("is_setup_wizard") != null;
    }

    public static String getAccountName(PersistableBundle bundle) {
        return bundle != null ? bundle.getString("account_name", null) : null;
    }

}
