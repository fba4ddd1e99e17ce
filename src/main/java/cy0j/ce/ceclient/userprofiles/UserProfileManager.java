/*
 * Stores per-user settings, a default payment method kept as JSON text and an integer coupon
 * value, in a private preferences file named from the user id. Every static method opens that file
 * again through getUserProfile, so each uid has its own storage.
 */
package cy0j.ce.ceclient.userprofiles;

import android.content.Context;
import android.content.SharedPreferences;

import cy0j.ce.ceclient.application.GlobalVars;
import cy0j.ce.ceclient.common.Constants;
import cy0j.ce.ceclient.entites.PayMethod;

import org.json.JSONObject;

public class UserProfileManager {

    /**
     * Read once when the class loads, and getUserProfile dereferences it, so the global context
     * must already be set when this class is first used.
     */
    private static Context sContext = GlobalVars.getContext();
    private static final String KEY_DEFAULT_PAY_METHOD = "default_pay_method";
    private static final String KEY_USER_COUPON = "";

    /**
     * A uid of "42" maps to the file "profile_42", so the same uid always reaches the same file.
     */
    private static SharedPreferences getUserProfile(String uid) {
        return sContext.getSharedPreferences("profile_" + uid, Context.MODE_PRIVATE);
    }

    public static PayMethod getDefaultPayMethod(String uid) {
        SharedPreferences profile = getUserProfile(uid);
        String storedJson = profile.getString(KEY_DEFAULT_PAY_METHOD, null);
        PayMethod payMethod = null;
        if (storedJson != null)
            try {
                payMethod = PayMethod.fromJson(new JSONObject(storedJson));
            } catch (Exception e) {
                // unreadable stored value: fall back to cash below
            }
        // This is reached with null when nothing is stored, when parsing throws, or when fromJson
        // yields null, so callers never receive null.
        if (payMethod == null)
            payMethod = Constants.PAY_METHOD_CASH;
        return payMethod;
    }

    public static void setDefaultPayMethod(String uid, PayMethod payMethod) {
        SharedPreferences profile = getUserProfile(uid);
        SharedPreferences.Editor editor = profile.edit();
        editor.putString(KEY_DEFAULT_PAY_METHOD, payMethod.toJson().toString());
        // commit blocks until the write finishes and reports success, but that result is ignored
        // here.
        editor.commit();
    }

    public static int getUserCoupon(String uid) {
        SharedPreferences profile = getUserProfile(uid);
        // Returns 0 when no coupon has been saved for this uid.
        return profile.getInt(KEY_USER_COUPON, 0);
    }

    public static void saveUserCoupon(String uid, int coupon) {
        SharedPreferences profile = getUserProfile(uid);
        SharedPreferences.Editor editor = profile.edit();
        editor.putInt(KEY_USER_COUPON, coupon);
        editor.commit();
    }

}
