package vellero.selfattendance;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import vellero.selfattendance.data.SubjectDBHandler;
import vellero.selfattendance.model.Attendance;

/**
 * Backs the home-screen widget list. For every subject the user selected it
 * reports today's attendance status and the current month's number of entries
 * whose stored status starts with "present".
 */
public class AttendanceWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The widget ID in the intent is not read here. Every factory builds the same shared
        // subject list.
        return new AttendanceWidgetFactory(getApplicationContext());
    }

    static class AttendanceWidgetFactory implements RemoteViewsFactory {

        private final Context context;
        /**
         * subjects, statuses and presentCounts are parallel lists: index i of each describes the
         * same row. They are cleared and filled together.
         */
        private final List<String> subjects = new ArrayList<>();
        private final List<String> statuses = new ArrayList<>();
        private final List<Integer> presentCounts = new ArrayList<>();
        private boolean isPremium;

        AttendanceWidgetFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
            // No-op; data is loaded in onDataSetChanged().
        }

        @Override
        public void onDataSetChanged() {
            subjects.clear();
            statuses.clear();
            presentCounts.clear();

            // Read once per refresh. getViewAt() applies this value to every row.
            isPremium = AttendanceWidget.isAnyPlanPurchased(context);

            // Single date for the whole refresh.
            Calendar calendar = Calendar.getInstance();
            String monthYear = AttendanceWidget.monthYearFromDate(calendar);
            // Month and day come from one Calendar so they cannot straddle midnight.
            int todayDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            for (String subject : AttendanceWidget.getWidgetSubjects(context)) {
                // A read failure leaves this subject with what was read so far;
                // other subjects still render.
                List<Attendance> attendanceList = null;
                // Stays "" if the read fails, and the row then shows "Not marked".
                String status = "";

                try {
                    SubjectDBHandler dbHandler = new SubjectDBHandler(context);
                    status = dbHandler.getStatus(subject, monthYear,
                            String.valueOf(todayDayOfMonth));
                    attendanceList = dbHandler.getAllAttendance(subject);
                } catch (Exception e) {
                    // Ignore problems when the database has not been initialized yet.
                }

                int presentCount = 0;
                if (attendanceList != null) {
                    try {
                        for (Attendance attendance : attendanceList) {
                            // Counts only this month's entries starting with "present". Absent,
                            // half day and leave codes are not counted.
                            if (attendance.getMonthYear().equalsIgnoreCase(monthYear)
                                    && attendance.getStatus().toLowerCase().startsWith("present")) {
                                presentCount++;
                            }
                        }
                    } catch (Exception e) {
                        // Keep the count gathered so far.
                    }
                }

                // Every selected subject gets a row even if its reads failed, which keeps the
                // three lists aligned.
                subjects.add(subject);
                statuses.add(status);
                presentCounts.add(presentCount);
            }
        }

        @Override
        public void onDestroy() {
            subjects.clear();
            statuses.clear();
            presentCounts.clear();
        }

        @Override
        public int getCount() {
            return subjects.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_subject_row);
            // A position outside the current data gets an empty row.
            if (position < 0 || position >= subjects.size()) {
                return row;
            }
            String subject = subjects.get(position);
            String status = statuses.get(position);

            row.setTextViewText(R.id.row_subject, subject);
            row.setTextViewText(R.id.row_month_count,
                    String.valueOf(presentCounts.get(position)) + " present this month");
            row.setTextViewText(R.id.row_status_chip, AttendanceWidget.displayStatus(status));
            // Per-status chip color; unknown/unmarked statuses fall back to other chips.
            row.setInt(R.id.row_status_chip, "setBackgroundResource",
                    AttendanceWidget.statusChipBackground(status));

            if (isPremium) {
                row.setViewVisibility(R.id.row_buttons, View.VISIBLE);
                // Each button fills in the list's broadcast template with its
                // subject and status.
                row.setOnClickFillInIntent(R.id.row_present_button,
                        getMarkFillInIntent(subject, "present"));
                row.setOnClickFillInIntent(R.id.row_absent_button,
                        getMarkFillInIntent(subject, "absent"));
                row.setOnClickFillInIntent(R.id.row_half_day_button,
                        getMarkFillInIntent(subject, "half day"));
            } else {
                // Without a plan the buttons are hidden; tapping the row only
                // sends the subject, which the provider answers with a premium hint.
                row.setViewVisibility(R.id.row_buttons, View.GONE);
                Intent rowIntent = new Intent();
                rowIntent.putExtra(AttendanceWidget.EXTRA_SUBJECT, subject);
                // The fill-in carries no status. Through the ACTION_MARK template the tap reaches
                // the provider, which answers with the premium toast.
                row.setOnClickFillInIntent(R.id.row_root, rowIntent);
            }

            return row;
        }

        /**
         * Returns a fill-in Intent for one status button, carrying the subject and
         * status that the {@link AttendanceWidget} provider records.
         */
        private Intent getMarkFillInIntent(String subject, String status) {
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra(AttendanceWidget.EXTRA_SUBJECT, subject);
            fillInIntent.putExtra(AttendanceWidget.EXTRA_STATUS, status);
            return fillInIntent;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null shows the default loading placeholder.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the widget_subject_row layout.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
