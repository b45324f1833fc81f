package vellero.selfattendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

import billing.PlayBilling;

/**
 * Sells the cloud Backup/Restore. An owner goes straight on to FirebaseBackupRestore; "Verify
 * Purchase" opens it too, where signing in checks the cloud's purchase record for the email.
 */
public class BackupRestorePurchase extends AppCompatActivity {

    /** Set when FirebaseBackupRestore has been opened. */
    public static boolean backupRestoreOpened = false;
    /** A purchase made here whose record FirebaseBackupRestore has not yet written to the cloud. */
    public static boolean newPurchased = false;
    public static String purchaseToken;
    public static long purchaseTime;
    public static String purchaseOrderID;
    /** "not set", "backup_restore_purchased" (one login) or "backup_restore_purchased_5" (several). */
    public static String purchaseStatus = "not set";

    private static final String PRODUCT_ID = "backup_restore";

    LinearLayout progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MainActivity.isBackupRestorePurchased()) {
            openBackupRestore();
            finish();
            return;
        }

        setContentView(R.layout.backup_restore_purchase);

        Toolbar toolbar = findViewById(R.id.purchase_activity_toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Backup/Restore");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.purchase_progress_bar);
        findViewById(R.id.purchase_view).setOnClickListener(view -> buy());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from FirebaseBackupRestore: an owner now has no more to do here
        if (backupRestoreOpened && MainActivity.isBackupRestorePurchased()) {
            finish();
        }
    }

    private void buy() {
        progressBar.setVisibility(View.VISIBLE);
        PlayBilling.purchase(this, PRODUCT_ID, new PlayBilling.Listener() {
            @Override
            public void onPurchased(String token, long time, String orderId) {
                progressBar.setVisibility(View.GONE);
                purchaseToken = token;
                purchaseTime = time;
                purchaseOrderID = orderId;
                purchaseStatus = "backup_restore_purchased_5";
                newPurchased = true;
                openBackupRestore();
                finish();
            }

            @Override
            public void onNotPurchased(String reason) {
                progressBar.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.purchase_view),
                        "Purchase did not go through: " + reason, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void openBackupRestore() {
        startActivity(new Intent(this, FirebaseBackupRestore.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_purchase, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.verify_purchase) {
            openBackupRestore();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void setNewPurchasedToFalse() {
        newPurchased = false;
    }

    /** Kept with the purchased flag: any status but "not set" owns the feature on this phone. */
    public static void changePurchaseStatus(String status) {
        purchaseStatus = status;
        MainActivity.setBackupRestorePurchased(!"not set".equals(status));
    }
}
