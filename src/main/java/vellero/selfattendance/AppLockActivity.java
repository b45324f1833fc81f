/*
 * Shows the lock layout and asks for the device's biometric or screen-lock credential, and it
 * finishes only after a success, so the app behind it stays covered. On API 30 and above it uses
 * BiometricPrompt with weak biometrics or device credential. If that throws, or on older versions,
 * it falls back to KeyguardManager's confirm-credential intent, whose result arrives in
 * onActivityResult. done() marks the session unlocked through AppLock, and onDestroy clears the
 * showing flag so Watcher can show the lock again later.
 */
package vellero.selfattendance;

import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/** Full-screen unlock overlay. */
public class AppLockActivity extends AppCompatActivity {
    /**
     * Request code that links the confirm-credential result back to this activity.
     */
    private static final int CONFIRM = 7802;
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.app_lock);
        findViewById(R.id.app_lock_unlock).setOnClickListener(v -> authenticate());
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    // Back closes every activity in this task stack instead of revealing the
                    // locked screen underneath.
                    @Override public void handleOnBackPressed() { finishAffinity(); }
                });
        // Prompts only on first creation, so recreating the activity, for example on rotation,
        // does not ask twice; the unlock button retries.
        if (state == null) authenticate();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled or failed confirmation leaves the lock screen open.
        if (request == CONFIRM && result == RESULT_OK) done();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs whichever way the screen ends, so Watcher never stays blocked by a stale showing
        // flag.
        AppLock.lockScreenClosed();
    }

    private void authenticate() {
        if (!AppLock.deviceSecure(this)) {
            // A device without a screen lock cannot hold this privacy lock.
            AppLock.setEnabled(this, false);
            done();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                new BiometricPrompt.Builder(this)
                        .setTitle("Unlock Self Attendance")
                        .setAllowedAuthenticators(
                                BiometricManager.Authenticators.BIOMETRIC_WEAK
                                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build()
                        .authenticate(new CancellationSignal(), getMainExecutor(),
                                new BiometricPrompt.AuthenticationCallback() {
                                    // Only success is handled; on an error or cancel the prompt
                                    // closes and the user taps the unlock button to try again.
                                    @Override public void onAuthenticationSucceeded(
                                            BiometricPrompt.AuthenticationResult result) {
                                        done();
                                    }
                                });
                return;
            } catch (RuntimeException ignored) {
            }
        }
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        Intent intent = keyguard == null ? null
                : keyguard.createConfirmDeviceCredentialIntent(
                        "Unlock Self Attendance", "Confirm your screen lock");
        // KeyguardManager returns a null intent when no secure lock is set, and that case is
        // treated as unlocked.
        if (intent == null) done(); else startActivityForResult(intent, CONFIRM);
    }

    private void done() {
        AppLock.unlocked();
        finish();
        overridePendingTransition(0, 0);
    }
}
