/*
 * Reads passcode rules from a JSON message: three booleans (passcode required, alphanumeric
 * required, simple allowed), six integer limits and the original text. On success parse returns
 * the same object, so a caller can write new PasscodePolicy().parse(text) and test the result for
 * null. The getters only report what was parsed, and nothing here checks the values or their
 * units.
 */
package app.policy2;

import app.devicepolicy.MdmHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PasscodePolicy {
    private int gracePeriod;
    private int maxFailedAttempts;
    private int maxInactivity;
    private int maxPasscodeAgeInDays;
    private int minLength;
    private int passcodeHistory;
    private String rawJson;
    private boolean allowSimple;
    private boolean requireAlphaNumeric;
    private boolean requirePasscode;

    public PasscodePolicy parse(String jsonMessage) {
        // Null input returns null without touching any field.
        if (jsonMessage == null) return null;

        try {
            JSONObject json = new JSONObject(jsonMessage);
            // Stored as soon as the text parses as a JSON object, so a later failure still leaves
            // rawJson updated even though parse then returns null.
            rawJson = jsonMessage;

            requirePasscode = JsonHelper.getBoolean(json, "RequirePasscode");
            requireAlphaNumeric = JsonHelper.getBoolean(json, "RequireAlphaNumeric");
            allowSimple = JsonHelper.getBoolean(json, "AllowSimple");
            minLength = JsonHelper.getInt(json, "MinLength");
            maxPasscodeAgeInDays = JsonHelper.getInt(json, "MaxPasscodeAgeInDays");
            passcodeHistory = JsonHelper.getInt(json, "PasscodeHistory");
            maxFailedAttempts = JsonHelper.getInt(json, "MaxFailedAttempts");
            maxInactivity = JsonHelper.getInt(json, "MaxInactivity");
            gracePeriod = JsonHelper.getInt(json, "GracePeriod");

            return this;
        } catch (JSONException e) {
            MdmHelper.logError("DFMDM", "JSONException in Passcode::parse ...", e);
        } catch (Exception e) {
            MdmHelper.logError("DFMDM", "Exception in Passcode::parse ...", e);
        }
        // Reached only after one of the catches. Fields read before the failure keep their new
        // values.
        return null;
    }

    public int getGracePeriod() {
        return gracePeriod;
    }

    public int getMaxFailedAttempts() {
        return maxFailedAttempts;
    }

    public int getMaxInactivity() {
        return maxInactivity;
    }

    public int getMaxPasscodeAgeInDays() {
        return maxPasscodeAgeInDays;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getPasscodeHistory() {
        return passcodeHistory;
    }

    public String getRawJson() {
        return rawJson;
    }

    public boolean isAllowSimple() {
        return allowSimple;
    }

    public boolean isRequireAlphaNumeric() {
        return requireAlphaNumeric;
    }

    public boolean isRequirePasscode() {
        return requirePasscode;
    }
}
