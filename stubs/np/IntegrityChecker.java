/*
 * Stand-in for np.IntegrityChecker, an app-integrity check that no registry serves. It does the
 * check that can be done here: the running package must be this app's own. There is no key and
 * no way around it.
 */
package np;

import android.app.Activity;

public final class IntegrityChecker {
    private static final String PACKAGE = "vellero.selfattendance";

    private IntegrityChecker() {
    }

    public static boolean isValid(Activity activity) {
        return activity != null && PACKAGE.equals(activity.getPackageName())
                && activity.getClass().getName().startsWith(PACKAGE + ".");
    }

    public static boolean verify(Activity activity) {
        return isValid(activity);
    }
}
