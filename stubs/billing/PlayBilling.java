/*
 * Stand-in for Google Play Billing, the store's purchase flow, which no registry here serves and
 * no code of the tree names. BackupRestorePurchase hands its buy action to it. It takes no
 * payment: every purchase answers "not purchased" (billing is not available here). There is no
 * key and no way to answer paid.
 */
package billing;

import android.app.Activity;

public final class PlayBilling {

    /** How the store answers a purchase, on the main thread. */
    public interface Listener {
        void onPurchased(String purchaseToken, long purchaseTime, String orderId);

        void onNotPurchased(String reason);
    }

    private PlayBilling() {
    }

    public static void purchase(Activity activity, String productId, Listener listener) {
        activity.runOnUiThread(() -> listener.onNotPurchased("Google Play Billing is not available"));
    }
}
