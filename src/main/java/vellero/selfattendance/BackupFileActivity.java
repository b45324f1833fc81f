package vellero.selfattendance;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import vellero.selfattendance.data.AutoBackup;
import vellero.selfattendance.data.BackupArchive;
import vellero.selfattendance.data.BackupFiles;
import vellero.selfattendance.data.BackupRestore;
import vellero.selfattendance.data.LegacyDbRestore;
import vellero.selfattendance.data.Snapshots;
import vellero.selfattendance.data.TreeFolder;

/**
 * Offline Backup/Restore without Google Drive.
 *
 * Two layers:
 *
 *   - File operations the user asks for: "Save file" (export the backup archive to
 *     any place) and "Restore file" (pick a backup file and restore from it);
 *   - "Automatic backup": once a folder is chosen, backups are written there by
 *     {@link AutoBackup}. "Save now" runs one on demand.
 *
 * Restores copy the chosen file to a temporary file, inspect it — a file that is not
 * a backup is answered with a message — take a safety snapshot of the current data
 * and then restore through {@link BackupRestore}. A successful restore asks the user
 * to restart the app. Local safety snapshots are listed and can be restored too.
 */
public class BackupFileActivity extends ScreenFragment {

	private static final String PREFS = "backup_file_prefs";
	private static final String KEY_LAST_SAVED = "last_saved";
	private static final String TAG = "SelfAttendance";

	/** Launch intent extra: open the folder picker at once. */
	private static final String EXTRA_CHOOSE_FOLDER = "choose_folder";

	private final ActivityResultLauncher<String> createDocument =
			registerForActivityResult(new ActivityResultContracts.CreateDocument("application/zip"), this::onBackupTarget);

	/** Restore accepts any file: a file that is not a backup is answered with a
	 *  message after it has been looked at. */
	private final ActivityResultLauncher<String[]> openDocument =
			registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onBackupChosen);

	private final ActivityResultLauncher<Uri> chooseFolder =
			registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), this::onFolderChosen);

	private View busyBar;
	private TextView lastSaved;
	private LinearLayout snapshotsView;
	private TextView autoStatus;
	private Button autoChoose;
	private View autoNow;
	private View autoOff;
	private boolean busy;

	@Override
	protected void onCreateScreen(Bundle savedInstanceState) {
		setContentView(R.layout.activity_backup_file);
		setSupportActionBar(findViewById(R.id.toolbar_backup_file));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("Offline Backup/Restore");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		busyBar = findViewById(R.id.backup_file_busy);
		lastSaved = findViewById(R.id.backup_file_last);
		snapshotsView = findViewById(R.id.snapshot_list);
		autoStatus = findViewById(R.id.auto_backup_status);
		autoChoose = findViewById(R.id.auto_backup_choose);
		autoNow = findViewById(R.id.auto_backup_now);
		autoOff = findViewById(R.id.auto_backup_off);

		findViewById(R.id.backup_file_save).setOnClickListener(v -> {
			// busy blocks a second picker or job while one is running; the same guard applies to
			// every action.
			if (!busy) launch(() -> createDocument.launch(backupFileName()));
		});
		findViewById(R.id.backup_file_restore).setOnClickListener(v -> {
			// Any MIME type is allowed; inspection decides afterwards whether the file is a
			// backup.
			if (!busy) launch(() -> openDocument.launch(new String[] {"*/*"}));
		});
		autoChoose.setOnClickListener(v -> {
			if (!busy) launch(() -> chooseFolder.launch(null));
		});
		autoNow.setOnClickListener(v -> autoBackupNow());
		// The two buttons share one text size that fits both labels; it depends on
		// the laid-out width, so the fit is redone on every re-layout.
		((View) autoChoose.getParent()).addOnLayoutChangeListener(
				(pairView, l, t, r, b, ol, ot, orr, ob) -> pairView.post(this::fitAutoButtons));
		autoOff.setOnClickListener(v -> confirmTurnOffAutoBackup());
		findViewById(R.id.snapshot_now).setOnClickListener(v -> snapshotNow());

		// Opened with the choose-folder extra: show the folder picker right away,
		// deferred until the screen is laid out.
		if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_CHOOSE_FOLDER, false)) {
			// Posted so the picker opens after the first layout pass.
			autoChoose.post(() -> {
				if (alive() && !busy) launch(() -> chooseFolder.launch(null));
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		reload();
	}

	/** Suggested name for an exported backup, dated today. */
	private static String backupFileName() {
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so month index 2 is written "03". Locale.ROOT keeps ASCII
		// digits whatever the device language.
		return String.format(Locale.ROOT, "SelfAttendance-backup-%04d-%02d-%02d.zip",
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
	}

	/** Gives the visible automatic-backup buttons one common text size, between
	 *  10sp and 14sp, at which each label fits on a single line. */
	private void fitAutoButtons() {
		if (!alive()) {
			return;
		}
		float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
				getResources().getDisplayMetrics());
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f,
				getResources().getDisplayMetrics());
		// autoNow is cast to TextView; the layout must make it one.
		TextView[] row = {autoChoose, (TextView) autoNow};
		float chosen = max;
		for (TextView button : row) {
			if (button.getVisibility() == View.VISIBLE) {
				// Hidden buttons do not constrain the shared size.
				chosen = Math.min(chosen, fitting(button, max, min));
			}
		}
		for (TextView button : row) {
			// setTextSize lays the buttons out again, which posts another fitting pass. Writing
			// only sizes that differ by at least half a pixel lets that pass change nothing, so
			// the loop stops.
			if (Math.abs(button.getTextSize() - chosen) >= 0.5f) {
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, chosen);
			}
		}
	}

	/** The largest size (never above max/below min) at which the label fits on one
	 *  line of the view's text width, measured with the view's own transformation
	 *  applied first. */
	private static float fitting(TextView view, float max, float min) {
		int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
		// Before the first layout the width is 0, so max is returned; the layout-change listener
		// fits again once a real width exists.
		if (width <= 0) {
			return max;
		}
		CharSequence text = view.getTransformationMethod() != null
				? view.getTransformationMethod().getTransformation(view.getText(), view) : view.getText();
		TextPaint paint = new TextPaint(view.getPaint());
		// Tries sizes in half-pixel steps down from max. If 14sp is 42px and 10sp is 30px, it
		// tries 42, 41.5 and so on down to 30.5; if none fits, min is returned even when the label
		// still overflows.
		for (float size = max; size > min; size -= 0.5f) {
			paint.setTextSize(size);
			if (paint.measureText(text, 0, text.length()) <= width) {
				return size;   // single line
			}
		}
		return min;
	}

	private void autoBackupNow() {
		if (busy) {
			return;
		}
		setBusy(true);
		// Forced run: the visible Save-now button always means "do it now".
		Context app = getApplicationContext();
		inBackground(() -> {
			String outcome = AutoBackup.runIfDue(app, true);
			// A null outcome from runIfDue becomes "" here and is reported as success; any other
			// text is shown as it is.
			return outcome == null ? "" : outcome;
		}, outcome -> {
			setBusy(false);
			if (!alive()) {
				return;
			}
			Toast.makeText(host(), outcome.isEmpty() ? "Automatic backup saved" : outcome,
					Toast.LENGTH_LONG).show();
			renderAutoBackup();
		}, this::failed);
	}

	private void confirmTurnOffAutoBackup() {
		if (busy) {
			return;
		}
		Prompt prompt = prompt();
		prompt.title.setText("Turn off automatic backup?");
		prompt.title.setTextColor(ContextCompat.getColor(host(), R.color.absent));
		prompt.text.setText("Your attendance will no longer be saved to the folder automatically."
				+ " Backups already saved there stay in the folder. You can turn it on again by choosing a folder.");
		prompt.ok.setText("Turn off");
		prompt.ok.setOnClickListener(v -> {
			prompt.dialog.dismiss();
			turnOffAutoBackup();
		});
		prompt.show();
	}

	private void turnOffAutoBackup() {
		Context app = getApplicationContext();
		String uri = AutoBackup.folder(app);
		// An empty folder string means automatic backup is off, so there is no grant to release.
		if (!uri.isEmpty()) {
			releaseFolder(Uri.parse(uri));
		}
		AutoBackup.turnOff(app);
		Toast.makeText(host(), "Automatic backup is off. Files already saved stay in the folder.",
				Toast.LENGTH_LONG).show();
		renderAutoBackup();
	}

	private void releaseFolder(Uri uri) {
		try {
			getContentResolver().releasePersistableUriPermission(uri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (SecurityException e) {
			// The permission was already gone — nothing to release.
			Log.w(TAG, "Folder permission already gone", e);
		}
	}

	private void onFolderChosen(Uri tree) {
		if (tree == null) {
			return;
		}
		// A persisted read/write grant, so the folder stays usable after restarts.
		try {
			getContentResolver().takePersistableUriPermission(tree,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (SecurityException e) {
			Toast.makeText(host(),
					"That folder can't be used for automatic backups. Choose another one.",
					Toast.LENGTH_LONG).show();
			return;
		}
		Context app = getApplicationContext();
		// Switching folders: return the previous folder's permission.
		String previous = AutoBackup.folder(app);
		// The same folder picked again is not released, since that would drop the grant taken just
		// above.
		if (!previous.isEmpty() && !previous.equals(tree.toString())) {
			releaseFolder(Uri.parse(previous));
		}
		AutoBackup.setFolder(app, tree.toString());
		// Back up into the new folder right away.
		autoBackupNow();
	}

	/** Opens the target truncating ("wt"); providers that reject that mode get "w". */
	private OutputStream openForWrite(Uri uri) throws IOException {
		OutputStream stream;
		try {
			// Truncate, so a shorter archive over a longer file leaves no stale tail bytes.
			stream = getContentResolver().openOutputStream(uri, "wt");
		} catch (FileNotFoundException | IllegalArgumentException previousRefused) {
			stream = getContentResolver().openOutputStream(uri, "w");
		}
		// openOutputStream may return null instead of throwing.
		if (stream == null) {
			throw new IOException("can't write the chosen file");
		}
		return stream;
	}

	/** Writes a freshly prepared backup archive to the file the user chose to save to. */
	private void onBackupTarget(Uri target) {
		if (target == null) {
			return;
		}
		setBusy(true);
		Context app = getApplicationContext();
		inBackground(() -> {
			// archive names a directory of prepared files; the archive file itself is
			// archived.archive, and the finally block empties that directory.
			File archive = new File(app.getNoBackupFilesDir(), "file_backup_out");
			try {
				BackupArchive.Prepared archived = BackupArchive.prepare(app, archive);
				try (InputStream source = new FileInputStream(archived.archive);
						OutputStream out = openForWrite(target)) {
					copy(source, out);
				}
			} finally {
				// The prepared files are only needed for this copy.
				File[] files = archive.listFiles();
				// listFiles returns null when the directory does not exist, for example when
				// prepare failed early.
				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}
			}
			return true;
		}, done -> {
			setBusy(false);
			// The save time is recorded even if the screen has closed, because the file was
			// written.
			prefs().edit().putString(KEY_LAST_SAVED, Snapshots.describeTime(Calendar.getInstance())).apply();
			if (!alive()) return;
			Toast.makeText(host(), "Backup file saved", Toast.LENGTH_SHORT).show();
			reload();
		}, this::failed);
	}

	private void onBackupChosen(Uri chosen) {
		if (chosen == null) {
			return;
		}
		setBusy(true);
		Context app = getApplicationContext();
		inBackground(() -> {
			// Copy the chosen file to the incoming path, cleared of any leftovers first.
			File temporary = BackupRestore.incomingFile(app);
			// The incoming path is reused by every restore, so leftovers from an earlier run, side
			// files included, are removed before copying.
			LegacyDbRestore.deleteWithSideFiles(temporary);
			try (InputStream in = getContentResolver().openInputStream(chosen);
					FileOutputStream out = new FileOutputStream(temporary)) {
				if (in == null) {
					throw new IOException("can't read the chosen file");
				}
				copy(in, out);
			// The copy is forced to storage before it is inspected and possibly restored.
			out.getFD().sync();
			}
			BackupFiles.Summary summary = BackupFiles.inspect(temporary);
			// summary == null means not a readable backup.
			return new Candidate(temporary, summary);
		}, candidate -> {
			setBusy(false);
			// An unreadable file is deleted even if the screen has gone; the message is shown only
			// while it is alive.
			if (candidate.summary == null) {
				LegacyDbRestore.deleteWithSideFiles(candidate.file);
				if (alive()) {
					notABackup();
				}
				return;
			}
			if (!alive()) {
				// The screen is gone: nothing will restore the copy, so drop it.
				LegacyDbRestore.deleteWithSideFiles(candidate.file);
				return;
			}
			confirmAndRestore(candidate);
		}, this::failed);
	}

	private void confirmAndRestore(Candidate candidate) {
		Prompt prompt = prompt();
		prompt.title.setText("Restore this backup?");
		String when = "";
		// A creation time of 0 or less leaves the date out of the message.
		if (candidate.summary.createdMillis > 0) {
			Calendar created = Calendar.getInstance();
			created.setTimeInMillis(candidate.summary.createdMillis);
			when = ", saved " + Snapshots.describeTime(created);
		}
		prompt.text.setText("It contains " + candidate.summary.describe() + when + ".\n\n"
				+ "Your current data will be replaced. A safety snapshot of it is saved first, so"
				+ " this can be undone. The app restarts to finish.");
		prompt.ok.setText("Restore");
		prompt.cancel.setOnClickListener(v -> {
			prompt.dialog.dismiss();
			// Cancelled — nothing else will delete the staged file.
			LegacyDbRestore.deleteWithSideFiles(candidate.file);
		});
		prompt.ok.setOnClickListener(v -> {
			prompt.dialog.dismiss();
			snapshotThenRestore(candidate.file);
		});
		// Back and outside taps can't close this dialog, so it only ends through Cancel, which
		// deletes the staged file, or Restore, which passes the file on.
		prompt.dialog.setCancelable(false);
		RestoreDialogs.keepOnBack(prompt.dialog);
		prompt.show();
	}

	/** The safety snapshot is taken first; if that fails the user is asked whether
	 *  to restore anyway without a way back. */
	private void snapshotThenRestore(File file) {
		setBusy(true);
		Context app = getApplicationContext();
		inBackground(() -> Snapshots.create(app, Snapshots.Kind.MANUAL, Calendar.getInstance(),
				"restoring a backup"), snapshot -> restore(file), e -> {
			Log.w(TAG, "Safety snapshot before a restore not taken", e);
			setBusy(false);
			if (!alive()) {
				// leaving means not restoring — the staged file has no other end
				LegacyDbRestore.deleteWithSideFiles(file);
				return;
			}
			Prompt prompt = prompt();
			prompt.title.setText("No safety snapshot");
			prompt.text.setText("Your current data could not be saved first (is the phone's storage"
					+ " full?), so this restore can't be undone. Continue anyway?");
			prompt.ok.setText("Restore");
			prompt.cancel.setOnClickListener(v -> {
				prompt.dialog.dismiss();
				LegacyDbRestore.deleteWithSideFiles(file);
			});
			prompt.ok.setOnClickListener(v -> {
				prompt.dialog.dismiss();
				setBusy(true);
				restore(file);
			});
			prompt.dialog.setCancelable(false);
			RestoreDialogs.keepOnBack(prompt.dialog);
			prompt.show();
		});
	}

	private void restore(File file) {
		Context app = getApplicationContext();
		inBackground(() -> BackupRestore.restore(app, file, -1L), result -> {
			setBusy(false);
			if (!result.restored) {
				Log.w(TAG, "File restore not applied: " + result.problem + " (" + result.format + ")");
				if (alive()) {
					Toast.makeText(host(), "Restore failed. " + result.message,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// This runs whether or not the restart prompt can be shown on the current host.
				RestoreDialogs.restored();
				if (RestoreDialogs.canShowOn(host())) {
					askToRestart();
				}
			}
		}, e -> {
			// Only a thrown exception deletes the staged file here; a result with restored false
			// goes to the branch above.
			LegacyDbRestore.deleteWithSideFiles(file);
			failed(e);
		});
	}

	private void notABackup() {
		Prompt prompt = prompt();
		prompt.title.setText("Not a backup file");
		prompt.title.setTextColor(ContextCompat.getColor(host(), R.color.absent));
		prompt.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_absent, 0, 0, 0);
		prompt.text.setText("This file isn't a Self Attendance backup. Choose a file saved with"
				+ " \"Save file\", by the automatic backup, or a backup downloaded from Google"
				+ " Drive. Your current attendance was not changed.");
		prompt.cancel.setVisibility(View.GONE);
		prompt.ok.setText("OK");
		prompt.ok.setOnClickListener(v -> prompt.dialog.dismiss());
		prompt.show();
	}

	private interface Work<T> {
		T run() throws Exception;
	}

	private interface Done<T> {
		void accept(T result);
	}

	/** Runs work on the backup executor and hands its result or exception to the
	 *  callbacks on the UI thread. */
	private <T> void inBackground(Work<T> work, Done<T> done, Done<Exception> failure) {
		// Work runs on the shared backup executor; exactly one callback then runs on the UI
		// thread. failure gets any exception, otherwise done gets the result, which may be null.
		BackupWork.EXECUTOR.execute(() -> {
			T result = null;
			Exception error;
			try {
				result = work.run();
				error = null;
			} catch (Exception e) {
				error = e;
			}
			T finalResult = result;
			Exception finalError = error;
			runOnUiThread(() -> {
				if (finalError != null) {
					failure.accept(finalError);
					return;
				}
				done.accept(finalResult);
			});
		});
	}

	/** One backup-to-be-restored: the inventory, or the fact that it is not a backup. */
	private static final class Candidate {
		final File file;
		/** null = not a readable backup. */
		final BackupFiles.Summary summary;

		Candidate(File file, BackupFiles.Summary summary) {
			this.file = file;
			this.summary = summary;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		// read returns -1 at end of stream, which ends the loop.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	private void setBusy(boolean busy) {
		this.busy = busy;
		busyBar.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
	}

	private boolean alive() {
		// Background callbacks may arrive after the screen closed; UI work is skipped then.
		return !isFinishing() && !isDestroyed();
	}

	private void failed(Exception error) {
		Log.w(TAG, "Backup action failed", error);
		setBusy(false);
		// busy is cleared even when the screen has gone.
		if (!alive()) {
			return;
		}
		Toast.makeText(host(), "That did not work. Check the free space on your phone and try again.",
				Toast.LENGTH_LONG).show();
	}

	/** The on-screen snapshot list, each row with its summary and a restore button. */
	private void renderSnapshots(List<Snapshots.Info> snapshots) {
		if (!alive()) {
			return;
		}
		snapshotsView.removeAllViews();
		// A failed listing reaches here as null and shows the same text as an empty list.
		if (snapshots == null || snapshots.isEmpty()) {
			TextView none = new TextView(host());
			none.setText("No snapshots yet");
			none.setTextColor(ContextCompat.getColor(host(), R.color.text_secondary));
			none.setTextSize(14);
			snapshotsView.addView(none);
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(host());
		for (Snapshots.Info snapshot : snapshots) {
			View row = inflater.inflate(R.layout.item_snapshot, snapshotsView, false);
			((TextView) row.findViewById(R.id.snapshot_label)).setText(snapshot.label());
			((TextView) row.findViewById(R.id.snapshot_time)).setText(Snapshots.describeTime(snapshot.created));
			TextView summaryView = row.findViewById(R.id.snapshot_summary);
			summaryView.setText("…");
			// Each row shows "…" until its own background inspection finishes; rows fill in
			// independently.
			BackupWork.EXECUTOR.execute(() -> {
				BackupFiles.Summary summary = BackupFiles.inspect(snapshot.file);
				String text = summary == null ? "Can't be read" : summary.describe();
				runOnUiThread(() -> summaryView.setText(text));
			});
			row.findViewById(R.id.snapshot_restore).setOnClickListener(v -> restoreSnapshot(snapshot));
			snapshotsView.addView(row);
		}
	}

	private void restoreSnapshot(Snapshots.Info snapshot) {
		if (busy) {
			return;
		}
		setBusy(true);
		Context app = getApplicationContext();
		inBackground(() -> {
			// Same incoming path and clearing helper as a chosen file.
			File temporary = BackupRestore.incomingFile(app);
			LegacyDbRestore.deleteWithSideFiles(temporary);
			try (InputStream in = new FileInputStream(snapshot.file);
					FileOutputStream out = new FileOutputStream(temporary)) {
				copy(in, out);
			out.getFD().sync();
			}
			return new Candidate(temporary, BackupFiles.inspect(temporary));
		}, candidate -> {
			setBusy(false);
			// An unreadable snapshot and a closed screen both end here. The staged copy is deleted
			// in either case, and the toast is shown only while the screen is alive.
			if (candidate.summary == null || !alive()) {
				LegacyDbRestore.deleteWithSideFiles(candidate.file);
				if (alive()) {
					Toast.makeText(host(), "This snapshot can't be read. Your current attendance"
							+ " was not changed.", Toast.LENGTH_LONG).show();
				}
			} else {
				confirmAndRestore(candidate);
			}
		}, this::failed);
	}

	private void snapshotNow() {
		if (busy) {
			return;
		}
		setBusy(true);
		Context app = getApplicationContext();
		inBackground(() -> Snapshots.create(app, Snapshots.Kind.MANUAL, Calendar.getInstance(), null),
				snapshot -> {
			setBusy(false);
			if (!alive()) {
				return;
			}
			Toast.makeText(host(), "Snapshot saved on this phone", Toast.LENGTH_SHORT).show();
			reload();
		}, this::failed);
	}

	/** Restore's success prompt: the app must restart to apply the restored data. */
	private void askToRestart() {
		Prompt prompt = prompt();
		prompt.title.setText("Restart Required");
		prompt.text.setText("App needs to restart to complete restore. Please press Restart to relaunch the app and apply changes.");
		prompt.cancel.setVisibility(View.GONE);
		prompt.ok.setText("Restart");
		prompt.dialog.setCancelable(false);
		RestoreDialogs.keepOnBack(prompt.dialog);
		prompt.dialog.setCanceledOnTouchOutside(false);
		prompt.ok.setOnClickListener(v -> {
			prompt.dialog.dismiss();
			// Relaunch the app's start screen in a fresh task.
			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// With no launch intent the dialog closes and the app is not restarted.
			if (launch != null) {
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The launcher intent is started before the process exits, so the relaunched app
				// starts in a new process.
				startIfPresent(this, launch);
				finishAffinity();
				// Ending the process here means no further code in this method or screen runs.
				Runtime.getRuntime().exit(0);   // restart now
			}
		});
		prompt.show();
	}

	public static void startIfPresent(BackupFileActivity activity,
			Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lsaurabhrao/selfattendance/BackupFileActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}

	/** Shows where things stand: the last file save, automatic backup's folder and
	 *  last results, and the local safety snapshots. */
	private void reload() {
		String saved = prefs().getString(KEY_LAST_SAVED, "");
		lastSaved.setText(saved.isEmpty() ? "No backup file saved yet" : "Last saved: " + saved);
		renderAutoBackup();

		Context app = getApplicationContext();
		inBackground(() -> Snapshots.list(app), this::renderSnapshots,
				e -> renderSnapshots(null));
	}

	/** The automatic-backup row: "On" plus the folder and the latest results, or
	 *  "Off". The choose button reads "Choose folder" until a folder is set and
	 *  "Change folder" after; the run-now and off buttons show only with a folder. */
	private void renderAutoBackup() {
		Context app = getApplicationContext();
		String uri = AutoBackup.folder(app);
		boolean enabled = !uri.isEmpty();
		autoChoose.setText(enabled ? "Change folder" : "Choose folder");
		autoNow.setVisibility(enabled ? View.VISIBLE : View.GONE);
		// Posted so the new labels are measured after layout, at their real widths.
		autoChoose.post(this::fitAutoButtons);   // sizes the new labels
		autoOff.setVisibility(enabled ? View.VISIBLE : View.GONE);
		if (!enabled) {
			autoStatus.setText("Off");
			autoStatus.setTextColor(ContextCompat.getColor(host(), R.color.text_primary));
			return;
		}
		String error = AutoBackup.error(app);
		long last = AutoBackup.last(app);
		StringBuilder status = new StringBuilder("On");
		// error and last were read on the UI thread. Only the folder-name lookup runs in the
		// background, and the status line is completed back on the UI thread.
		BackupWork.EXECUTOR.execute(() -> {
			// The folder name is looked up off the UI thread; any failure only
			// leaves it out of the status line.
			String name = null;
			try {
				Uri tree = Uri.parse(uri);
				if (TreeFolder.hasWriteAccess(app, tree)) {
					name = new TreeFolder(app, tree).displayName();
				}
			} catch (Exception parseFailed) {
				// the line goes without the folder name
			}
			String folderName = name;
			runOnUiThread(() -> {
				// The screen may have closed during the lookup.
				if (!alive()) {
					return;
				}
				if (folderName != null) {
					status.append(" · folder \"").append(folderName).append('"');
				}
				if (last > 0) {
					Calendar when = Calendar.getInstance();
					when.setTimeInMillis(last);
					status.append("\nLast automatic backup: ").append(Snapshots.describeTime(when));
				}
				if (!error.isEmpty()) {
					status.append('\n').append(error);
				}
				autoStatus.setText(status);
				autoStatus.setTextColor(ContextCompat.getColor(host(),
						error.isEmpty() ? R.color.text_primary : R.color.absent));
			});
		});
	}

	/** Starts a picker, with one message for a phone that has no document app. */
	private void launch(Runnable picker) {
		try {
			picker.run();
		} catch (ActivityNotFoundException noPicker) {
			Toast.makeText(host(), "No app found on this phone to choose a file or folder.",
					Toast.LENGTH_LONG).show();
		}
	}

	/** The shared warning dialog (warning_prompt) in its backup/restore look.
	 *  Callers set the texts, show() displays it. */
	private Prompt prompt() {
		// Inflated without a parent; the dialog supplies the container via setView.
		View content = LayoutInflater.from(host()).inflate(R.layout.warning_prompt, null);
		Prompt prompt = new Prompt();
		prompt.dialog = new AlertDialog.Builder(host()).setView(content).create();
		prompt.title = content.findViewById(R.id.warning_prompt_title);
		prompt.text = content.findViewById(R.id.warning_prompt_text);
		prompt.cancel = content.findViewById(R.id.warning_prompt_cancel);
		prompt.ok = content.findViewById(R.id.warning_prompt_continue);
		content.findViewById(R.id.warning_prompt_root_layout)
				.setBackgroundResource(R.drawable.prompt_background_backup_restore);
		prompt.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_restore, 0, 0, 0);
		prompt.title.setTextColor(Color.parseColor("#0499E1"));
		prompt.ok.setBackgroundResource(R.drawable.backup_restore_button_border);
		prompt.ok.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_continue_blue, 0);
		prompt.cancel.setBackgroundResource(R.drawable.backup_restore_button_border);
		prompt.cancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_blue, 0, 0, 0);
		prompt.cancel.setText("Cancel");
		// A default dismiss; callers that must delete a staged file replace this listener.
		prompt.cancel.setOnClickListener(v -> prompt.dialog.dismiss());
		return prompt;
	}

	private static final class Prompt {
		AlertDialog dialog;
		TextView title;
		TextView text;
		Button cancel;
		Button ok;

		void show() {
			// The transparent window background lets the layout's own rounded background show.
			if (dialog.getWindow() != null) {
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			dialog.show();
		}
	}

	private SharedPreferences prefs() {
		return getSharedPreferences(PREFS, MODE_PRIVATE);
	}

	static Intent intent(Context context) {
		return new Intent(context, BackupFileActivity.class);
	}

	/** As {@link #intent(Context)}, but opens the folder picker at once. */
	static Intent chooseFolderIntent(Context context) {
		return intent(context).putExtra(EXTRA_CHOOSE_FOLDER, true);
	}
}
