package vellero.selfattendance;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import vellero.selfattendance.data.CalendarViewHolder;
import vellero.selfattendance.data.CustomViewHolder;
import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.repository.Repositories;

/**
 * A guide on the home screen for a new user: add a first subject, open its calendar and
 * mark today. The step to show is worked out from the live views before each frame, and
 * the old first-start tips are held back while the guide runs.
 * <p>
 * decide() picks the starting state once; refresh() shows, hides or finishes the guide.
 * Skipping records SKIPPED and gives the held tips back.
 */
final class OnboardingGuide {

	private static final String KEY_BASELINE = "baseline_status";
	private static final String KEY_BASELINE_DAY = "baseline_day";
	private static final String KEY_HELD_TIPS = "held_tips";
	private static final String KEY_MANUAL = "manual";
	private static final String KEY_STATE = "state";
	private static final String KEY_SUBJECT = "subject";
	private static final String MSG_ADD = "Let's create your first subject.";
	private static final String MSG_ADD_DIALOG =
			"Type a name, like a class or your workplace, then tap Add.";
	private static final String MSG_ADD_MORE =
			"Tap + to add a subject, like a class or your workplace.";
	private static final String MSG_DONE =
			"You're all set! Your first attendance has been recorded.";

	static final String PREFS = "onboarding_guide";

	private static final String TAG = "SelfAttendance";

	/**
	 * The old first-start tip flags, kept in the app's "prefs" file.
	 */
	private static final String[] OLD_TIPS = {"firstStart1", "firstStart2"};

	/**
	 * A marking counts when today has a status and either the baseline was taken on
	 * another day, no status was there when it was taken, or today's cell was tapped.
	 */
	static boolean marked(Context context, boolean markTappedToday) {
		String subject = prefs(context).getString(KEY_SUBJECT, null);
		if (subject == null || todayStatus(context, subject) == null) {
			return false;
		}
		// On a later day any status counts. On the baseline's day it counts only if the day was
		// unmarked then or today's cell was tapped, so a status already there when the guide began
		// is not taken as the user's marking.
		return !todayKey().equals(prefs(context).getString(KEY_BASELINE_DAY, ""))
				|| prefs(context).getString(KEY_BASELINE, "").isEmpty() || markTappedToday;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void setState(Context context, State state) {
		prefs(context).edit().putString(KEY_STATE, state.name()).apply();
	}

	private static String todayKey() {
		// Joins the day of the month with the month-year, so a baseline taken on the 5th of one
		// month does not match the 5th of another.
		Calendar research = Calendar.getInstance();
		return research.get(Calendar.DATE) + " " + MainActivity.monthYearFromDate(research);
	}

	/**
	 * The current status for today, or null when none — an unmarked day, or a row the
	 * adapter would show as "Not set".
	 */
	static String todayStatus(Context context, String subject) {
		try {
			Calendar research = Calendar.getInstance();
			String status =
					Repositories.attendance(context.getApplicationContext()).getStatus(subject,
							MainActivity.monthYearFromDate(research),
							String.valueOf(research.get(Calendar.DATE)));
			return status == null || status.trim().isEmpty() || status.equalsIgnoreCase("not set")
					? null : status;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private final Activity home;

	/**
	 * The day grid of the calendar last shown, held weakly.
	 */
	private WeakReference<RecyclerView> calendarDays = new WeakReference<>(null);

	/**
	 * The month in {@link #calendarDays}, so a step never points at a day of another month.
	 */
	private Calendar calendarMonth;

	/**
	 * The subject whose calendar was last shown.
	 */
	private String calendarSubject;

	/**
	 * True between onResume and the next onPause.
	 */
	private boolean resumed;

	/**
	 * The surface shown on screen, or null. Created on first need and removed as a whole.
	 */
	private Spotlight spotlight;

	/**
	 * Whether today's cell was tapped in the followed subject's calendar for this month.
	 */
	private boolean tappedToday;

	OnboardingGuide(Activity home) {
		this.home = home;
	}

	OnboardingGuide(MainActivity home) {
		this((Activity) home);
	}

	private static boolean active(State state) {
		return state == State.ADD_SUBJECT || state == State.MARK_ATTENDANCE;
	}

	/**
	 * Called by MainActivity when a subject's calendar is shown. Finishes the guide when
	 * today has been marked, otherwise redraws the spotlight for the new screen.
	 */
	static void calendarShown(Activity activity, String subject, Calendar month,
			RecyclerView days) {
		if (!(activity instanceof MainActivity)) {
			return;
		}
		try {
			OnboardingGuide guide = ((MainActivity) activity).onboardingGuide;
			guide.calendarDays = new WeakReference<>(days);
			guide.calendarSubject = subject;
			// A copy, so later changes to the caller's Calendar do not move the month followed
			// here.
			guide.calendarMonth = month == null ? null : (Calendar) month.clone();
			if (state(activity) == State.MARK_ATTENDANCE
					&& marked(activity, guide.tappedToday)) {
				guide.finish();
				return;
			}
			if (guide.spotlight != null) {
				// The next pre-draw recomputes the step for the new screen.
				guide.spotlight.invalidate();
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "Onboarding guide: calendar not followed", e);
		}
	}

	/**
	 * The first column of the first row of a query, or 0 when there is no row.
	 */
	private static long count(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		try {
			// An empty result reads as 0; the finally closes the cursor even if reading fails.
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * What to point at right now, or null when nothing should be drawn. Recomputed from
	 * the live views before every frame.
	 */
	private Step currentStep() {
		State state = state(home);
		// A dialog over the home screen takes window focus, so no spotlight is drawn while one is
		// open.
		if (!active(state) || !home.hasWindowFocus() || !homeIsInFront()) {
			return null;
		}
		// No step is drawn until the "firstStart" flag in "prefs" is false; a missing flag counts
		// as true.
		if (home.getSharedPreferences("prefs", Context.MODE_PRIVATE)
				.getBoolean("firstStart", true)) {
			return null;
		}
		View calendar = home.findViewById(R.id.calendar_fragment_container);
		boolean onCalendar = calendar != null && calendar.getVisibility() == View.VISIBLE;
		if (state == State.ADD_SUBJECT) {
			if (onCalendar) {
				return null;
			}
			View addSubject = home.findViewById(R.id.add_subject);
			if (addSubject != null && addSubject.isShown()) {
				return new Step(addSubject, MSG_ADD + "\n" + MSG_ADD_MORE, true);
			}
			View toolbar = home.findViewById(R.id.toolbar);
			// Without the add button, the card points at the toolbar with no hole cut.
			return toolbar == null ? null : new Step(toolbar, MSG_ADD + "\n" + MSG_ADD_MORE, false);
		}
		String subject = prefs(home).getString(KEY_SUBJECT, null);
		if (subject == null) {
			return null;
		}
		if (onCalendar) {
			RecyclerView days = calendarDays.get();
			// A step is drawn only on the followed subject's calendar for the current month; a
			// cleared weak reference yields null.
			if (days == null || !days.isShown() || !subject.equals(calendarSubject)
					|| !isThisMonth(calendarMonth)) {
				return null;
			}
			String today = String.valueOf(Calendar.getInstance().get(Calendar.DATE));
			// Only attached children are scanned, so when today's cell is scrolled off no step is
			// drawn. The text is compared with today's number, for example "7".
			for (int index = 0; index < days.getChildCount(); index++) {
				RecyclerView.ViewHolder holder = days.getChildViewHolder(days.getChildAt(index));
				if (holder instanceof CalendarViewHolder
						&& today.contentEquals(((CalendarViewHolder) holder).dayOfMonth.getText())) {
					return new Step(holder.itemView,
							"Tap today to mark your attendance.\nChoose what applies: Present, "
									+ "Absent, Half Day or another option.", true);
				}
			}
			return null;
		}
		RecyclerView subjectList = home.findViewById(R.id.subject_list);
		if (subjectList == null) {
			return null;
		}
		// The subject's row must be on screen; otherwise nothing is drawn this frame.
		for (int index = 0; index < subjectList.getChildCount(); index++) {
			RecyclerView.ViewHolder holder =
					subjectList.getChildViewHolder(subjectList.getChildAt(index));
			if (holder instanceof CustomViewHolder
					&& subject.contentEquals(((CustomViewHolder) holder).subName.getText())) {
				return new Step(holder.itemView,
						"Tap " + subject + " to open its calendar.\nYou'll mark today's "
								+ "attendance there.", true);
			}
		}
		return null;
	}

	/**
	 * Records that today's cell was tapped in the followed subject's calendar.
	 */
	static void dayTapped(Activity activity, String subject, Calendar month, String dayText) {
		if (!(activity instanceof MainActivity) || state(activity) != State.MARK_ATTENDANCE) {
			return;
		}
		try {
			OnboardingGuide guide = ((MainActivity) activity).onboardingGuide;
			if (subject == null || !subject.equals(
					prefs(activity).getString(KEY_SUBJECT, null)) || !isThisMonth(month)) {
				return;
			}
			if (String.valueOf(Calendar.getInstance().get(Calendar.DATE)).equals(dayText)) {
				guide.tappedToday = true;
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "Onboarding guide: tap not followed", e);
		}
	}

	/**
	 * Picks the starting state once. The guide begins only when asked for and the database
	 * reads empty; otherwise, or on any failure, it is recorded as completed.
	 */
	static void decide(Context context, boolean databaseEmpty) {
		try {
			if (state(context) != State.NOT_STARTED) {
				return; // decided once: every later entry resumes from the saved state
			}
			// Both the caller's flag and this class's own check must find the database empty.
			if (!databaseEmpty || !emptyDatabase(context)) {
				setState(context, State.COMPLETED);
				return;
			}
			setState(context, State.ADD_SUBJECT);
			holdOldTips(context);
		} catch (RuntimeException e) {
			Log.w(TAG, "Onboarding guide: not decided", e);
			// Any failure records COMPLETED, so a broken read never starts the guide.
			setState(context, State.COMPLETED);
		}
	}

	private int dp(float value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				home.getResources().getDisplayMetrics()));
	}

	/**
	 * Whether the database holds no subjects and no tables besides the app's own and the
	 * system's. A database that cannot be read counts as not empty.
	 */
	static boolean emptyDatabase(Context context) {
		try {
			return SubjectDBHandler.getInstance(context).withDatabase(false, db -> {
				Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'",
						null);
				try {
					while (tables.moveToNext()) {
						// Locale.ROOT keeps the lowercasing the same on every device locale.
						String name = tables.getString(0).toLowerCase(Locale.ROOT);
						if (name.equals("subjects")) {
							if (count(db, "SELECT COUNT(*) FROM subjects") > 0) {
								return false;
							}
						} else if (!name.equals("android_metadata") && !name.startsWith("sqlite_")
								&& !name.startsWith("sa_")) {
							return false; // a table we did not create: not ours to judge empty
						}
					}
					return true;
				} finally {
					tables.close();
				}
			});
		} catch (RuntimeException e) {
			// An unreadable database counts as not empty, so decide() records COMPLETED.
			return false;
		}
	}

	/**
	 * Records completion, removes the spotlight and shows the done message.
	 */
	private void finish() {
		setState(home, State.COMPLETED);
		// On completion the held tips stay off; only a skip gives them back.
		prefs(home).edit().remove(KEY_HELD_TIPS).remove(KEY_MANUAL).apply();
		removeSpotlight();
		showDone();
	}

	private static void giveBackOldTips(Context context) {
		String held = prefs(context).getString(KEY_HELD_TIPS, "");
		SharedPreferences.Editor tips = context.getApplicationContext()
				.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		for (String flag : OLD_TIPS) {
			// held is a comma-joined list, such as "firstStart1,firstStart2,", so a substring
			// match finds each flag.
			if (held.contains(flag)) {
				tips.putBoolean(flag, true);
			}
		}
		tips.apply();
		// Cleared after restoring, so a second call gives back nothing.
		prefs(context).edit().remove(KEY_HELD_TIPS).apply();
	}

	/**
	 * How many marked days, other than today, count as existing history.
	 */
	static final int HISTORY_DAYS = 3;

	/**
	 * Whether the subjects' tables already hold at least {@link #HISTORY_DAYS} marked days
	 * outside today. Any failure counts as no history.
	 */
	static boolean hasHistory(Context context) {
		try {
			final Calendar today = Calendar.getInstance();
			final String currentDay = String.valueOf(today.get(Calendar.DATE));
			final String currentMonth = MainActivity.monthYearFromDate(today);
			return SubjectDBHandler.getInstance(context).withDatabase(false, db -> {
				Cursor subjects = db.rawQuery("SELECT tbl_name FROM subjects", null);
				try {
					long resolved = 0;
					while (subjects.moveToNext()) {
						// Rows whose table name is not text are passed over.
						if (subjects.getType(0) != Cursor.FIELD_TYPE_STRING) {
							continue;
						}
						// Quoted as an SQL identifier with inner quotes doubled, so my"tab becomes
						// "my""tab".
						String table = "\"" + subjects.getString(0).replace("\"", "\"\"")
								+ "\"";
						Cursor cursor;
						try {
							// LIMIT inside the subquery caps each table's count at HISTORY_DAYS,
							// so large tables stop early. Blank, null and "not set" statuses are
							// left out, and so is today's row. 'Sept' is read as 'Sep' before
							// comparing with the current month.
							cursor = db.rawQuery("SELECT COUNT(*) FROM (SELECT 1 FROM "
											+ table
											+ " WHERE lower(coalesce(status, '')) "
											+ "NOT IN ('', 'not set') AND NOT (day = ? AND "
											+ "replace(monthyear, 'Sept', 'Sep') = ?) LIMIT "
											+ HISTORY_DAYS + ")",
									new String[]{currentDay, currentMonth});
						} catch (RuntimeException ignored) {
							continue; // a table that cannot be queried is skipped
						}
						try {
							// Counts add up across tables. For example, 2 days in one subject and
							// 1 in another make 3, which is enough.
							resolved += cursor.moveToFirst() ? cursor.getLong(0) : 0;
						} finally {
							cursor.close();
						}
						if (resolved >= HISTORY_DAYS) {
							return true;
						}
					}
					return false;
				} finally {
					subjects.close();
				}
			});
		} catch (RuntimeException e) {
			// A failure counts as no history, so the guide carries on.
			return false;
		}
	}

	/**
	 * Turns off the old first-start tips that are still pending and remembers which ones
	 * were held, so a skip can give them back.
	 */
	private static void holdOldTips(Context context) {
		SharedPreferences default_prefs =
				context.getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		StringBuilder held = new StringBuilder(prefs(context).getString(KEY_HELD_TIPS, ""));
		SharedPreferences.Editor tips = default_prefs.edit();
		for (String flag : OLD_TIPS) {
			// Flags already false are left alone and not recorded, so a skip never turns back on a
			// tip the user has seen. A missing flag counts as pending.
			if (!default_prefs.getBoolean(flag, true)) {
				continue;
			}
			// A flag already in the held list is not added again, so repeated holds from restarts
			// keep the list free of duplicates.
			if (held.indexOf(flag) < 0) {
				tips.putBoolean(flag, false);
				held.append(flag).append(',');
			}
		}
		tips.apply();
		prefs(context).edit().putString(KEY_HELD_TIPS, held.toString()).apply();
	}

	/**
	 * Whether the home screen is what the user is looking at: no other screen, selection
	 * bar or open drawer covers it.
	 */
	private boolean homeIsInFront() {
		View container = home.findViewById(R.id.screen_container);
		if (container != null && container.getVisibility() == View.VISIBLE) {
			return false;
		}
		View selectionBar = home.findViewById(R.id.selection_action_bar);
		if (selectionBar != null && selectionBar.getVisibility() == View.VISIBLE) {
			return false;
		}
		View drawer = home.findViewById(R.id.drawer);
		// A missing drawer, or one that is not a DrawerLayout, counts as closed; a drawer still
		// sliding counts as open.
		return !(drawer instanceof DrawerLayout)
				|| !((DrawerLayout) drawer).isDrawerVisible(GravityCompat.START);
	}

	/**
	 * Whether a month is the current one — only then can today be a step.
	 */
	private static boolean isThisMonth(Calendar month) {
		Calendar today = Calendar.getInstance();
		return month != null && month.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& month.get(Calendar.MONTH) == today.get(Calendar.MONTH);
	}

	/**
	 * Moves the guide on from the saved state and tells what to do next: hide, show the
	 * current step, or finish.
	 */
	static Next progress(Context context, boolean touchedToday) {
		State state = state(context);
		if (!active(state)) {
			return Next.HIDE;
		}
		// Unless the guide was restarted by hand, a user with HISTORY_DAYS marked days elsewhere
		// is taken as already set up. The guide completes quietly and the held tips are dropped,
		// not given back.
		if (!prefs(context).getBoolean(KEY_MANUAL, false) && hasHistory(context)) {
			setState(context, State.COMPLETED);
			prefs(context).edit().remove(KEY_HELD_TIPS).apply();
			return Next.HIDE;
		}
		List<String> names = Repositories.attendance(context.getApplicationContext())
				.getAllSubjectNames();
		// A subject already present while waiting for the first one means the user needs no guide,
		// unless the restart was manual.
		if (state == State.ADD_SUBJECT && !names.isEmpty()
				&& !prefs(context).getBoolean(KEY_MANUAL, false)) {
			setState(context, State.COMPLETED);
			prefs(context).edit().remove(KEY_HELD_TIPS).apply();
			return Next.HIDE;
		}
		if (state == State.MARK_ATTENDANCE) {
			String subject = prefs(context).getString(KEY_SUBJECT, null);
			// All subjects were removed mid-guide, so the guide goes back to adding one and still
			// returns SHOW.
			if (names.isEmpty()) {
				prefs(context).edit().remove(KEY_SUBJECT).apply();
				setState(context, State.ADD_SUBJECT);
			} else if (subject == null || !names.contains(subject)) {
				// The followed subject is gone. The first one is followed with a fresh baseline,
				// and marking is checked again on a later refresh.
				beginMarking(context, names.get(0));
			} else if (marked(context, touchedToday)) {
				return Next.DONE;
			}
		}
		return Next.SHOW;
	}

	private void removeSpotlight() {
		if (spotlight != null) {
			spotlight.detach();
			spotlight = null;
		}
	}

	/**
	 * Starts the guide again on request: at marking today when a subject exists, otherwise
	 * at adding the first subject.
	 */
	static void restart(Context context) {
		List<String> names;
		try {
			names = Repositories.attendance(context.getApplicationContext()).getAllSubjectNames();
		} catch (RuntimeException e) {
			names = null;
		}
		// KEY_MANUAL keeps the history and existing-subject checks in progress() from ending a
		// requested guide at once.
		SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_MANUAL, true);
		if (names != null && !names.isEmpty()) {
			// The state is applied before beginMarking writes the subject and baseline, so both
			// land in the same prefs file.
			editor.putString(KEY_STATE, State.MARK_ATTENDANCE.name()).apply();
			beginMarking(context, names.get(0));
		} else {
			// With no subject, or when the names could not be read, the guide starts at adding a
			// subject and forgets the followed one.
			editor.remove(KEY_SUBJECT).putString(KEY_STATE, State.ADD_SUBJECT.name()).apply();
		}
		holdOldTips(context);
	}

	/**
	 * Follows a subject and records today's status for it as the baseline.
	 */
	private static void beginMarking(Context context, String subject) {
		String status = todayStatus(context, subject);
		prefs(context).edit().putString(KEY_SUBJECT, subject)
				.putString(KEY_BASELINE, status == null ? "" : status)
				.putString(KEY_BASELINE_DAY, todayKey()).apply();
	}

	private void showDone() {
		// Nothing is added to an activity that is going away.
		if (home.isFinishing() || home.isDestroyed()) {
			return;
		}
		ViewGroup content = home.findViewById(android.R.id.content);
		if (content == null) {
			return;
		}
		LinearLayout card = new LinearLayout(home);
		card.setOrientation(LinearLayout.HORIZONTAL);
		card.setGravity(android.view.Gravity.CENTER_VERTICAL);
		card.setPadding(dp(16), dp(12), dp(16), dp(12));
		GradientDrawable background = new GradientDrawable();
		background.setColor(ContextCompat.getColor(home, R.color.card_bg));
		background.setCornerRadius(dp(12));
		background.setStroke(dp(1), ContextCompat.getColor(home, R.color.tour_accent));
		card.setBackground(background);
		card.setElevation(dp(6));
		ImageView icon = new ImageView(home);
		icon.setImageResource(R.drawable.ic_present);
		card.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
		TextView text = new TextView(home);
		text.setText(MSG_DONE);
		text.setTextColor(ContextCompat.getColor(home, R.color.text_primary));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		text.setTypeface(SafeFonts.get(home, R.font.source_sans_pro));
		text.setPadding(dp(12), 0, 0, 0);
		card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
				1));
		// Width is the screen less 32dp, capped at 400dp. For example, a 360dp screen gives a
		// 328dp card.
		FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(
				Math.min(home.getResources().getDisplayMetrics().widthPixels - dp(32), dp(400)),
				ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM
						| android.view.Gravity.CENTER_HORIZONTAL);
		View main = home.findViewById(R.id.main_container);
		// Lifted above the main container while it shows, so the card does not cover it.
		placement.bottomMargin = dp(24) + (main != null && main.isShown() ? main.getHeight() : 0);
		content.addView(card, placement);
		card.announceForAccessibility(MSG_DONE);
		Runnable hide = () -> {
			if (animationsOn()) {
				card.animate().alpha(0f).setDuration(220).withEndAction(
						() -> content.removeView(card)).start();
			} else {
				content.removeView(card);
			}
		};
		if (animationsOn()) {
			card.setAlpha(0f);
			card.setTranslationY(dp(12));
			card.setScaleX(0.96f);
			card.setScaleY(0.96f);
			card.animate().alpha(1f).translationY(0).scaleX(1f).scaleY(1f).setDuration(220).start();
			icon.setScaleX(0.4f);
			icon.setScaleY(0.4f);
			icon.animate().scaleX(1f).scaleY(1f).setStartDelay(120).setDuration(260).setInterpolator(
					new OvershootInterpolator(2f)).start();
		}
		// The done card removes itself after 3.5 seconds, fading out when animations are on.
		card.postDelayed(hide, 3500);
	}

	private void showStep() {
		// A surface is added only between onResume and onPause. It is created once over the whole
		// content; later calls only trigger a new pre-draw.
		if (!resumed || home.isFinishing() || home.isDestroyed()) {
			return;
		}
		if (spotlight == null) {
			ViewGroup content = home.findViewById(android.R.id.content);
			if (content == null) {
				return;
			}
			content.addView(spotlight = new Spotlight(home),
					new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
		}
		spotlight.invalidate();
	}

	/**
	 * The card's skip button: ends the guide and removes the spotlight.
	 */
	private void skip() {
		skip(home);
		removeSpotlight();
	}

	static void skip(Context context) {
		setState(context, State.SKIPPED);
		giveBackOldTips(context);
		prefs(context).edit().remove(KEY_MANUAL).apply();
	}

	/**
	 * The saved state: NOT_STARTED when none is saved, COMPLETED when the saved value is
	 * not a known state.
	 */
	static State state(Context context) {
		String stored = prefs(context).getString(KEY_STATE, null);
		if (stored == null) {
			return State.NOT_STARTED;
		}
		try {
			return State.valueOf(stored);
		} catch (IllegalArgumentException unknown) {
			// An unknown saved name reads as COMPLETED, so a damaged value never restarts the
			// guide.
			return State.COMPLETED;
		}
	}

	/**
	 * Moves from adding a subject to marking it once the first subject has been added.
	 */
	static boolean subjectAdded(Context context, String subject) {
		// Only the first subject added while waiting for one moves the guide on; later additions
		// return false.
		if (state(context) != State.ADD_SUBJECT || subject == null) {
			return false;
		}
		setState(context, State.MARK_ATTENDANCE);
		beginMarking(context, subject);
		return true;
	}

	void decide(boolean databaseEmpty) {
		try {
			decide(home, databaseEmpty);
		} catch (RuntimeException e) {
			Log.w(TAG, "Onboarding guide: not decided", e);
		}
	}

	/**
	 * Shows the guide's hint in the add-subject dialog while the first subject is being
	 * added.
	 */
	void onAddSubjectDialog(View dialog) {
		try {
			if (state(home) != State.ADD_SUBJECT || dialog == null) {
				return;
			}
			TextView text = dialog.findViewById(R.id.prompt_text_view_2);
			if (text != null) {
				text.setText(MSG_ADD_DIALOG);
				text.setVisibility(View.VISIBLE);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "Onboarding guide: dialog tip not shown", e);
		}
	}

	void onPause() {
		resumed = false;
		try {
			removeSpotlight();
		} catch (RuntimeException e) {
			spotlight = null;
		}
	}

	void onResume() {
		resumed = true;
		refresh();
	}

	void onSubjectAdded(String subject) {
		try {
			if (subjectAdded(home, subject)) {
				// The tap flag is reset only when the state actually moved, so a tap made before
				// this subject existed is not counted.
				tappedToday = false;
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "Onboarding guide: step not moved on", e);
		}
	}

	void refresh() {
		try {
			switch (progress(home, tappedToday)) {
				case SHOW:
					showStep();
					break;
				case DONE:
					finish();
					break;
				case HIDE:
				default:
					removeSpotlight();
					break;
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "Onboarding guide: step not shown", e);
			removeSpotlight();
		}
	}

	/**
	 * One drawn step: a view to point at, the words to point with, and whether to cut a
	 * hole over the view.
	 */
	private static final class Step {
		final boolean hole;
		final String message;
		final View target;

		Step(View target, String message, boolean hole) {
			this.target = target;
			this.message = message;
			this.hole = hole;
		}
	}

	/**
	 * The states of the guide. A manual restart and the no-subject recovery path may
	 * reopen ADD_SUBJECT, but normal new-user detection stays blocked once COMPLETED or
	 * SKIPPED is stored.
	 */
	enum State {
		NOT_STARTED, ADD_SUBJECT, MARK_ATTENDANCE, COMPLETED, SKIPPED
	}

	/**
	 * The spotlight surface: a scrim with a hole cut over the target, a ring around that
	 * hole, and the words in a card placed below the hole, or above it when there is no
	 * room below. Only the card takes touches, and the surface itself is not important
	 * for accessibility.
	 */
	private final class Spotlight extends FrameLayout
			implements ViewTreeObserver.OnPreDrawListener,
			ViewTreeObserver.OnWindowFocusChangeListener {

		private final Paint scrim = new Paint(Paint.ANTI_ALIAS_FLAG);

		private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

		private final Path path = new Path();

		private final RectF hole = new RectF();

		private final Rect banner = new Rect();

		private final int[] at = new int[2];
		private final int[] mine = new int[2];

		private boolean bannerCut;

		private final LinearLayout card;

		private final TextView text;

		private boolean holeShown;

		private boolean placed;

		private int placedHeight;

		private int placedWidth;

		private String shownMessage;

		Spotlight(Context context) {
			super(context);
			setWillNotDraw(false);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			scrim.setColor(Color.argb(110, 0, 0, 0));
			ring.setStyle(Paint.Style.STROKE);
			ring.setStrokeWidth(dp(2));
			ring.setColor(ContextCompat.getColor(context, R.color.tour_accent));
			card = new LinearLayout(context);
			card.setOrientation(LinearLayout.VERTICAL);
			card.setPadding(dp(16), dp(12), dp(8), dp(4));
			GradientDrawable background = new GradientDrawable();
			background.setColor(ContextCompat.getColor(context, R.color.card_bg));
			background.setCornerRadius(dp(12));
			card.setBackground(background);
			card.setElevation(dp(6));
			// A clickable card keeps taps on it from reaching views beneath. The surface itself is
			// not clickable, so touches elsewhere pass through to the home screen.
			card.setClickable(true);
			card.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
			text = new TextView(context);
			text.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			text.setTypeface(SafeFonts.get(context, R.font.source_sans_pro));
			text.setPadding(0, 0, dp(8), 0);
			card.addView(text);
			TextView skip = new TextView(context);
			skip.setText("Skip guide");
			skip.setAllCaps(false);
			skip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			skip.setTextColor(ContextCompat.getColor(context, R.color.tour_accent));
			skip.setGravity(android.view.Gravity.CENTER);
			skip.setMinHeight(dp(44));
			skip.setPadding(dp(12), 0, dp(12), 0);
			TypedValue ripple = new TypedValue();
			context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple,
					true);
			skip.setBackgroundResource(ripple.resourceId);
			skip.setContentDescription("Skip the guide");
			skip.setOnClickListener(v -> OnboardingGuide.this.skip());
			LinearLayout.LayoutParams skipLayout =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			skipLayout.gravity = Gravity.END;
			card.addView(skip, skipLayout);
			addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
			// Hidden until the first placement in onPreDraw.
			card.setVisibility(View.INVISIBLE);
		}

		private void placeCard() {
			int width = getWidth();
			// The card must stay above the main container when that area is cut out; otherwise it
			// may reach the surface's bottom.
			int obscuredTop = bannerCut ? banner.top : getHeight();
			// Clamped to 360dp and to the width less 32dp, but never under 160dp. A 360dp screen
			// gives 328dp.
			int cardWidth = Math.max(dp(160), Math.min(width - dp(32), dp(360)));
			card.measure(
					View.MeasureSpec.makeMeasureSpec(cardWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.AT_MOST));
			int cardHeight = card.getMeasuredHeight();
			ViewGroup.LayoutParams params = card.getLayoutParams();
			// Layout params are set only on a change, so an unchanged width requests no new
			// layout.
			if (params.width != cardWidth) {
				params.width = cardWidth;
				card.setLayoutParams(params);
			}
			// The card goes 12dp below the hole unless it would come within 8dp of obscuredTop.
			// Then it goes 12dp above. If that rises past 8dp from the top, the side with more
			// room wins. Example: hole 300..400 on an 800px surface with a 500px card fits neither
			// side, and 300 < 400 of room below, so the card stays below.
			float top = hole.bottom + dp(12);
			if (top + cardHeight > obscuredTop - dp(8)) {
				top = hole.top - dp(12) - cardHeight;
				if (top < dp(8)) {
					top = hole.top > obscuredTop - hole.bottom
							? Math.max(dp(8), hole.top - dp(12) - cardHeight)
							: hole.bottom + dp(12);
				}
			}
			// Centred on the hole, then kept 16dp from each edge.
			float left = hole.centerX() - cardWidth / 2f;
			left = Math.max(dp(16), Math.min(left, width - dp(16) - cardWidth));
			card.setTranslationX(left);
			card.setTranslationY(top);
		}

		void detach() {
			if (getParent() instanceof ViewGroup) {
				((ViewGroup) getParent()).removeView(this);
			}
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			if (placed) {
				path.reset();
				// With EVEN_ODD, the full rectangle plus the hole covers the hole twice, so the
				// hole is left unfilled and the target shows through.
				path.setFillType(Path.FillType.EVEN_ODD);
				path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
				if (holeShown) {
					// At most 12dp, and at most half the shorter side, so a thin target gets
					// rounded ends without overlapping arcs.
					float radius = Math.min(dp(12), Math.min(hole.width(), hole.height()) / 2f);
					path.addRoundRect(hole, radius, radius, Path.Direction.CW);
				}
				// The main container's area is left out of the scrim as well.
				if (bannerCut) {
					path.addRect(banner.left, banner.top, banner.right, banner.bottom,
							Path.Direction.CW);
				}
				canvas.drawPath(path, scrim);
				if (holeShown) {
					float radius = Math.min(dp(12), Math.min(hole.width(), hole.height()) / 2f);
					canvas.drawRoundRect(hole, radius, radius, ring);
				}
			}
			// Children are drawn after the scrim, so the card sits on top of it.
			super.dispatchDraw(canvas);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Listeners are registered only while attached and removed on detach, so a removed
			// surface is never called.
			getViewTreeObserver().addOnPreDrawListener(this);
			getViewTreeObserver().addOnWindowFocusChangeListener(this);
		}

		@Override
		protected void onDetachedFromWindow() {
			getViewTreeObserver().removeOnPreDrawListener(this);
			getViewTreeObserver().removeOnWindowFocusChangeListener(this);
			super.onDetachedFromWindow();
		}

		@Override
		public boolean onPreDraw() {
			Step step = null;
			try {
				step = currentStep();
			} catch (RuntimeException ignored) {
				// treated as no step to show
			}
			// With no target on screen, everything is hidden. The surface is redrawn only if
			// something was drawn, so an idle frame costs nothing.
			if (step == null || !step.target.isShown() || step.target.getWidth() == 0) {
				if (placed || holeShown || card.getVisibility() == View.VISIBLE) {
					holeShown = false;
					placed = false;
					card.setVisibility(View.INVISIBLE);
					shownMessage = null;
					invalidate();
				}
				return true;
			}
			// The surface has not been laid out yet.
			if (getWidth() == 0 || getHeight() == 0) {
				return true;
			}
			getLocationInWindow(mine);
			step.target.getLocationInWindow(at);
			float pad = dp(4);
			// Both positions are in window coordinates, so the difference places the hole in the
			// surface. A target at x=100 on a surface at x=0 gives a left edge of 96.
			float newLeft = at[0] - mine[0] - pad;
			float newTop = at[1] - mine[1] - pad;
			float newRight = newLeft + step.target.getWidth() + 2 * pad;
			float newBottom = newTop + step.target.getHeight() + 2 * pad;
			View main = home.findViewById(R.id.main_container);
			boolean showing = main != null && main.isShown() && main.getHeight() > 0;
			int newBannerLeft = 0, newBannerTop = 0, newBannerRight = 0, newBannerBottom = 0;
			if (showing) {
				main.getLocationInWindow(at);
				newBannerLeft = at[0] - mine[0];
				newBannerTop = at[1] - mine[1];
				newBannerRight = newBannerLeft + main.getWidth();
				newBannerBottom = newBannerTop + main.getHeight();
			}
			// onPreDraw runs before every frame; when nothing drawn has changed, there is
			// nothing to place again.
			if (placed && showing == bannerCut
					&& (!showing || (banner.left == newBannerLeft && banner.top == newBannerTop
							&& banner.right == newBannerRight && banner.bottom == newBannerBottom))
					&& hole.left == newLeft && hole.top == newTop && hole.right == newRight
					&& hole.bottom == newBottom && holeShown == step.hole
					&& step.message.equals(shownMessage) && placedWidth == getWidth()
					&& placedHeight == getHeight()) {
				return true;
			}
			placedWidth = getWidth();
			placedHeight = getHeight();
			bannerCut = showing;
			banner.set(newBannerLeft, newBannerTop, newBannerRight, newBannerBottom);
			hole.set(newLeft, newTop, newRight, newBottom);
			holeShown = step.hole;
			// True when the message is the same as the one already shown. The card is made
			// visible, faded in and announced only for a new message, so moving the hole over the
			// same words does not repeat the announcement.
			boolean sameMessage = step.message.equals(shownMessage);
			shownMessage = step.message;
			text.setText(step.message);
			card.setContentDescription(step.message);
			placeCard();
			placed = true;
			if (!sameMessage) {
				card.setVisibility(View.VISIBLE);
				if (animationsOn()) {
					card.setAlpha(0f);
					card.animate().alpha(1f).setDuration(180).start();
				}
				card.announceForAccessibility(step.message);
			}
			invalidate();
			return false; // skip this frame; the next one draws the new placement
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Focus decides whether currentStep() draws anything, so a new pre-draw is needed.
			invalidate();
		}
	}

	/**
	 * What a refresh decides: nothing to show, show the current step, or the work is
	 * done.
	 */
	enum Next {
		HIDE, SHOW, DONE
	}

	/**
	 * Whether motion may be drawn at all. Below API 26 the setting does not exist and
	 * animation is always on.
	 */
	private boolean animationsOn() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
				|| ValueAnimator.areAnimatorsEnabled();
	}

}
