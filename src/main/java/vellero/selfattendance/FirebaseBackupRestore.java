/*
 * Lets a Google-signed-in user copy the local attendance database to Firestore, read it back into
 * the local database, delete the remote copy, and record purchase data for the backup feature.
 * Each user's data lives in a Firestore collection named by their email: one document per subject
 * holding an "attendance backup" array, a subject-names list document, a metadata document
 * carrying the last-backup text, and a purchase document; a shared collection keyed by email holds
 * purchase data too. Every button first checks for a network, then resolves a host name off the UI
 * thread, then shows a confirm dialog that starts the Firestore work. Sign-in runs loginGoogle,
 * then onActivityResult, then firebaseAuthWithGoogle, which either writes a new purchase or looks
 * up an existing one before falling back to checkUserCollection. The fields user, db, prefs and
 * progressBar are shared by every callback, and prefs is assigned only inside refresh when a user
 * is signed in.
 */
package vellero.selfattendance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import np.IntegrityChecker;

import vellero.selfattendance.model.Attendance;
import vellero.selfattendance.model.FirestoreSubjectData;
import vellero.selfattendance.model.MetaData;
import vellero.selfattendance.model.Subject;

public class FirebaseBackupRestore extends AppCompatActivity {

    /**
     * Static single worker thread shared by every instance of this screen, so connectivity probes
     * queue one behind another. Because it outlives the activity, checkInternetAvailable has to
     * test whether the screen is still alive before delivering a result.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /**
     * returnStatus is written only inside verifyUser's query listener. signoutAccess decides what
     * the sign-in button does for a signed-in user: true shows the sign-out dialog, false goes
     * straight to loginGoogle. It becomes false after a completed sign-out and true again once a
     * purchase is confirmed or an account is rejected.
     */
    public Boolean returnStatus,signoutAccess;
    /**
     * Set true once a purchase entry for the signed-in email is found; checkUserCollection reads
     * it after scanning to decide whether to sign the account out. Only onCreate sets it back to
     * false.
     */
    public Boolean flag;
    Button restore, backup, signIn, deleteBackup;
    TextView backupRestoreWarning;
    /**
     * prefs is the "prefs" file whose "last backup" key holds the displayed timestamp text, with
     * "not set" meaning none is known. dataSaveConf is the "data_saved_conf" file whose
     * "data_not_saved" flag marks a purchase record that still has to reach the shared purchase
     * collection.
     */
    SharedPreferences prefs,dataSaveConf;
    FirebaseUser user;
    TextView lastBackup;
    FirebaseFirestore db;
    /**
     * Reassigned in init and again in addMetaData, so the timestamp written to the metadata
     * document reflects the moment the backup finished rather than when the screen opened.
     */
    Calendar currentDate;
    LinearLayout progressBar, lastBackupLayout;
    GoogleSignInClient mGoogleSignInClient;
    GoogleSignInOptions gso;
    private FirebaseAuth mAuth;
    /**
     * Cached copy of the "data_not_saved" preference; isDataNotSaved rereads the file and
     * overwrites it each time it is called.
     */
    Boolean dataNotSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // When the integrity check fails the process is ended and super.onCreate is never reached,
        // so none of the setup below runs in that case.
        if(!IntegrityChecker.isValid(this)){
            System.exit(0);
            finish();
        }

        else{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.firebase_backup_restore);

            // VANILLA_ICE_CREAM is API level 35; below it the window keeps the platform's default
            // fitting and nothing in this block runs.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {

                // For android 15 and up
                EdgeToEdge.enable(this);
                // With the decor no longer fitting system windows, content draws under the status
                // bar, so the inset listener below paints the decor view with the header colour to
                // fill that strip.
                WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

                // Set light status bar icons
                WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
                insetsController.setAppearanceLightStatusBars(false);

                View decorView = getWindow().getDecorView();
                decorView.setOnApplyWindowInsetsListener((v, insets) -> {

                    // Apply the status bar color to the top of the window
                    v.setBackgroundColor(ContextCompat.getColor(FirebaseBackupRestore.this, R.color.header_bg_color));

                    // Remove any padding
                    v.setPadding(0, 0, 0, 0);
                    // Returning the insets unchanged, rather than consumed, lets child views still
                    // receive and react to them.
                    return insets;
                });
            }
            /* end handle for edge to edge things in android 15 */

            BackupRestorePurchase.backupRestoreOpened = true;
            // Fresh per-screen state: no purchase found yet, no verification result yet, and a
            // signed-in user tapping the sign-in button gets the sign-out dialog.
            flag = false;
            returnStatus = false;
            signoutAccess = true;

            // requestIdToken makes the returned Google account carry an ID token, which
            // firebaseAuthWithGoogle exchanges for a Firebase credential; without it getIdToken
            // would have nothing to pass on.
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

            // for toolbar initialization
            Toolbar toolbar = findViewById(R.id.fbr_toolbar);
            setSupportActionBar(toolbar);
            Objects.requireNonNull(getSupportActionBar()).setTitle("Backup/Restore");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // init must come before refresh and before every listener below, because they all read
            // the views, db and user it assigns; refresh then shows the signed-in state and loads
            // the last backup text.
            init();
            refresh();

            // dataSaveConf is assigned only here, so isDataNotSaved and the purchase callbacks
            // depend on this line having run first.
            dataSaveConf = getSharedPreferences("data_saved_conf", Context.MODE_PRIVATE);
            dataNotSaved = dataSaveConf.getBoolean("data_not_saved",false);

            // For a fresh purchase, any signed-in account is signed out so the buyer picks the
            // email that will own the feature, "data_not_saved" is raised so the purchase record
            // is retried later, and backup and restore are hidden until the purchase is stored.
            if (BackupRestorePurchase.newPurchased) {
                if(user!=null){
                    mAuth.signOut();
                    mGoogleSignInClient.signOut();
                }

                SharedPreferences.Editor data_not_save_editor = dataSaveConf.edit();
                data_not_save_editor.putBoolean("data_not_saved", true);
                data_not_save_editor.apply();

                backupRestoreWarning.setText("Very important Note : \n" +
                        "\t1. Once you login to any E-Mail Address, that E-Mail Address will own this Backup/Restore Feature and Subscription also." +
                        "And ownership cannot be changed later.\n" +
                        "\t2. Sign in at least once before uninstalling or reinstalling this app to own this feature.\n" +
                        "\t3. Contact Developer through Send Feedback option if any problem occurs.");
                backupRestoreWarning.setVisibility(View.VISIBLE);

                backup.setVisibility(View.GONE);
                restore.setVisibility(View.GONE);
                signIn.setText("Sign in with Google");
                progressBar.setVisibility(View.GONE);
            }

            // Resumes a purchase write that an earlier attempt left pending. The document in the
            // shared collection is keyed by email; success lowers "data_not_saved", failure keeps
            // it raised so the next onCreate tries again.
            if(isDataNotSaved() && user!=null){
                    /* start if resume then its purchase data was not saved. saving purchase data to db using background process */
                    Map<String, Object> purchase = new HashMap<>();
                    purchase.put("subName", "self attendance purchase data for user" + " " + user.getEmail().toString());
                    purchase.put("purchaseStatus", "backup_restore_purchased_5");
                    purchase.put("purchaseToken", BackupRestorePurchase.purchaseToken);
                    purchase.put("purchaseTime",BackupRestorePurchase.purchaseTime);
                    purchase.put("purchaseOrderID",BackupRestorePurchase.purchaseOrderID);

                    db.collection("self attendance purchase data for all users").document(user.getEmail())
                            .set(purchase)
                            .addOnSuccessListener(unused -> {
                            SharedPreferences.Editor data_not_save_editor1 = dataSaveConf.edit();
                            data_not_save_editor1.putBoolean("data_not_saved", false);
                            data_not_save_editor1.apply();
                            }).addOnFailureListener(e-> {
                                SharedPreferences.Editor data_not_save_editor1 = dataSaveConf.edit();
                                data_not_save_editor1.putBoolean("data_not_saved", true);
                                data_not_save_editor1.apply();
                                progressBar.setVisibility(View.GONE);
                              Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                    });

            }

            // Stores the purchase as a one-element MetaData list under "attendance backup" inside
            // the user's own collection, the same shape checkUserCollection and verifyUser look
            // for. Only on success is the purchase marked in MainActivity and newPurchased
            // cleared, then init and refresh rebind the screen to the signed-in user.
            if (BackupRestorePurchase.newPurchased && user != null) {
                progressBar.setVisibility(View.VISIBLE);

                Map<String, Object> purchase = new HashMap<>();
                List<MetaData> metaData = new ArrayList<>();
                MetaData metaDataSub = new MetaData();

                metaDataSub.setSubName("self attendance purchase data for user" + " " + user.getEmail().toString());
                metaDataSub.setPurchaseStatus("backup_restore_purchased_5");
                metaDataSub.setPurchaseToken(BackupRestorePurchase.purchaseToken);
                metaDataSub.setPurchaseTime(BackupRestorePurchase.purchaseTime);
                metaDataSub.setPurchaseOrderID(BackupRestorePurchase.purchaseOrderID);

                metaData.add(metaDataSub);
                purchase.put("attendance backup", metaData);

                db.collection(user.getEmail()).document("self attendance purchase data for user" + " " + user.getEmail())
                        .set(purchase)
                        .addOnSuccessListener(unused -> {
                            MainActivity.setBackupRestorePurchased(true);
                            BackupRestorePurchase.setNewPurchasedToFalse();
                            init();
                            refresh();
                            progressBar.setVisibility(View.GONE);
                        }).addOnFailureListener(e-> {
                            progressBar.setVisibility(View.GONE);
                          Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                        });
            }

            // Every button follows the same gate: isNetworkConnected is a quick local check,
            // checkInternetAvailable then does a real lookup with a 5000 ms limit, and only a
            // positive answer builds the dialog, on the UI thread.
            backup.setOnClickListener(view -> {

                if (isNetworkConnected()) {
                    checkInternetAvailable(5000, available -> { if (!available) {
                        Snackbar.make(findViewById(R.id.fbr_google_sign_in), "Internet not available!", Snackbar.LENGTH_SHORT).show();
                    } else {

                        // Inflated with no parent because the dialog supplies the container; the
                        // transparent window background set before show lets the layout's own
                        // rounded drawable be the visible edge.
                        View warningPrompt = LayoutInflater.from(FirebaseBackupRestore.this).inflate(R.layout.warning_prompt, null);
                        AlertDialog.Builder warningPromptDialog = new AlertDialog.Builder(FirebaseBackupRestore.this);
                        warningPromptDialog.setView(warningPrompt);
                        AlertDialog alertDialog = warningPromptDialog.create();

                        TextView warningPromptTitle = warningPrompt.findViewById(R.id.warning_prompt_title);
                        TextView warningPromptText = warningPrompt.findViewById(R.id.warning_prompt_text);
                        Button warningPromptCancel = warningPrompt.findViewById(R.id.warning_prompt_cancel);
                        Button warningPromptContinue = warningPrompt.findViewById(R.id.warning_prompt_continue);
                        LinearLayout warningPromptRootLayout = warningPrompt.findViewById(R.id.warning_prompt_root_layout);

                        //set background drawable
                        warningPromptRootLayout.setBackgroundResource(R.drawable.prompt_background_backup_restore);

                        // set icon
                        warningPromptTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_backup, 0, 0, 0);

                        // set title
                        warningPromptTitle.setText("Backup all data ?");
                        warningPromptTitle.setTextColor(Color.parseColor("#0499E1"));

                        // set text
                        if(prefs.getString("last backup", "not set").equals("not set")){
                            warningPromptText.setText(R.string.backup_all_attendance_data);
                        }else{
                            // set instruction for text data backup
                            warningPromptText.setText(R.string.backup_instruction);
                        }

                        // set continue button
                        warningPromptContinue.setBackgroundResource(R.drawable.backup_restore_button_border);
                        warningPromptContinue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_continue_blue, 0);

                        warningPromptContinue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // backup only starts asynchronous work, so the dialog is closed at
                                // once and progress is reported through progressBar and toasts.
                                backup();
                                alertDialog.cancel();
                            }
                        });

                        // set cancel
                        warningPromptCancel.setBackgroundResource(R.drawable.backup_restore_button_border);
                        warningPromptCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_blue, 0, 0, 0);

                        warningPromptCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.cancel();
                            }
                        });

                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        alertDialog.show();
                    }});
                } else {
                    Snackbar.make(findViewById(R.id.fbr_google_sign_in), "Can't connect to Network!", Snackbar.LENGTH_SHORT).show();
                }
            });

            // Same network gate and dialog shape as backup; the prompt warns that restored rows
            // are added to the local data rather than replacing it.
            restore.setOnClickListener(view -> {

                if (isNetworkConnected()) {
                    checkInternetAvailable(5000, available -> { if (!available) {
                        Snackbar.make(findViewById(R.id.fbr_google_sign_in), "Internet not available!", Snackbar.LENGTH_SHORT).show();
                    } else {

                        View warningPrompt = LayoutInflater.from(FirebaseBackupRestore.this).inflate(R.layout.warning_prompt, null);
                        AlertDialog.Builder warningPromptDialog = new AlertDialog.Builder(FirebaseBackupRestore.this);
                        warningPromptDialog.setView(warningPrompt);
                        AlertDialog alertDialog = warningPromptDialog.create();

                        TextView warningPromptTitle = warningPrompt.findViewById(R.id.warning_prompt_title);
                        TextView warningPromptText = warningPrompt.findViewById(R.id.warning_prompt_text);
                        Button warningPromptCancel = warningPrompt.findViewById(R.id.warning_prompt_cancel);
                        Button warningPromptContinue = warningPrompt.findViewById(R.id.warning_prompt_continue);
                        LinearLayout warningPromptRootLayout = warningPrompt.findViewById(R.id.warning_prompt_root_layout);

                        //set background drawable
                        warningPromptRootLayout.setBackgroundResource(R.drawable.prompt_background_backup_restore);

                        // set icon
                        warningPromptTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_restore, 0, 0, 0);

                        // set title
                        warningPromptTitle.setText("Restore all data ?");
                        warningPromptTitle.setTextColor(Color.parseColor("#0499E1"));

                        // set text
                        warningPromptText.setText("All restored data will be added to your current offline data.");

                        // set continue button
                        warningPromptContinue.setBackgroundResource(R.drawable.backup_restore_button_border);
                        warningPromptContinue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_continue_blue, 0);

                        warningPromptContinue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // restore returns as soon as its first Firestore read is started;
                                // closing the dialog here does not wait for the data.
                                restore();
                                alertDialog.cancel();
                            }
                        });

                        // set cancel
                        warningPromptCancel.setBackgroundResource(R.drawable.backup_restore_button_border);
                        warningPromptCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_blue, 0, 0, 0);

                        warningPromptCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.cancel();
                            }
                        });

                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        alertDialog.show();
                    }});
                } else {
                    Snackbar.make(findViewById(R.id.fbr_google_sign_in), "Can't connect to Network!", Snackbar.LENGTH_SHORT).show();
                }
            });

            // Same gate and dialog shape as backup, calling deleteBackup on confirm.
            deleteBackup.setOnClickListener(view -> {

                if (isNetworkConnected()) {
                    checkInternetAvailable(5000, available -> { if (!available) {
                        Snackbar.make(findViewById(R.id.fbr_google_sign_in), "Internet not available!", Snackbar.LENGTH_SHORT).show();
                    } else {

                        View warningPrompt = LayoutInflater.from(FirebaseBackupRestore.this).inflate(R.layout.warning_prompt, null);
                        AlertDialog.Builder warningPromptDialog = new AlertDialog.Builder(FirebaseBackupRestore.this);
                        warningPromptDialog.setView(warningPrompt);
                        AlertDialog alertDialog = warningPromptDialog.create();

                        TextView warningPromptTitle = warningPrompt.findViewById(R.id.warning_prompt_title);
                        TextView warningPromptText = warningPrompt.findViewById(R.id.warning_prompt_text);
                        Button warningPromptCancel = warningPrompt.findViewById(R.id.warning_prompt_cancel);
                        Button warningPromptContinue = warningPrompt.findViewById(R.id.warning_prompt_continue);
                        LinearLayout warningPromptRootLayout = warningPrompt.findViewById(R.id.warning_prompt_root_layout);

                        // set title
                        warningPromptTitle.setText("Delete Last Backup ?");

                        // set text
                        warningPromptTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_backup, 0, 0, 0);
                        warningPromptTitle.setTextColor(Color.parseColor("#0499E1"));
                        warningPromptText.setText("All Last Backup will be deleted permanently.");

                        //set background drawable
                        warningPromptRootLayout.setBackgroundResource(R.drawable.prompt_background_backup_restore);

                        // set continue button
                        warningPromptContinue.setBackgroundResource(R.drawable.backup_restore_button_border);
                        warningPromptContinue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_continue_blue, 0);

                        warningPromptContinue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // deleteBackup relies on user being non-null; the button is only
                                // made visible by refresh when a user is signed in.
                                deleteBackup();
                                alertDialog.cancel();
                            }
                        });

                        // set cancel
                        warningPromptCancel.setBackgroundResource(R.drawable.backup_restore_button_border);
                        warningPromptCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_blue, 0, 0, 0);

                        warningPromptCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.cancel();
                            }
                        });

                        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        alertDialog.show();
                    }});
                } else {
                    Snackbar.make(findViewById(R.id.fbr_google_sign_in), "Can't connect to Network!", Snackbar.LENGTH_SHORT).show();
                }
            });

            // The current user is reread on each tap because a sign-in or sign-out may have
            // happened since init. A signed-in user with signoutAccess true gets the sign-out
            // dialog; every other case starts Google sign-in.
            signIn.setOnClickListener(view -> {

                if (isNetworkConnected()) {
                    checkInternetAvailable(5000, available -> { if (!available) {
                        Toast.makeText(FirebaseBackupRestore.this, "Internet not available!", Toast.LENGTH_SHORT).show();
                    } else {
                        // on button click
                        user = mAuth.getCurrentUser();
                        if (user != null && signoutAccess) {

                            View warningPrompt = LayoutInflater.from(FirebaseBackupRestore.this).inflate(R.layout.warning_prompt, null);
                            AlertDialog.Builder warningPromptDialog = new AlertDialog.Builder(FirebaseBackupRestore.this);
                            warningPromptDialog.setView(warningPrompt);
                            AlertDialog alertDialog = warningPromptDialog.create();

                            TextView warningPromptTitle = warningPrompt.findViewById(R.id.warning_prompt_title);
                            TextView warningPromptText = warningPrompt.findViewById(R.id.warning_prompt_text);
                            Button warningPromptCancel = warningPrompt.findViewById(R.id.warning_prompt_cancel);
                            Button warningPromptContinue = warningPrompt.findViewById(R.id.warning_prompt_continue);

                            // set icon
                            warningPromptTitle.setText("Sign Out ?");
                            warningPromptTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_login_logout, 0, 0, 0);
                            warningPromptText.setText("Please stay signed in to keep using our services.");

                            // set continue button
                            warningPromptContinue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The connection is checked again because the dialog may have
                                    // stayed open while the network dropped.
                                    if (isNetworkConnected()) {
                                        checkInternetAvailable(5000, available -> { if (!available) {
                                            Toast.makeText(FirebaseBackupRestore.this, "Internet not available!", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Order matters: the purchase status is reset first,
                                            // then Firebase and Google sign out. The buttons and
                                            // the cached "last backup" are cleared only once
                                            // Google sign-out completes, so the next account does
                                            // not inherit the previous timestamp.
                                            progressBar.setVisibility(View.VISIBLE);
                                            BackupRestorePurchase.changePurchaseStatus("not set");
                                            mAuth.signOut();

                                            // Google sign out
                                            mGoogleSignInClient.signOut().addOnCompleteListener(task -> {
                                                signIn.setText(R.string.sign_in_with_google);
                                                backup.setVisibility(View.GONE);
                                                restore.setVisibility(View.GONE);
                                                lastBackupLayout.setVisibility(View.GONE);

                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("last backup", "not set");
                                                editor.apply();

                                                progressBar.setVisibility(View.GONE);
                                                // False here means a later tap that still finds a
                                                // cached user skips the sign-out dialog and goes to
                                                // loginGoogle.
                                                signoutAccess = false;

                                            }).addOnFailureListener(e-> {
                                                progressBar.setVisibility(View.GONE);
                                                Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                                            });
                                        }});
                                    } else {
                                        Toast.makeText(FirebaseBackupRestore.this, "Can't connect to Network!", Toast.LENGTH_SHORT).show();
                                    }
                                    // Runs straight after the inner check is started, so the
                                    // dialog closes before the sign-out result arrives.
                                    alertDialog.cancel();
                                }
                            });

                            // set cancel
                            warningPromptCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.cancel();
                                }
                            });

                            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            alertDialog.show();

                            //   sign out section
                        } else {

                            // google sign in
                            loginGoogle();
                        }
                    }});
                } else {
                    Toast.makeText(FirebaseBackupRestore.this, "Can't connect to Network!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Rebinds every view and refreshes the Firebase handles; callers invoke it again after a
     * successful sign-in or purchase write so that user holds the newly signed-in account. It also
     * resets currentDate.
     */
    public void init() {
        // for firebase initialization
        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();

        db = FirebaseFirestore.getInstance();

        lastBackup = findViewById(R.id.fbr_last_backup);

        signIn = findViewById(R.id.fbr_google_sign_in);
        progressBar = findViewById(R.id.fbr_progress_bar);

        backup = findViewById(R.id.fbr_backup);
        restore = findViewById(R.id.fbr_restore);
        deleteBackup = findViewById(R.id.fbr_delete_backup);
        backupRestoreWarning = findViewById(R.id.backup_restore_warning);

        currentDate = Calendar.getInstance();

        lastBackupLayout = findViewById(R.id.fbr_last_backup_section);

    }

    /**
     * Does nothing for a null user, so hiding the buttons after sign-out is left to the sign-out
     * handler. A cached timestamp is shown directly; the "not set" sentinel triggers getMetaData,
     * which calls back here only after storing a real value, so the two cannot loop.
     */
    private void refresh() {

        if (user != null) {
            signIn.setText(" Sign out as " + user.getEmail());
            backup.setVisibility(View.VISIBLE);
            restore.setVisibility(View.VISIBLE);
            prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String lastBackupData = prefs.getString("last backup", "not set");

            if (!lastBackupData.equals("not set")) {
                lastBackupLayout.setVisibility(View.VISIBLE);
                lastBackup.setText(lastBackupData);
            } else {
                getMetaData();
            }
        }
    }

    /**
     * Scans every document in the user's collection for the purchase entry named for this email
     * and sets returnStatus true when its status is "backup_restore_purchased". The get call is
     * asynchronous, so the value returned is the field as it stood before this query's listener
     * runs.
     */
    public Boolean verifyUser(){

        progressBar.setVisibility(View.VISIBLE);
        db.collection(user.getEmail())
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Each document's "attendance backup" array is walked entry by entry;
                        // progressBar is hidden on every branch, including after the loop.
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            List<?> metaData = (List<?>) document.getData().get("attendance backup");

                            if (metaData.size() > 0) {
                                // restore code using metadata
                                for (int i = 0; i < metaData.size(); i++) {
                                    Map<?, ?> metaData_map = (Map<?, ?>) metaData.get(i);
                                    if (metaData_map.get("subName").toString().equals("self attendance purchase data for user" + " " + user.getEmail())) {
                                       if(metaData_map.get("purchaseStatus").toString().equals("backup_restore_purchased")){
                                            if(metaData_map.get("purchaseStatus").toString().equals("backup_restore_purchased")){
                                               returnStatus = true;
                                            }else{
                                               returnStatus = false;
                                            }
                                       }
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }

                    progressBar.setVisibility(View.GONE);
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }
                });
        return returnStatus;
    }

    /**
     * Deletion uses the subject-names list document: each listed subject document is deleted, then
     * the metadata document and the list itself, while the purchase document is left in place. The
     * deletes are fired without waiting for them, and the local timestamp and UI are reset
     * straight away. An absent list document hands over to legacyDeleteBackup.
     */
    private void deleteBackup() {

        progressBar.setVisibility(View.VISIBLE);
        db.collection(Objects.requireNonNull(user.getEmail()))
                .document("self attendance subject names list data for self attendance app id_1472024")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if(task.getResult().exists()){
                            // Unchecked cast; the list is whatever backup stored under
                            // "subjectNames".
                            List<String> subjectNameList = (List<String>) task.getResult().get("subjectNames");
                            for (int i = 0; i < subjectNameList.size(); i++) {
                                String subjectName = subjectNameList.get(i);
                                db.collection(Objects.requireNonNull(user.getEmail())).document(subjectName).delete();
                            }

                            db.collection(Objects.requireNonNull(user.getEmail())).document("self attendance metadata for user" + " " + user.getEmail())
                                    .delete();

                            db.collection(Objects.requireNonNull(user.getEmail())).document("self attendance subject names list data for self attendance app id_1472024")
                                    .delete();

                            // Resetting the sentinel makes refresh treat the account as having no
                            // backup, which also hides the timestamp on the next refresh.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("last backup", "not set");
                            editor.apply();

                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(FirebaseBackupRestore.this, "Last Backup Deleted Successfully!", Toast.LENGTH_SHORT).show();
                            lastBackupLayout.setVisibility(View.GONE);

                        }else {
                            // delete using old method
                            legacyDeleteBackup();
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Deletes each document whose "attendance backup" array holds any entry not named as the
     * purchase entry, and keeps the rest. For example, a purchase document with its single
     * purchase entry survives, while a subject document or the metadata document is deleted at its
     * first entry; the break avoids deleting the same document twice.
     */
    private void legacyDeleteBackup(){

        /* delete backup using old method */

        db.collection(Objects.requireNonNull(user.getEmail()))
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            List<?> metaData = (List<?>) document.getData().get("attendance backup");

                            for (int i = 0; i < metaData.size(); i++) {
                                Map<?, ?> metaData_map = (Map<?, ?>) metaData.get(i);
                                if (!metaData_map.get("subName").toString().equals("self attendance purchase data for user" + " " + user.getEmail())) {
                                    document.getReference().delete();
                                    break;
                                }
                            }
                        }
                        // Runs only when the collection read succeeded; a failed read reaches the
                        // failure listener instead and leaves the cached timestamp untouched.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("last backup", "not set");
                        editor.apply();

                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(FirebaseBackupRestore.this, "Last Backup Deleted Successfully!", Toast.LENGTH_SHORT).show();
                        lastBackupLayout.setVisibility(View.GONE);

                    }
                })
                .addOnFailureListener(e -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Builds the timestamp text: day of month without padding, three-letter month, four-digit
     * year, then 12-hour time with an AM/PM marker, so 14:07 appears as "02:07 PM". Locale.ENGLISH
     * keeps month names and markers the same on every device language.
     */
    public String dateMonthYear(Calendar currentDate) {
        SimpleDateFormat format = new SimpleDateFormat("MMM", Locale.ENGLISH);
        return currentDate.get(Calendar.DAY_OF_MONTH) + " " + format.format(currentDate.getTime()) + " " +
                currentDate.get(Calendar.YEAR) + " " + new SimpleDateFormat("hh:mm aa", Locale.ENGLISH).format(currentDate.getTime());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home because onCreate enabled display of
        // the home-as-up button; it simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress bar before launching the Google account picker; it stays visible until
     * onActivityResult or one of the Firebase listeners hides it. The client is rebuilt with the
     * same options as in onCreate.
     */
    private void loginGoogle() {
        progressBar.setVisibility(View.VISIBLE);
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Request code used to recognise the Google sign-in result in onActivityResult; any other code
     * is ignored there.
     */
    private static final int RC_SIGN_IN = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {

            // getResult throws ApiException when the user backs out of the picker or sign-in
            // fails, which is the only path that hides the progress bar here.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (ApiException e) {
                // Google sign in failed
                progressBar.setVisibility(View.GONE);
                Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential; the listener is tied to this
     * activity's lifecycle. A fresh purchase with status "backup_restore_purchased_5" is written
     * out; otherwise the shared purchase collection is checked for this email, and an absent
     * document falls back to checkUserCollection.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(FirebaseBackupRestore.this, task -> {

                    if (task.isSuccessful()) {

                        // sign in success, update UI with signed in user information
                        user = mAuth.getCurrentUser();

                        if(user!=null){

                            // BackupRestorePurchase.purchaseStatus must be non-null here, since
                            // equals is called on it whenever newPurchased is true.
                            if(BackupRestorePurchase.newPurchased && BackupRestorePurchase.purchaseStatus.equals("backup_restore_purchased_5")) {
                                Map<String, Object> purchase = new HashMap<>();
                                purchase.put("subName", "self attendance purchase data for user" + " " + user.getEmail().toString());
                                purchase.put("purchaseStatus", "backup_restore_purchased_5");
                                purchase.put("purchaseToken", BackupRestorePurchase.purchaseToken);
                                purchase.put("purchaseTime",BackupRestorePurchase.purchaseTime);
                                purchase.put("purchaseOrderID",BackupRestorePurchase.purchaseOrderID);

                                // The two purchase writes below run independently and can finish
                                // in either order: success of the shared-collection write lowers
                                // "data_not_saved", while failure of the user-collection write
                                // raises it, so a later onCreate retries.
                                db.collection("self attendance purchase data for all users").document(user.getEmail())
                                        .set(purchase)
                                        .addOnSuccessListener(unused -> {
                                            SharedPreferences.Editor data_not_save_editor1 = dataSaveConf.edit();
                                            data_not_save_editor1.putBoolean("data_not_saved", false);
                                            data_not_save_editor1.apply();

                                        }).addOnFailureListener(e-> {
                                            progressBar.setVisibility(View.GONE);
                                            Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                                        });

                                Map<String, Object> purchase1 = new HashMap<>();
                                List<MetaData> metaData = new ArrayList<>();
                                MetaData metaDataSub = new MetaData();

                                metaDataSub.setSubName("self attendance purchase data for user" + " " + user.getEmail().toString());
                                metaDataSub.setPurchaseStatus("backup_restore_purchased_5");
                                metaDataSub.setPurchaseToken(BackupRestorePurchase.purchaseToken);
                                metaDataSub.setPurchaseTime(BackupRestorePurchase.purchaseTime);
                                metaDataSub.setPurchaseOrderID(BackupRestorePurchase.purchaseOrderID);


                                metaData.add(metaDataSub);
                                purchase1.put("attendance backup", metaData);

                                // Only this second write's success marks the purchase in
                                // MainActivity, clears newPurchased and rebinds the screen.
                                db.collection(user.getEmail()).document("self attendance purchase data for user" + " " + user.getEmail())
                                        .set(purchase1)
                                        .addOnSuccessListener(unused -> {
                                            MainActivity.setBackupRestorePurchased(true);
                                            BackupRestorePurchase.setNewPurchasedToFalse();
                                            init();
                                            refresh();
                                            progressBar.setVisibility(View.GONE);

                                        }).addOnFailureListener(e-> {
                                            SharedPreferences.Editor data_not_save_editor1 = dataSaveConf.edit();
                                            data_not_save_editor1.putBoolean("data_not_saved", true);
                                            data_not_save_editor1.apply();

                                            progressBar.setVisibility(View.GONE);
                                            Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                                        });

                                // Hidden as soon as the writes are started, before either of them
                                // has reported back.
                                backupRestoreWarning.setVisibility(View.GONE);
                            }else{
                                //check if user email is supported for once login or multiple login
                                db.collection("self attendance purchase data for all users").document(user.getEmail())
                                        .get()
                                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                                if (task.isSuccessful()) {
                                                    DocumentSnapshot document = task.getResult();
                                                    if (document.exists()) {

                                                        // Guards against a document without a string
                                                        // "purchaseStatus"; such a document matches neither
                                                        // status below and nothing further happens.
                                                        if(document.getString("purchaseStatus")!=null){
                                                            // its once or multiple login email because document exists

                                                            //for once login check
                                                            if (task.getResult().getString("purchaseStatus").equals("backup_restore_purchased")) {
                                                                SharedPreferences.Editor data_not_save_editor1 = dataSaveConf.edit();
                                                                data_not_save_editor1.putBoolean("data_not_saved", false);
                                                                data_not_save_editor1.apply();
                                                                // Either recognised status is copied into
                                                                // BackupRestorePurchase, flag is raised, the screen
                                                                // is rebound, and signoutAccess is restored so the
                                                                // next tap offers sign-out.
                                                                BackupRestorePurchase.changePurchaseStatus("backup_restore_purchased");
                                                                flag=true;
                                                                init();
                                                                refresh();
                                                                progressBar.setVisibility(View.GONE);
                                                                backupRestoreWarning.setVisibility(View.GONE);
                                                                signoutAccess=true;
                                                            }

                                                            // for multiple time login check
                                                            else if (task.getResult().getString("purchaseStatus").equals("backup_restore_purchased_5")) {
                                                                SharedPreferences.Editor data_not_save_editor1 = dataSaveConf.edit();
                                                                data_not_save_editor1.putBoolean("data_not_saved", false);
                                                                data_not_save_editor1.apply();
                                                                BackupRestorePurchase.changePurchaseStatus("backup_restore_purchased_5");
                                                                flag=true;
                                                                init();
                                                                refresh();
                                                                progressBar.setVisibility(View.GONE);
                                                                backupRestoreWarning.setVisibility(View.GONE);
                                                                signoutAccess=true;
                                                            }

                                                        }
                                                    }else{
                                                        // no purchase document, check the user's own collection
                                                        checkUserCollection();
                                                      }
                                                }
                                            }
                                        });
                            }
                        }
                    }
                })
                .addOnFailureListener(e-> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Fallback when the shared collection has no document for this email: every document's
     * "attendance backup" array is scanned for the entry named as this email's purchase. A status
     * of "backup_restore_purchased" or "backup_restore_purchased_5" accepts the account, and both
     * store "backup_restore_purchased"; any other status signs out and shows the warning. If no
     * document matches, flag stays false and the account is signed out after the scan.
     */
    public void checkUserCollection() {

        db.collection(user.getEmail())
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                // Cast without a type check; entries are expected to be maps with
                                // at least "subName" and "purchaseStatus".
                                List<?> metaData = (List<?>) document.getData().get("attendance backup");

                                // the subject names list document holds no "attendance backup"
                                if (metaData != null && metaData.size() > 0) {
                                    // for once or multiple login user
                                    for (int i = 0; i < metaData.size(); i++) {
                                        Map<?, ?> metaData_map = (Map<?, ?>) metaData.get(i);
                                        if (metaData_map.get("subName").toString().equals("self attendance purchase data for user" + " " + user.getEmail())) {

                                            //for once login check
                                            if (metaData_map.get("purchaseStatus").toString().equals("backup_restore_purchased")) {
                                                BackupRestorePurchase.changePurchaseStatus("backup_restore_purchased");
                                                flag=true;
                                                init();
                                                refresh();
                                                progressBar.setVisibility(View.GONE);
                                                backupRestoreWarning.setVisibility(View.GONE);
                                                // break leaves only the inner loop; the remaining
                                                // documents are still scanned.
                                                break;
                                            }

                                            // for multiple time login check
                                            else if (metaData_map.get("purchaseStatus").toString().equals("backup_restore_purchased_5")) {
                                                BackupRestorePurchase.changePurchaseStatus("backup_restore_purchased");
                                                flag=true;
                                                init();
                                                refresh();
                                                progressBar.setVisibility(View.GONE);
                                                backupRestoreWarning.setVisibility(View.GONE);
                                                break;
                                            }else{
                                                //for registered user not supported
                                                mAuth.signOut();
                                                mGoogleSignInClient.signOut();
                                                // user still refers to the signed-out account here,
                                                // so its email can be shown in the warning.
                                                backupRestoreWarning.setText(user.getEmail()+ " does not have access to backup/restore feature. Please try another Email Address.");
                                                backupRestoreWarning.setVisibility(View.VISIBLE);
                                                progressBar.setVisibility(View.GONE);
                                                signoutAccess=true;

                                            }
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                            // Checked once every document has been scanned; for example, a
                            // collection holding only subject documents never raises flag, so the
                            // account is signed out with the warning.
                            if(flag==false){
                                // for unregistered user not supported
                                mAuth.signOut();
                                mGoogleSignInClient.signOut();
                                backupRestoreWarning.setText(user.getEmail()+ " does not have access to backup/restore feature. Please try another Email Address.");
                                backupRestoreWarning.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                signoutAccess=true;
                            }
                        } else {
                            // Reached when the query task completed without success; the account
                            // stays signed in on this path.
                            Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong! suspected", Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.GONE);
                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        // A failed read signs the account out, so a user whose purchase could not
                        // be checked does not stay signed in.
                        if(user!=null){
                            mAuth.signOut();
                            mGoogleSignInClient.signOut();
                        }
                        Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong! suspected", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                    }
                });

    }

    /**
     * Rereads the preference on every call instead of trusting the cached field; a missing key
     * counts as false.
     */
    public Boolean isDataNotSaved(){
        dataNotSaved = dataSaveConf.getBoolean("data_not_saved",false);
        return dataNotSaved;
    }

    /**
     * Uploads one subject's rows, replacing that subject's document. A subject with no rows still
     * gets one placeholder row with every field "not set", so its document exists and restore
     * recreates the subject. The progress bar is hidden right after the write is started, not when
     * it finishes.
     */
    public void normalBackup(String subName){

        progressBar.setVisibility(View.VISIBLE);
        List<Object> backupData = new ArrayList<>();

        Map<String, Object> backupData_map = new HashMap<>();

            // MainActivity.subjectDBHandler is a static handle that must already be initialised
            // before this screen backs anything up.
            ArrayList<Attendance> attendanceArrayList = MainActivity.subjectDBHandler.getAllAttendanceForExport(subName);

            if (attendanceArrayList.size() > 0) {
                for (int j = 0; j < attendanceArrayList.size(); j++) {

                    FirestoreSubjectData firestoreSubjectData = new FirestoreSubjectData();
                    firestoreSubjectData.setSubName(subName);
                    firestoreSubjectData.setMonthYear(attendanceArrayList.get(j).getMonthYear());
                    firestoreSubjectData.setDay(attendanceArrayList.get(j).getDay());
                    firestoreSubjectData.setStatus(attendanceArrayList.get(j).getStatus());
                    firestoreSubjectData.setNote(attendanceArrayList.get(j).getNote());
                    firestoreSubjectData.setOt(attendanceArrayList.get(j).getOt());
                    backupData.add(firestoreSubjectData);
                }
            } else {
                FirestoreSubjectData firestoreSubjectData = new FirestoreSubjectData();
                firestoreSubjectData.setSubName(subName);
                firestoreSubjectData.setMonthYear("not set");
                firestoreSubjectData.setDay("not set");
                firestoreSubjectData.setStatus("not set");
                firestoreSubjectData.setNote("not set");
                firestoreSubjectData.setOt("not set");
                backupData.add(firestoreSubjectData);
            }

            backupData_map.put("attendance backup", backupData);

            db.collection(Objects.requireNonNull(user.getEmail())).document(subName)
                    .set(backupData_map)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(@NonNull Void unused) {
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                        }
                    });


        progressBar.setVisibility(View.GONE);
    }

    /**
     * Two separate lists from the same query: subjectNameList drives the uploads, while
     * updateSubjectNamesList is merged with remote names so subjects backed up earlier but since
     * removed locally stay listed. For example, local A and B with remote list B and C writes A,
     * B, C. Subject uploads are collected and addMetaData runs only when all of them succeed; the
     * list update is not part of that wait.
     */
    public void backup() {

        // for backup start indication
        progressBar.setVisibility(View.VISIBLE);

        List<String> subjectNameList = MainActivity.subjectDBHandler.getAllSubjectNames();
        List<String> updateSubjectNamesList= MainActivity.subjectDBHandler.getAllSubjectNames();

        if (subjectNameList.size() > 0) {

            /* start new section */
            try{
                db.collection(Objects.requireNonNull(user.getEmail()))
                        .document("self attendance subject names list data for self attendance app id_1472024")
                        .get()
                        .addOnCompleteListener(task -> {
                            // A failed read of the list document leaves the remote list untouched
                            // while the subject uploads below still run.
                            if (task.isSuccessful()) {
                                if(task.getResult().exists()){
                                    for(String localSubNames : (List<String>)task.getResult().get("subjectNames")){
                                        if(!updateSubjectNamesList.contains(localSubNames)){
                                            updateSubjectNamesList.add(localSubNames);
                                        }
                                    }


                                    Map<String, Object> mapNew = new HashMap<>();
                                    mapNew.put("subjectNames", updateSubjectNamesList);
                                    try{
                                        db.collection(Objects.requireNonNull(user.getEmail()))
                                                .document("self attendance subject names list data for self attendance app id_1472024")
                                                .set(mapNew)
                                                .addOnSuccessListener(unused -> {

                                                }).addOnFailureListener(e-> {
                                                    progressBar.setVisibility(View.GONE);
                                                  Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                                                });
                                    }catch (Exception e){
                                        Log.d("backup error","backup: "+e);
                                    }
                                }else{

                                    // With no list document, the names are rebuilt from the whole
                                    // collection, skipping the purchase and metadata entries, so
                                    // the first backup after the list format existed keeps earlier
                                    // subjects visible to restore.
                                    db.collection(Objects.requireNonNull(user.getEmail()))
                                            .get()
                                            .addOnCompleteListener(task1 -> {
                                                if (task1.isSuccessful()) {

                                                    for (QueryDocumentSnapshot document : task1.getResult()) {
                                                        List<?> metaData = (List<?>) document.getData().get("attendance backup");

                                                        // backup writes every row of a subject document with
                                                        // the same subName, so reading the first entry is
                                                        // enough to name the document.
                                                        for (int j = 0; j < metaData.size(); j++) {
                                                            Map<?, ?> metaData_map = (Map<?, ?>) metaData.get(j);
                                                            if (!metaData_map.get("subName").toString().equals("self attendance purchase data for user" + " " + user.getEmail())
                                                                    && !metaData_map.get("subName").toString().equals("self attendance metadata for user" + " " + user.getEmail())) {

                                                                if(!updateSubjectNamesList.contains(metaData_map.get("subName").toString())){
                                                                    updateSubjectNamesList.add(metaData_map.get("subName").toString());
                                                                }
                                                            }
                                                            // only the first entry of each document is checked
                                                            break;
                                                        }
                                                    }

                                                    Map<String, Object> mapNew = new HashMap<>();
                                                    mapNew.put("subjectNames", updateSubjectNamesList);
                                                    try{
                                                        db.collection(Objects.requireNonNull(user.getEmail()))
                                                                .document("self attendance subject names list data for self attendance app id_1472024")
                                                                .set(mapNew)
                                                                .addOnSuccessListener(unused -> {

                                                                }).addOnFailureListener(e-> {
                                                                    progressBar.setVisibility(View.GONE);
                                                                  Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                                                                });
                                                    }catch (Exception e){
                                                        Log.d("backup error","backup: "+e);
                                                    }
                                                }
                                            })
                                            .addOnFailureListener(e-> {
                                                progressBar.setVisibility(View.GONE);
                                              Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                                            });
                                }
                            }
                        });
            }catch (Exception e){
                Log.d("Exception","exception: "+e);
            }
            /* end new section */
            List<Task<Void>> subjectWrites = new ArrayList<>();
            // set replaces each subject document entirely, so rows removed locally disappear from
            // the backup of that subject.
            for (int j = 0; j < subjectNameList.size(); j++) {

                List<Object> backupData = new ArrayList<>();
                Map<String, Object> backupData_map = new HashMap<>();

                ArrayList<Attendance> attendanceArrayList = MainActivity.subjectDBHandler.getAllAttendanceForExport(subjectNameList.get(j));


                if (attendanceArrayList.size() > 0) {
                    for (int k = 0; k < attendanceArrayList.size(); k++) {

                        FirestoreSubjectData firestoreSubjectData = new FirestoreSubjectData();
                        firestoreSubjectData.setSubName(subjectNameList.get(j));
                        firestoreSubjectData.setMonthYear(attendanceArrayList.get(k).getMonthYear());
                        firestoreSubjectData.setDay(attendanceArrayList.get(k).getDay());
                        firestoreSubjectData.setStatus(attendanceArrayList.get(k).getStatus());
                        firestoreSubjectData.setNote(attendanceArrayList.get(k).getNote());
                        firestoreSubjectData.setOt(attendanceArrayList.get(k).getOt());
                        backupData.add(firestoreSubjectData);

                    }
                } else {
                    FirestoreSubjectData firestoreSubjectData = new FirestoreSubjectData();
                    firestoreSubjectData.setSubName(subjectNameList.get(j));
                    firestoreSubjectData.setMonthYear("not set");
                    firestoreSubjectData.setDay("not set");
                    firestoreSubjectData.setStatus("not set");
                    firestoreSubjectData.setNote("not set");
                    firestoreSubjectData.setOt("not set");
                    backupData.add(firestoreSubjectData);
                }

                backupData_map.put("attendance backup", backupData);

                subjectWrites.add(db.collection(Objects.requireNonNull(user.getEmail())).document(subjectNameList.get(j))
                        .set(backupData_map)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(@NonNull Void unused) {
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                            }
                        }));
            }
            // Tasks.whenAll fails if any subject write fails, so the metadata document and the
            // local timestamp are updated only after every upload has succeeded.
            Tasks.whenAll(subjectWrites).addOnSuccessListener(unused -> addMetaData());
        } else {
            // for backup ending indication
            progressBar.setVisibility(View.GONE);
            // No subjects locally means nothing is written and the existing backup, including its
            // timestamp, is left as it was.
            Toast.makeText(this, "Error : Attendance not found for Backup!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Merges one subject's local rows with its remote rows: local rows go first, then remote rows
     * whose "day monthYear" key is not already present locally. For example, local rows for days 3
     * and 4 of a month and remote rows for days 4 and 5 give local 3, local 4, then remote 5.
     * Nothing is written when the subject has no local rows.
     */
    private void duplicateBackup(String subName) {

        db.collection(Objects.requireNonNull(user.getEmail()))
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {

                        progressBar.setVisibility(View.VISIBLE);
                        List<Object> backupData = new ArrayList<>();

                        Map<String, Object> backupData_map = new HashMap<>();
                        List<?> subjectData = new ArrayList<>();
                        List<String> dayMonthYearList = new ArrayList<>();

                        ArrayList<Attendance> attendanceArrayList = MainActivity.subjectDBHandler.getAllAttendanceForExport(subName);


                        if (attendanceArrayList.size() > 0) {
                            for (int j = 0; j < attendanceArrayList.size(); j++) {
                                // The key joins day and monthYear with a space; remote rows are
                                // tested against it with the same format at the containment check.
                                dayMonthYearList.add(attendanceArrayList.get(j).getDay() + " " + attendanceArrayList.get(j).getMonthYear());

                                FirestoreSubjectData firestoreSubjectData = new FirestoreSubjectData();
                                firestoreSubjectData.setSubName(subName);
                                firestoreSubjectData.setMonthYear(attendanceArrayList.get(j).getMonthYear());
                                firestoreSubjectData.setDay(attendanceArrayList.get(j).getDay());
                                firestoreSubjectData.setStatus(attendanceArrayList.get(j).getStatus());
                                firestoreSubjectData.setNote(attendanceArrayList.get(j).getNote());
                                firestoreSubjectData.setOt(attendanceArrayList.get(j).getOt());
                                backupData.add(firestoreSubjectData);
                            }

                            // Every document in the collection is scanned, and entries are picked
                            // by subName rather than by document name.
                            for (QueryDocumentSnapshot document : task.getResult()) {

                                List<?> metaData = (List<?>) document.getData().get("attendance backup");
                                for (int i = 0; i < metaData.size(); i++) {
                                    Map<?, ?> metaData_map = (Map<?, ?>) metaData.get(i);
                                    if (metaData_map.get("subName").toString().equals(subName)) {

                                        FirestoreSubjectData firestoreSubjectData = new FirestoreSubjectData();
                                        firestoreSubjectData.setSubName(metaData_map.get("subName").toString());
                                        firestoreSubjectData.setMonthYear(metaData_map.get("monthYear").toString());
                                        firestoreSubjectData.setDay(metaData_map.get("day").toString());
                                        firestoreSubjectData.setStatus(metaData_map.get("status").toString());
                                        firestoreSubjectData.setNote(metaData_map.get("note").toString());
                                        firestoreSubjectData.setOt(metaData_map.get("ot").toString());

                                        if (dayMonthYearList.contains(metaData_map.get("day").toString()+" "+metaData_map.get("monthYear").toString())){

                                        }else{
                                            backupData.add(firestoreSubjectData);
                                        }
                                    }
                                }
                            }
                            backupData_map.put("attendance backup", backupData);

                            db.collection(user.getEmail()).document(subName)
                                    .set(backupData_map)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(@NonNull Void unused) {

                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            progressBar.setVisibility(View.GONE);
                                            Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                        // Hidden as soon as the write is started, before Firestore confirms it.
                        progressBar.setVisibility(View.GONE);
                    }
                }).addOnFailureListener(e-> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Records the finish time of a backup in the metadata document as a single-entry list, then
     * copies the same text into prefs. Because prefs then no longer holds "not set", the following
     * refresh shows the timestamp directly without reading it back.
     */
    public void addMetaData() {

        progressBar.setVisibility(View.VISIBLE);
        // A fresh Calendar is taken so the timestamp marks when the uploads completed.
        currentDate = Calendar.getInstance();
        Map<String, Object> metaDataMap = new HashMap<>();

        List<MetaData> metaData = new ArrayList<>();
        MetaData metaDataSub = new MetaData();

        metaDataSub.setSubName("self attendance metadata for user" + " " + user.getEmail().toString());
        metaDataSub.setLastBackup("Last Backup : " + dateMonthYear(currentDate));
        metaData.add(metaDataSub);

        metaDataMap.put("attendance backup", metaData);

        // backup user current selected backup account

        db.collection(user.getEmail()).document("self attendance metadata for user" + " " + user.getEmail())
                .set(metaDataMap)
                .addOnSuccessListener(unused -> {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("last backup", "Last Backup : " + dateMonthYear(currentDate));
                    editor.apply();

                    init();
                    refresh();

                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(FirebaseBackupRestore.this, "Backup Completed Successfully!", Toast.LENGTH_SHORT).show();

                }).addOnFailureListener(e-> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Reads the metadata document and, for the entry named for this email, caches its "lastBackup"
     * text and calls refresh to show it. When the document is missing, prefs keeps "not set" and
     * the timestamp stays hidden.
     */
    public void getMetaData(){

        progressBar.setVisibility(View.VISIBLE);
        db.collection(user.getEmail()).document("self attendance metadata for user" + " " + user.getEmail())
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (task.getResult().exists()) {
                            List<?> metaData = (List<?>) task.getResult().get("attendance backup");
                            for (int i = 0; i < metaData.size(); i++) {
                                Map<?, ?> metaData_map = (Map<?, ?>) metaData.get(i);
                                if (metaData_map.get("subName").toString().equals("self attendance metadata for user" + " " + user.getEmail())) {

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("last backup", metaData_map.get("lastBackup").toString());
                                    editor.apply();

                                    refresh();
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }

                    progressBar.setVisibility(View.GONE);
                })
                .addOnFailureListener(e-> progressBar.setVisibility(View.GONE));

    }

    /**
     * Reads the subject-names list, fetches each listed subject document in parallel, and adds a
     * subject plus one attendance row locally for every entry that is not a purchase or metadata
     * entry. When every fetch has succeeded the progress bar is hidden and a result toast is
     * shown; a missing list hands over to legacyRestore. This path afterwards also copies the
     * backup's timestamp into prefs.
     */
    public void restore() {

        try{
            progressBar.setVisibility(View.VISIBLE);
            // its code for restore data with new logic
            db.collection(Objects.requireNonNull(user.getEmail()))
                    .document("self attendance subject names list data for self attendance app id_1472024")
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Read before the existence check; for a missing document the value is
                            // unused because legacyRestore takes over.
                            List<String> subjectNameList = (List<String>) task.getResult().get("subjectNames");

                            if(task.getResult().exists()){
                                int restoredSubjectNumber=0;
                                List<Task<DocumentSnapshot>> subjectFetches = new ArrayList<>();

                                for (int i = 0; i < subjectNameList.size(); i++) {

                                    String subjectName = subjectNameList.get(i);
                                    subjectFetches.add(db.collection(Objects.requireNonNull(user.getEmail())).document(subjectName)
                                            .get()
                                            .addOnCompleteListener(task1 -> {
                                                if (task1.isSuccessful()) {
                                                    List<?> metaData = (List<?>) task1.getResult().get("attendance backup");

                                                    for (int j = 0; j < metaData.size(); j++) {

                                                        Map<?, ?> metaData_map = (Map<?, ?>) metaData.get(j);
                                                        if (!metaData_map.get("subName").toString().equals("self attendance purchase data for user" + " " + user.getEmail())
                                                                && !metaData_map.get("subName").toString().equals("self attendance metadata for user" + " " + user.getEmail())) {
                                                            String restoredSubjectName = metaData_map.get("subName").toString();
                                                            Subject subjectData = new Subject();
                                                            subjectData.setSubject_name(restoredSubjectName);
                                                            // addSubject is called once per row, not once per
                                                            // subject; how repeated names are handled is left to
                                                            // subjectDBHandler.
                                                            MainActivity.subjectDBHandler.addSubject(subjectData);

                                                            String monthYear = metaData_map.get("monthYear").toString();
                                                            String day = metaData_map.get("day").toString();
                                                            String status = metaData_map.get("status").toString();
                                                            String note = metaData_map.get("note").toString();
                                                            String ot = metaData_map.get("ot").toString();

                                                            MainActivity.subjectDBHandler.addImpAttendance(monthYear, day, status, note, ot, restoredSubjectName);
                                                        }
                                                    }
                                                }
                                            })
                                            .addOnFailureListener(e-> {
                                                progressBar.setVisibility(View.GONE);
                                              Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                                            }));
                                }
                                // The reported count is the number of listed names, not the number
                                // of rows restored, so "Backup Not Found!" appears only when the
                                // list is empty.
                                restoredSubjectNumber = subjectNameList.size();
                                MainActivity.refreshStatus = "updated";
                                // A lambda may capture only effectively final locals, and
                                // restoredSubjectNumber is reassigned above, hence this copy.
                                final int restoredCount = restoredSubjectNumber;
                                Tasks.whenAll(subjectFetches).addOnSuccessListener(unused -> {
                                    // MainActivity.suggestionText is a static view; restoring
                                    // hides it.
                                    MainActivity.suggestionText.setVisibility(View.INVISIBLE);
                                    progressBar.setVisibility(View.GONE);

                                    if (restoredCount > 0) {
                                        Toast.makeText(FirebaseBackupRestore.this, "Backup Restored Successfully!", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(FirebaseBackupRestore.this, "Error : Backup Not Found!", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            } else {
                                // restore using old method
                                legacyRestore();
                                // Returning skips the metadata read below, so the legacy path
                                // leaves the cached timestamp unchanged.
                                return;
                            }
                        }

                        // Also reached when the list read itself failed, in which case it may
                        // still refresh the cached timestamp.
                        db.collection(Objects.requireNonNull(user.getEmail())).document("self attendance metadata for user" + " " + user.getEmail())
                                .get()
                                .addOnCompleteListener(task1 -> {
                                    if (!task1.isSuccessful() || !task1.getResult().exists()) return;
                                    List<?> metaData = (List<?>) task1.getResult().get("attendance backup");
                                    // The first entry is taken as the metadata entry because
                                    // addMetaData always writes a one-element list.
                                    Map<?, ?> metaData_map = (Map<?, ?>) metaData.get(0);

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("last backup", metaData_map.get("lastBackup").toString());
                                    editor.apply();
                                })
                                .addOnFailureListener(e-> {
                                    progressBar.setVisibility(View.GONE);
                                  Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                                });
                    })
                    .addOnFailureListener(e-> {
                        progressBar.setVisibility(View.GONE);
                      Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                    });
            // Set as soon as the read is started, before any data has arrived, as well as inside
            // the completion callback.
            MainActivity.refreshStatus = "updated";

        }catch (Exception e){
            Log.d("restore error","restore: "+e);
        }
    }

    /**
     * Restores from the whole collection, for backups made before the subject-names list existed.
     * The count grows once per restored row, so for example one subject with three rows gives 3,
     * and a subject holding only its placeholder row counts as 1.
     */
    public void legacyRestore() {

        progressBar.setVisibility(View.VISIBLE);
        db.collection(Objects.requireNonNull(user.getEmail()))
                .get()
                .addOnCompleteListener(task -> {

                    int restoredSubjectNumber = 0;
                    // separate method using old user restore before implement new tree logic
                    if (task.isSuccessful()) {

                        for (QueryDocumentSnapshot document : task.getResult()) {
                            List<?> metaData = (List<?>) document.getData().get("attendance backup");
                            for (int i = 0; i < metaData.size(); i++) {
                                Map<?, ?> metaData_map = (Map<?, ?>) metaData.get(i);
                                if (!metaData_map.get("subName").toString().equals("self attendance purchase data for user" + " " + user.getEmail())
                                        && !metaData_map.get("subName").toString().equals("self attendance metadata for user" + " " + user.getEmail())) {
                                    restoredSubjectNumber++;

                                    String subjectName = metaData_map.get("subName").toString();
                                    Subject subjectData = new Subject();
                                    subjectData.setSubject_name(subjectName);
                                    MainActivity.subjectDBHandler.addSubject(subjectData);

                                    String monthYear1 = metaData_map.get("monthYear").toString();
                                    String day1 = metaData_map.get("day").toString();
                                    String status1 = metaData_map.get("status").toString();
                                    String note1 = metaData_map.get("note").toString();
                                    String ot1 = metaData_map.get("ot").toString();

                                    MainActivity.subjectDBHandler.addImpAttendance(monthYear1, day1, status1, note1, ot1, subjectName);
                                }
                            }
                        }
                    }

                    // Runs even when the query task was unsuccessful, leaving the count at 0 so
                    // "Backup Not Found!" is shown.
                    MainActivity.refreshStatus = "updated";
                    MainActivity.suggestionText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.GONE);

                    if (restoredSubjectNumber > 0) {
                        Toast.makeText(FirebaseBackupRestore.this, "Backup Restored Successfully!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FirebaseBackupRestore.this, "Error : Backup Not Found!", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e-> {
                    progressBar.setVisibility(View.GONE);
                  Toast.makeText(FirebaseBackupRestore.this, "Oops! Something went wrong!", Toast.LENGTH_SHORT).show();
                });
        MainActivity.refreshStatus = "updated";
    }

    /**
     * Only reports whether a network is attached and connected; it does not show the internet is
     * reachable, which is why every button also calls checkInternetAvailable.
     */
    private boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }

    /**
     * Runs isInternetAvailable on a worker, so a slow lookup never holds the UI thread, then hands
     * its answer to then on the UI thread; an answer that comes after the screen has closed is dropped.
     */
    private void checkInternetAvailable(int timeout, Consumer<Boolean> then) {
        // The blocking lookup runs on the shared WORK thread, which can be held for up to the
        // timeout while isInternetAvailable waits.
        WORK.execute(() -> {
            boolean available = isInternetAvailable(timeout);
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) then.accept(available);
            });
        });
    }

    /**
     * Resolves a fixed host name on a separate single-use executor and waits at most timeout
     * milliseconds. A timeout, interrupt or execution failure leaves inetAddress null and yields
     * false; for example, with 5000 ms a lookup taking longer than that returns false. shutdown in
     * finally lets that executor's thread end once its task returns.
     */
    private boolean isInternetAvailable(int timeout) {

        InetAddress inetAddress = null;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {

            Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {

                @Override
                public InetAddress call() {

                    try {
                        // An unresolvable name returns null instead of throwing, so a DNS failure
                        // also reads as no internet.
                        return InetAddress.getByName("google.com");
                    } catch (UnknownHostException e) {
                        return null;
                    }
                }
            });
            // Waits for the resolver result within the limit; the cancel that follows is reached
            // only after a result has arrived in time.
            inetAddress = future.get(timeout, TimeUnit.MILLISECONDS);
            future.cancel(true);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
        } finally {
            executor.shutdown();
        }

        // Any non-null address counts as connected.
        return inetAddress != null && !inetAddress.equals("");
    }
}
