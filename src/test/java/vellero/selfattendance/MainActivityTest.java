/*
 * Drives MainActivity through Robolectric as a user would, checking the home list, the selection
 * bar, the sort menu, the drawer, the onboarding guide and deep links against the database reached
 * through MainActivity.subjectDBHandler. setUp clears the repositories for each test's new
 * application. Most tests then mark the first start as done and call start, which builds the
 * activity and waits for its background start work before anything is read. The helpers lay the
 * list out at a fixed size so RecyclerView creates its rows, then find rows, dialogs and buttons
 * by their text. Subjects added straight through the handler appear only after updateData.
 */
package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.Repositories;

/** The home screen, run as a user would: first start, subjects, selection, order, drawer, deep links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The current test's application, used for the shared preferences and for building intents.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test has a new application; the repository must not keep the last one's.
        Repositories.resetForTests();
    }

    /**
     * commit writes synchronously, so the flag is already stored when the activity reads it and no
     * tour is launched.
     */
    private void notFirstStart() {
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("firstStart", false).commit();
    }

    private MainActivity start() {
        // setup takes the activity through create, start and resume before the start work is
        // awaited.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        startWorkDone();
        return home;
    }

    /** Waits for the start's snapshot and backup work, which holds the database closed a moment. */
    private static void startWorkDone() {
        try {
            // Waiting on an empty task returns once the executor has reached it, so work queued
            // ahead of it has been picked up first.
            BackupWork.EXECUTOR.submit(() -> { }).get();
        } catch (Exception e) {
            // Checked failures from the wait become test failures.
            throw new AssertionError(e);
        }
        // Runs what the background work posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }

    private static void addSubjects(String... names) {
        for (String name : names) {
            Subject subject = new Subject();
            subject.setSubject_name(name);
            // Written straight to the database, so the visible list stays stale until the caller
            // runs updateData.
            MainActivity.subjectDBHandler.addSubject(subject);
        }
    }

    private static String today(String subject) {
        // Builds the same keys the activity marks with: the month-year key from monthYearFromDate
        // and the day of the month as a string. An unmarked day reads as "", as the tests assert.
        Calendar now = Calendar.getInstance();
        return MainActivity.subjectDBHandler.getStatus(subject, MainActivity.monthYearFromDate(now),
                String.valueOf(now.get(Calendar.DAY_OF_MONTH)));
    }

    /** The names of the rows on the list, top to bottom. */
    private static List<String> rows(MainActivity home) {
        RecyclerView list = home.findViewById(R.id.subject_list);
        // RecyclerView has no child rows until it is measured and laid out. A 1080x1920 area holds
        // the few rows these tests add; rows past the bottom would not be listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        // Child order follows screen order for this vertical list.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.subject_name)).getText().toString());
        }
        return names;
    }

    private static View row(MainActivity home, String name) {
        RecyclerView list = home.findViewById(R.id.subject_list);
        // Called only for its layout pass, so the rows exist before they are searched.
        rows(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // contentEquals compares against the CharSequence without converting it first.
            if (name.contentEquals(((TextView) child.findViewById(R.id.subject_name)).getText())) {
                return child;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs handlers the click posted, so the caller can assert on their effects.
        ShadowLooper.idleMainLooper();
    }

    /** Types into the name dialog and presses its button. */
    private static Dialog name(String text) {
        // Takes the most recently shown dialog, so the caller must already have opened the name
        // prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextInputLayout field = dialog.findViewById(R.id.prompt_edit_text_0);
        // The text is set exactly as given; trimming and checks belong to the dialog, so " Maths "
        // is listed as "Maths".
        field.getEditText().setText(text);
        dialog.findViewById(R.id.prompt_add).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.warning_prompt_continue).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean hasText(View view, String text) {
        // isShown also needs every ancestor to be visible, so text in a hidden view does not
        // count. The search runs depth-first through every group.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static Button button(Dialog dialog, String label) {
        List<View> found = new ArrayList<>();
        // findViewsWithText matches text contained anywhere in a view, ignoring case, so "DONE"
        // also finds a "Done" label. The double cast fits the List into the ArrayList parameter.
        dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, label,
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Non-button views with the same text, such as a title, are skipped.
            if (view instanceof Button) return (Button) view;
        }
        throw new AssertionError("no button " + label);
    }

    /** The tour on the first start, then the guide asks for a subject; no tour later. */
    @Test
    public void firstStartShowsTheTourThenTheGuide() {
        // firstStart is unset here, so the activity starts the tour for a result.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = first.get();
        ShadowActivity.IntentForResult tourStart = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AppTourActivity.class.getName(), tourStart.intent.getComponent().getClassName());

        AppTourActivity tour = Robolectric.buildActivity(AppTourActivity.class, tourStart.intent).setup().get();
        ViewPager2 pager = tour.findViewById(R.id.tour_pager);
        Button next = tour.findViewById(R.id.tour_next);
        // Seven pages: six Next presses move from index 0 to index 6, the last page.
        assertEquals(7, pager.getAdapter().getItemCount());
        for (int page = 0; page < 6; page++) {
            assertEquals("Next", next.getText().toString());
            click(tour, R.id.tour_next);
        }
        assertEquals(6, pager.getCurrentItem());
        assertEquals("Get started", next.getText().toString());
        // Skip is disabled on the last page, where only Get started remains.
        assertFalse(tour.findViewById(R.id.tour_skip).isEnabled());
        click(tour, R.id.tour_next);
        assertTrue(tour.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tour).getResultCode());
        // Robolectric does not pass the tour's result back by itself; receiveResult hands it to
        // the home screen.
        shadowOf(home).receiveResult(tourStart.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("firstStart", true));
        assertEquals(OnboardingGuide.State.ADD_SUBJECT, OnboardingGuide.state(home));
        // Focus, a full layout and a pre-draw dispatch run before the guide's texts are looked for
        // on screen.
        first.windowFocusChanged(true);
        View decor = home.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        decor.getViewTreeObserver().dispatchOnPreDraw();
        assertTrue(hasText(decor, "Let's create your first subject."));
        assertTrue(hasText(decor, "Tap + to add a subject, like a class or your workplace."));
        // The first instance is destroyed before the second start, which must launch no tour now
        // that firstStart is false.
        first.pause().stop().destroy();

        MainActivity later = start();
        assertNull(shadowOf(later).getNextStartedActivityForResult());
    }

    /** The add button lists the new subject with its percentage; empty or taken names are refused. */
    @Test
    public void addSubjectFromTheToolbar() {
        notFirstStart();
        MainActivity home = start();
        // The suggestion shows while the list is empty.
        assertEquals(View.VISIBLE, home.findViewById(R.id.suggestion_text).getVisibility());

        click(home, R.id.add_subject);
        // A name of spaces only is refused: the dialog stays open with an error on the field.
        Dialog dialog = name("   ");
        assertTrue(dialog.isShowing());
        assertEquals("Please enter a name.", ((TextInputLayout) dialog.findViewById(R.id.prompt_edit_text_0)).getError());
        // the guide's hint shows in the dialog while the first subject is awaited
        assertTrue(hasText(dialog.findViewById(R.id.input_prompt_root_layout), "Type a name"));
        name(" Maths ");
        assertFalse(dialog.isShowing());

        assertEquals(List.of("Maths"), rows(home));
        // With no marked days the percentage reads 0%.
        assertEquals("0%", ((TextView) row(home, "Maths").findViewById(R.id.subject_row_progress_percent)).getText().toString());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.suggestion_text).getVisibility());
        assertEquals(OnboardingGuide.State.MARK_ATTENDANCE, OnboardingGuide.state(home));

        // the guide ends once today is marked in the subject's calendar
        row(home, "Maths").performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.calendar_fragment_container).getVisibility());
        // Marks today straight in the database. Closing the calendar with back then refreshes the
        // guide and the row: 1 present of 1 day gives 100%.
        MainActivity.subjectDBHandler.addAttendance(MainActivity.monthYearFromDate(Calendar.getInstance()),
                String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), "present", "Maths");
        home.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(OnboardingGuide.State.COMPLETED, OnboardingGuide.state(home));
        assertEquals("100%", ((TextView) row(home, "Maths").findViewById(R.id.subject_row_progress_percent)).getText().toString());

        click(home, R.id.add_subject);
        // The duplicate check keeps the dialog open with an error and adds no second row.
        Dialog again = name("Maths");
        assertTrue(again.isShowing());
        assertEquals("A subject with this name already exists.",
                ((TextInputLayout) again.findViewById(R.id.prompt_edit_text_0)).getError());
        assertEquals(1, rows(home).size());
    }

    /** Long press selects; the bar marks, renames, resets, deletes and selects all. */
    @Test
    public void selectionModeActsOnTheSelectedSubjects() {
        notFirstStart();
        MainActivity home = start();
        addSubjects("Work", "Gym", "Music");
        // Reloads the list after the direct inserts.
        home.updateData();
        OnboardingGuide.restart(home); // the guide follows Work, not yet marked today
        View bar = home.findViewById(R.id.selection_action_bar);
        TextView count = home.findViewById(R.id.selection_count);

        // A long press starts selection with that row. While selecting, a plain click toggles a
        // row instead of opening it, as the empty started-activity check shows.
        row(home, "Work").performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("1 selected", count.getText().toString());
        row(home, "Gym").performClick();
        assertEquals("2 selected", count.getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
        click(home, R.id.action_present);
        // Each bar action ends the selection.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(OnboardingGuide.State.COMPLETED, OnboardingGuide.state(home));
        assertEquals("present", today("Work"));
        assertEquals("present", today("Gym"));
        // Music was never selected, so it has no mark for today.
        assertEquals("", today("Music"));
        // Gym has 1 present day of 1, which shows as 100%.
        assertEquals("100%", ((TextView) row(home, "Gym").findViewById(R.id.subject_row_progress_percent)).getText().toString());

        row(home, "Music").performLongClick();
        click(home, R.id.action_half_day);
        assertEquals("half day", today("Music"));
        // The selection ended after half day, so Music is selected again; the absent mark replaces
        // the half-day mark.
        row(home, "Music").performLongClick();
        click(home, R.id.action_absent);
        assertEquals("absent", today("Music"));

        row(home, "Gym").performLongClick();
        click(home, R.id.action_rename);
        name("Swimming");
        assertTrue(rows(home).contains("Swimming"));
        assertFalse(rows(home).contains("Gym"));
        // The rename keeps the attendance: Swimming holds the present mark Gym had.
        assertEquals("present", today("Swimming"));

        row(home, "Work").performLongClick();
        click(home, R.id.action_select_all);
        assertEquals("3 selected", count.getText().toString());
        click(home, R.id.action_reset);
        // Reset asks for confirmation; afterwards all three subjects remain, but today's marks are
        // cleared.
        confirm();
        assertEquals(3, rows(home).size());
        assertEquals("", today("Work"));

        row(home, "Music").performLongClick();
        // Clicking the only selected row deselects it, and an empty selection hides the bar.
        row(home, "Music").performClick();
        assertEquals(View.GONE, bar.getVisibility());
        row(home, "Music").performLongClick();
        click(home, R.id.selection_close);
        assertEquals(View.GONE, bar.getVisibility());

        OnboardingGuide.restart(home);
        // The toolbar's present_all marks every subject without a selection and completes the
        // restarted guide.
        shadowOf(home).clickMenuItem(R.id.present_all);
        ShadowLooper.idleMainLooper();
        assertEquals(OnboardingGuide.State.COMPLETED, OnboardingGuide.state(home));
        assertEquals("present", today("Music"));
        assertEquals("present", today("Work"));
        shadowOf(home).clickMenuItem(R.id.absent_all);
        ShadowLooper.idleMainLooper();
        assertEquals("absent", today("Swimming"));

        row(home, "Work").performLongClick();
        click(home, R.id.action_select_all);
        click(home, R.id.action_delete);
        confirm();
        // Deleting every subject empties the list and brings the suggestion back.
        assertEquals(List.of(), rows(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.suggestion_text).getVisibility());
    }

    /** Rename needs exactly one subject selected. */
    @Test
    public void renameNeedsExactlyOneSubject() {
        notFirstStart();
        MainActivity home = start();
        addSubjects("Work", "Gym");
        home.updateData();
        row(home, "Gym").performLongClick();
        row(home, "Work").performClick();
        // With two rows selected, rename is disabled.
        assertFalse(home.findViewById(R.id.action_rename).isEnabled());
    }

    /** Each order, the user's own one, and the choice kept across a restart. */
    @Test
    public void orderIsChosenAndKept() throws Exception {
        notFirstStart();
        // The controller is kept so this instance can be destroyed before the restart below.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = first.get();
        startWorkDone();
        addSubjects("beta", "Alpha", "gamma");
        home.updateData();

        shadowOf(home).clickMenuItem(R.id.by_name);
        assertEquals(List.of("Alpha", "beta", "gamma"), rows(home));
        shadowOf(home).clickMenuItem(R.id.by_time);
        // By time puts the newest first: the subjects were added as beta, Alpha, gamma, so they
        // are listed as gamma, Alpha, beta.
        assertEquals(List.of("gamma", "Alpha", "beta"), rows(home));

        // latest attendance day first
        MainActivity.subjectDBHandler.addAttendance(MainActivity.monthYearFromDate(Calendar.getInstance()),
                String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), "present", "beta");
        shadowOf(home).clickMenuItem(R.id.by_activity);
        assertEquals("activity", MainActivity.sortMethod);
        // beta is the only subject with attendance, so it comes first.
        assertEquals("beta", rows(home).get(0));

        // last modified first; a name added again adds nothing and changes no order
        ageChanges();
        MainActivity.subjectDBHandler.addAttendance(MainActivity.monthYearFromDate(Calendar.getInstance()),
                String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), "absent", "Alpha");
        // A second aging puts Alpha's mark an hour back too. If adding beta again touched beta's
        // time, beta would now be newest and come first, so Alpha in first place shows the
        // repeated add changed nothing.
        ageChanges();
        addSubjects("beta");
        shadowOf(home).clickMenuItem(R.id.by_modified);
        assertEquals("modified", MainActivity.sortMethod);
        assertEquals("Alpha", rows(home).get(0));

        // the user's own order: move the first subject down once
        shadowOf(home).clickMenuItem(R.id.rearrange_subjects);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rearrange list has no known id, so the dialog's views are walked until the first
        // RecyclerView.
        RecyclerView arrange = findRecycler(dialog.getWindow().getDecorView());
        // Lays out the dialog's list so its rows exist before one is clicked.
        arrange.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        arrange.layout(0, 0, 1000, 1000);
        // Captures the by-modified order, which the manual move starts from.
        List<String> before = rows(home);
        ViewGroup firstRow = (ViewGroup) arrange.getChildAt(0);
        // The fourth child of the first row is taken as the move-down control, so this depends on
        // the child order of the row layout.
        firstRow.getChildAt(3).performClick();
        button(dialog, "DONE").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("manual", MainActivity.sortMethod);
        // Moving the first subject down once swaps the first two.
        assertEquals(List.of(before.get(1), before.get(0), before.get(2)), rows(home));

        first.pause().stop().destroy();
        // sortMethod is static, so overwriting it here shows that the next start reads the saved
        // choice and not the value left in memory.
        MainActivity.sortMethod = "modified";
        MainActivity again = start();
        assertEquals("manual", MainActivity.sortMethod);
        assertEquals(List.of(before.get(1), before.get(0), before.get(2)), rows(again));

        shadowOf(again).clickMenuItem(R.id.by_name);
        // A fresh start must keep the newly chosen name order.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("name", MainActivity.sortMethod);
    }

    /** Puts every subject's last change an hour back, so the next change is newer on any clock. */
    private static void ageChanges() {
        MainActivity.subjectDBHandler.withDatabase(true, db -> {
            // 3600000 ms is one hour, so a change made next has a later time even when the clock
            // steps coarsely.
            db.execSQL("UPDATE sa_subject_meta SET modified_at = modified_at - 3600000");
            return null;
        });
    }

    private static RecyclerView findRecycler(View view) {
        // Depth-first search that returns the first RecyclerView found, or null when there is
        // none.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Feedback with the opt-in report goes to another app; demo replays the tour. */
    @Test
    public void drawerSendsFeedbackAndReplaysTheTour() throws Exception {
        notFirstStart();
        MainActivity home = start();
        NavigationView navigation = home.findViewById(R.id.navigation);
        // Runs the drawer item as a tap on it would.
        navigation.getMenu().performIdentifierAction(R.id.send_feedback, 0);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        button(dialog, "SEND").performClick();
        assertTrue(dialog.isShowing()); // no message yet
        TextInputLayout message = (TextInputLayout) findTyped(dialog.getWindow().getDecorView(), TextInputLayout.class);
        message.getEditText().setText("Love the widget");
        CheckBox report = (CheckBox) findTyped(dialog.getWindow().getDecorView(), CheckBox.class);
        // The report is opt-in, so the box starts unchecked.
        assertFalse(report.isChecked());
        report.setChecked(true);
        // Polls until the check box carries a tag, at most 200 rounds of 20 ms (about 4 s), idling
        // the main looper each round so work posted back to it runs.
        for (int wait = 0; wait < 200 && report.getTag() == null; wait++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        button(dialog, "SEND").performClick();
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The typed message comes first, then a blank line and a "---" line before the rest of the
        // text.
        assertTrue(text.startsWith("Love the widget\n\n---\n"));

        navigation.getMenu().performIdentifierAction(R.id.demo, 0);
        // Demo starts the tour for a result even though the first start is over.
        ShadowActivity.IntentForResult tourStart = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AppTourActivity.class.getName(), tourStart.intent.getComponent().getClassName());
        AppTourActivity tour = Robolectric.buildActivity(AppTourActivity.class, tourStart.intent).setup().get();
        // Skip finishes the tour from its first page.
        click(tour, R.id.tour_skip);
        assertTrue(tour.isFinishing());
    }

    private static View findTyped(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTyped(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A screen of the app for the deep-link test. */
    public static class Probe extends ScreenFragment {
        @Override
        protected void onCreateScreen(@Nullable Bundle savedState) {
            TextView text = new TextView(requireContext());
            text.setText("probe " + getIntent().getStringExtra("word"));
            ((ViewGroup) findViewById(android.R.id.content)).addView(text);
        }
    }

    /** A start naming a screen opens it over the home; startActivity routes screens. */
    @Test
    public void deepLinkOpensAScreenOverTheHome() {
        notFirstStart();
        Intent deepLink = new Intent(app, MainActivity.class)
                .putExtra(Screens.EXTRA_OPEN_SCREEN, Probe.class.getName()).putExtra("word", "one");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, deepLink).setup().get();
        startWorkDone();
        View container = home.findViewById(R.id.screen_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(hasText(container, "probe one"));

        home.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back closes the screen and keeps the activity running.
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(home.isFinishing());

        // Starting a screen class is handled inside the activity: no activity is recorded as
        // started, and the container shows the new word.
        home.startActivity(new Intent(home, Probe.class).putExtra("word", "two"));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(hasText(container, "probe two"));

        // not a screen: started as usual
        home.startActivity(new Intent(home, AppTourActivity.class));
        assertEquals(AppTourActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back closes the drawer, then the selection, then the app (the calendar: CalendarFragmentTest). */
    @Test
    public void backClosesOneLayerAtATime() {
        notFirstStart();
        MainActivity home = start();
        addSubjects("Work");
        home.updateData();
        DrawerLayout drawer = home.findViewById(R.id.drawer);

        row(home, "Work").performLongClick();
        // Opened without animation on top of an active selection.
        drawer.openDrawer(GravityCompat.START, false);
        home.getOnBackPressedDispatcher().onBackPressed();
        // the drawer slides shut
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back closed only the drawer; the selection stays.
        assertEquals(View.VISIBLE, home.findViewById(R.id.selection_action_bar).getVisibility());
        home.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.selection_action_bar).getVisibility());
        assertFalse(home.isFinishing());
        home.getOnBackPressedDispatcher().onBackPressed();
        // With nothing left open, back finishes the activity.
        assertTrue(home.isFinishing());
    }
}
