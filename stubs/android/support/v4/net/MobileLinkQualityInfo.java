/*
 * Stand-in for an obfuscated outside call that DorrinexActivity makes once it has started. Its
 * purpose is not known here, so it does nothing.
 */
package android.support.v4.net;

import android.app.Activity;

public class MobileLinkQualityInfo {
    public static void iLLLLiiIIiIILLii(Activity activity) {
    }
}
