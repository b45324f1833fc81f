package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.domain.ShiftInfo;
import vellero.selfattendance.repository.Repositories;
import vellero.selfattendance.repository.ShiftRepository;
import vellero.selfattendance.repository.WorkTimeRepository;

// "Clear the day": erase a day's whole record - the attendance mark and OT,
// the custom day shift, the clocked times and the day's shift option and
// work mode - in one action, keeping what was there so it can be undone.
// The marks are read and deleted on the calling thread so the rows repaint
// at once; the rest runs on a single background thread.
final class DayClear {

    interface Done {
        // changed is true when anything was cleared; undo re-applies
        // everything the clear deleted.
        void cleared(boolean changed, Runnable undo);
    }

    /**
     * A single thread runs clear and undo work strictly in submission order. An undo's restore
     * therefore always runs after the background part of the clear it reverses.
     */
    private static final ExecutorService WORK =
            Executors.newSingleThreadExecutor();

    private DayClear() {
    }

    // day is the display form calendar rows key on; iso the same date as
    // the repositories' key; refresh repaints the calendar.
    static void clear(Activity activity, String section, String subject, String day, String iso,
                      Runnable refresh, Done done) {
        clearAll(activity, section, subject, Collections.singletonList(day),
                Collections.singletonList(iso), refresh, done);
    }

    /**
     * isos must line up with days index for index. A shorter isos list throws on the calling
     * thread before anything else is cleared.
     */
    static void clearAll(Activity activity, String section, String subject, List<String> days,
                         List<String> isos, Runnable refresh, Done done) {
        List<Before> before = new ArrayList<>();
        SubjectDBHandler db = SubjectDBHandler.getInstance(activity.getApplicationContext());
        // Synchronous capture + marker delete, then an immediate repaint:
        // the cleared days stop painting as worked before any I/O lands.
        for (int i = 0; i < days.size(); i++) {
            String day = days.get(i);
            Before capture = new Before(day, isos.get(i),
                    nonNull(Repositories.attendance().getStatus(section, subject, day)),
                    nonNull(Repositories.attendance().getOT(subject, day, section)));
            // The day's recorded shift and work mode, read while the marker
            // still exists so a cleared day can be restored identically.
            try {
                SubjectDBHandler.DayExtras recorded =
                        db.dayExtras(section, subject, day);
                if (recorded != null) {
                    capture.optionId = recorded.optionId;
                    capture.workModeId = recorded.workModeId;
                }
            } catch (RuntimeException ignored) {
                // Not captured: the clear itself must still happen.
            }
            before.add(capture);
            // The marker is deleted only after dayExtras has read the shift and work mode, which
            // need the marker to still exist.
            Repositories.attendance().deleteAttendance(subject, day, section);
        }
        // This runs on the calling thread, so clearAll must be called from the UI thread.
        refresh.run();
        Context app = activity.getApplicationContext();
        WORK.execute(() -> {
            boolean any = false;
            for (Before b : before) {
                any |= b.marked();
                // A day without an ISO date loses only its marker. Its custom shift, times, shift
                // option and work mode are all left alone.
                if (b.isoDate == null) {
                    continue;
                }
                // Capture the custom override before forgetting it.
                try {
                    ShiftRepository shifts = new ShiftRepository(app);
                    ShiftInfo custom = shifts.dayShift(section, b.isoDate);
                    // Only a custom override is kept for undo. A built-in day shift is forgotten
                    // without being restored later.
                    if (custom != null && !custom.builtIn()) {
                        b.customShift = custom.id;
                    }
                    shifts.forgetCustomDayShift(section, b.isoDate);
                } catch (RuntimeException ignored) {
                }
                try {
                    b.times = new WorkTimeRepository(app).takeDay(section, b.isoDate);
                } catch (RuntimeException ignored) {
                    b.times = null;
                }
                // Only forget a shift/work mode a day actually has to lose.
                if (b.optionId != null || b.workModeId != null) {
                try {
                    db.putDayOption(section, subject, b.day, null);
                    db.putDayWorkMode(section, subject, b.day, null);
                } catch (RuntimeException ignored) {
                }
                }
                any |= b.customShift != null || b.times != null
                        || b.optionId != null || b.workModeId != null;
            }
            boolean changed = any;
            activity.runOnUiThread(() -> {
                // If the activity is gone, done is never called, so no undo is offered. What was
                // cleared in the background stays cleared.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                refresh.run();
                // The undo uses the same Before objects that this thread filled in. They are
                // handed to the UI thread only after those writes finish.
                done.cleared(changed, () -> undo(activity, app, section, subject, before, refresh));
            });
        });
    }

    private static void undo(Activity activity, Context app, String section, String subject,
                             List<Before> before, Runnable refresh) {
        // Markers come back synchronously so the row is right under the
        // user's eyes the instant they confirm the undo.
        for (Before b : before) {
            // A status that is empty or "not set", in any case, means the day had no mark, so no
            // marker is restored.
            if (b.marked()) {
                Repositories.attendance()
                        .addOT(subject, b.day, section, b.ot.isEmpty() ? "not set" : b.ot, b.status);
            }
        }
        refresh.run();
        WORK.execute(() -> {
            for (Before b : before) {
                try {
                    if (b.customShift != null) {
                        new ShiftRepository(app).setDayShift(section, b.isoDate, b.customShift);
                    }
                } catch (RuntimeException ignored) {
                }
                try {
                    new WorkTimeRepository(app).putBack(section, b.times);
                } catch (RuntimeException ignored) {
                }
                try {
                    // Put back the shift and work mode the day had.
                    SubjectDBHandler db = SubjectDBHandler.getInstance(app);
                    if (b.optionId != null) {
                        db.putDayOption(section, subject, b.day, b.optionId);
                    }
                    if (b.workModeId != null) {
                        db.putDayWorkMode(section, subject, b.day, b.workModeId);
                    }
                } catch (RuntimeException ignored) {
                }
            }
            activity.runOnUiThread(() -> {
                // The data is restored even if the activity is gone; only the repaint is skipped.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    refresh.run();
                }
            });
        });
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static final class Before {
        final String day;
        final String isoDate;
        final String status;
        final String ot;
        String customShift;
        WorkTimeRepository.TakenDay times;
        // The day's shift and work mode ids, for putting a cleared day
        // back exactly as it was.
        String optionId;
        String workModeId;

        Before(String day, String isoDate, String status, String ot) {
            this.day = day;
            this.isoDate = isoDate;
            this.status = status;
            this.ot = ot;
        }

        boolean marked() {
            return !status.isEmpty() && !status.equalsIgnoreCase("not set");
        }
    }
}
