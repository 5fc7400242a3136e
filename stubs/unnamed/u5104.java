/*
 * Stand-in for an obfuscated outside call that DorrinexActivity makes before it starts. Its
 * purpose is not known here, so it does nothing.
 */
package unnamed;

import android.app.Activity;

public class u5104 {
    public static void 三(Activity activity) {
    }
}
