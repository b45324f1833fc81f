/*
 * Builds the work and salary report dialog, remembers its settings, and writes the resulting PDF
 * or Excel reports to a user-picked file or folder, or to the cache for sharing. open or openFor
 * first reads subject names on the single worker thread, then loads the saved Choice and shows the
 * dialog, whose cards edit that Choice in place. Download or Share validates it, stores it, and
 * splits it into one request per file. A save parks the requests in the static pending field until
 * onActivityResult receives the picked location, so a save launch must come before its result
 * call. Report building and writing run on the same worker, and messages are posted back to the UI
 * thread.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.domain.WorkReport;
import vellero.selfattendance.report.WorkReportPdf;
import vellero.selfattendance.report.WorkReportXls;
import vellero.selfattendance.repository.Repositories;
import vellero.selfattendance.repository.WorkReportRepository;
import vellero.selfattendance.repository.WorkTimeRepository;
import vellero.selfattendance.util.MonthYearPickerDialog;

/** Work and salary report dialogs and file delivery. */
final class WorkReportDialogs {
    /**
     * Marker written into the stored parts text when PF is not chosen, so parseParts can tell a
     * choice without PF apart from a stored value that names neither PF nor this marker.
     */
    static final String NO_PF = "NO_PF";

    /** Saved subject names are joined with this character. */
    private static final String SEP = "\u001F";
    /**
     * Request codes used to launch the pickers; onActivityResult checks them to recognise its own
     * results and to tell the single-file save from the folder save.
     */
    static final int SAVE_REQUEST = 7801;
    static final int SAVE_FOLDER_REQUEST = 7802;
    /**
     * Name of the private SharedPreferences file that holds every work_report_* key read by load
     * and written by store.
     */
    private static final String STATES = "reports_activity_states";
    private static final String PDF = "application/pdf";
    private static final String XLS = "application/vnd.ms-excel";
    /**
     * Single worker thread, so subject reads, report building and file writes run one at a time,
     * in the order they were submitted, and never on the UI thread.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Indexed by zero-based month: a Calendar month is used directly, and a Choice month (1 to 12)
     * is used minus one.
     */
    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /** Waiting save request. */
    private static Pending pending;

    /**
     * Callback that withSubjects runs on the UI thread, only with a non-null, non-empty list of
     * subject names.
     */
    private interface Subjects {
        void loaded(List<String> subjects);
    }

    /**
     * Mutable settings that the dialog edits in place and that store and load keep between
     * openings; subjects of null means every subject, and month runs from 1 to 12.
     */
    static final class Choice {
        List<String> subjects;              // null = all subjects
        boolean detailed;
        WorkReportRepository.Range range = WorkReportRepository.Range.MONTH;
        int year, month;
        String from, to;                    // chosen dates when range == DATES
        EnumSet<WorkReport.Part> parts = EnumSet.allOf(WorkReport.Part.class);
        boolean excel, each;

        /**
         * Makes a one-subject copy for the one-file-per-subject mode; parts gets its own EnumSet
         * so later edits to either copy stay separate, and each is left false because a copy has a
         * single subject.
         */
        Choice copyFor(String subject) {
            Choice c = new Choice();
            c.subjects = new ArrayList<>(Arrays.asList(subject));
            c.detailed = detailed;
            c.range = range;
            c.year = year;
            c.month = month;
            c.from = from;
            c.to = to;
            c.parts = EnumSet.copyOf(parts);
            c.excel = excel;
            return c;
        }
    }

    /** State needed when the save picker returns. */
    private static final class Pending {
        /**
         * requests and fileNames are index-aligned: entry i of fileNames is the already
         * de-duplicated name for the report built from requests.get(i).
         */
        final List<WorkReportRepository.Request> requests;
        final List<String> fileNames;
        final boolean excel;

        /**
         * Keeps the lists as given, so callers must not change them after handing them over.
         */
        Pending(List<WorkReportRepository.Request> r, List<String> n, boolean x) {
            requests = r;
            fileNames = n;
            excel = x;
        }
    }

    private WorkReportDialogs() {
    }

    // One menu card: the title, and an optional icon at the end.
    private static LinearLayout card(Activity host, String title, int icon) {
        // Density turns dp values into pixels, so 50 dp becomes 150 px on a screen with density 3.
        float d = host.getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackgroundResource(R.drawable.subject_row_border);
        card.setElevation(4 * d);
        card.setClickable(true);
        card.setFocusable(true);
        TypedValue rippleValue = new TypedValue();
        // Adds the theme's touch ripple as a foreground only when the attribute resolves to a real
        // resource; otherwise the card keeps just its border background.
        if (host.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, rippleValue, true)
                && rippleValue.resourceId != 0) {
            card.setForeground(ContextCompat.getDrawable(host, rippleValue.resourceId));
        }
        // The 50 dp minimum keeps every card tall enough to tap even when its label is short.
        card.setMinimumHeight((int) (50 * d));
        card.setGravity(Gravity.CENTER_VERTICAL);

        TextView label = new TextView(host);
        label.setText(title);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        label.setTypeface(AppPrompt.font(host));
        label.setTextColor(ContextCompat.getColor(host, R.color.text_primary));
        label.setGravity(Gravity.CENTER_VERTICAL);
        // side (24 dp) serves both as the label's start padding and as the icon's width and
        // height; pad (8 dp) is the remaining label padding and the card's side margins.
        int side = (int) (24 * d), pad = (int) (8 * d);
        label.setPadding(side, pad, pad, pad);
        // Width 0 with weight 1 lets the label take all the width left over after the optional
        // icon, which keeps the icon at the end.
        card.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // An icon id of 0 means no icon; the label then stays the only child, and cardText relies
        // on it being at index 0 in both cases.
        if (icon != 0) {
            ImageView image = new ImageView(host);
            image.setImageResource(icon);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(side, side);
            ip.gravity = Gravity.CENTER_VERTICAL;
            ip.setMarginEnd((int) (12 * d));
            card.addView(image, ip);
        }
        // Cards fill the width and sit 10 dp below the view above them, leaving 8 dp at each side.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(pad, (int) (10 * d), pad, 0);
        card.setLayoutParams(cp);
        return card;
    }

    /**
     * Works because card always adds the label as its first child before any icon.
     */
    private static TextView cardText(LinearLayout card) {
        return (TextView) card.getChildAt(0);
    }

    /**
     * Gives a readable period for the chosen range; any range other than DATES or ALL_MONTHS falls
     * to the month wording.
     */
    private static String daysText(Choice choice) {
        switch (choice.range) {
            case DATES:
                return HolidayDialogs.pretty(choice.from) + " - "
                        + HolidayDialogs.pretty(choice.to);
            case ALL_MONTHS:
                return "All months";
            default:
                return monthText(choice) + " (its salary cycle, if set)";
        }
    }

    /**
     * Turns the choice into one request and one file name per report, then either shares them at
     * once or parks them in pending and opens a system picker, whose answer arrives in
     * onActivityResult.
     */
    private static void deliver(Activity host, List<String> subjects, Choice choice, boolean share) {
        List<WorkReportRepository.Request> requests = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Choice c : reports(choice, subjects)) {
            requests.add(request(host, c));
            names.add(fileName(c));
        }
        // Two copies can produce the same file name, for example subjects that differ only by
        // characters fileName replaces with underscores, so names are made distinct before they
        // are used.
        names = unique(names);
        // Sharing writes into the app cache and needs no picker, so pending is left untouched.
        if (share) {
            share(host, requests, names, choice.excel);
            return;
        }
        // Set before the picker starts; onActivityResult reads and clears it, so a second save
        // started before the first result replaces the earlier job.
        pending = new Pending(requests, names, choice.excel);
        Intent intent;
        int requestCode;
        // A single report goes through the create-document picker with its file name suggested;
        // several reports need a folder, where each file is created later under the chosen tree.
        if (requests.size() == 1) {
            intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(choice.excel ? XLS : PDF);
            intent.putExtra(Intent.EXTRA_TITLE, names.get(0));
            requestCode = SAVE_REQUEST;
        } else {
            // Read and write grants are requested on the folder because onActivityResult creates
            // and writes documents inside it.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            requestCode = SAVE_FOLDER_REQUEST;
            Toast.makeText(host, "Choose the folder for the "
                    + requests.size() + " reports.", Toast.LENGTH_SHORT).show();
        }
        // If the launch throws, for example when no app handles the intent, pending is cleared so
        // no later result picks up this job.
        try {
            startForResultIfPresent(host, intent, requestCode);
        } catch (RuntimeException e) {
            pending = null;
            Toast.makeText(host, "This phone can't save files here. Use Share instead.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the report dialog around the given Choice, which every card edits directly; persist
     * is passed on to store and decides whether the subject selection and layout are saved.
     */
    private static void dialog(Activity host, List<String> subjects, Choice choice, boolean persist) {
        View dialogView = LayoutInflater.from(host).inflate(R.layout.prompt_report_method, null);
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setView(dialogView)
                .create();
        // Clears the window background so only the layout's own rounded background shows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Colours follow the file type: one selected-card border and one button style for Excel,
        // and another pair for PDF.
        int methodSelectedBackground = choice.excel ? R.drawable.selected_method_excel_border
                : R.drawable.selected_method_pdf_border;
        int downloadButtonBackground = choice.excel ? R.drawable.ot_button_border
                : R.drawable.cancel_button_border;
        TextView fileTypeTitle = dialogView.findViewById(R.id.prompt_report_method_title);
        fileTypeTitle.setText(choice.excel ? "Download Excel" : "Download PDF");
        fileTypeTitle.setCompoundDrawablesWithIntrinsicBounds(choice.excel
                ? R.drawable.ic_save_excel_custom : R.drawable.ic_save_pdf_custom, 0, 0, 0);
        Button close = dialogView.findViewById(R.id.prompt_report_method_close);
        Button share = dialogView.findViewById(R.id.prompt_report_method_cancel);
        Button download = dialogView.findViewById(R.id.prompt_report_method_download);
        close.setBackgroundResource(downloadButtonBackground);
        share.setBackgroundResource(downloadButtonBackground);
        download.setBackgroundResource(downloadButtonBackground);
        smallIcon(host, share, choice.excel ? R.drawable.ic_share_excel : R.drawable.ic_share_pdf);
        smallIcon(host, download, choice.excel ? R.drawable.ic_save_excel_custom : R.drawable.ic_save_pdf_custom);

        LinearLayout monthCard = dialogView.findViewById(R.id.prompt_report_method_month);
        LinearLayout lifetimeCard = dialogView.findViewById(R.id.prompt_report_method_lifetime);
        LinearLayout customDateCard = dialogView.findViewById(R.id.prompt_report_method_custom_dates);
        TextView monthText = dialogView.findViewById(R.id.prompt_report_method_month_name);
        TextView customDateText = dialogView.findViewById(R.id.prompt_report_method_custom_date);
        // Redraws the period texts and marks whichever of the three period cards matches
        // choice.range; every handler that changes the period calls it afterwards.
        Runnable refreshTiming = () -> {
            monthText.setText(monthText(choice));
            customDateText.setText(choice.from != null && choice.to != null
                    ? HolidayDialogs.pretty(choice.from) + " - " + HolidayDialogs.pretty(choice.to)
                    : "Custom Date");
            monthCard.setBackgroundResource(choice.range == WorkReportRepository.Range.MONTH
                    ? methodSelectedBackground : R.drawable.subject_row_border);
            lifetimeCard.setBackgroundResource(choice.range == WorkReportRepository.Range.ALL_MONTHS
                    ? methodSelectedBackground : R.drawable.subject_row_border);
            customDateCard.setBackgroundResource(choice.range == WorkReportRepository.Range.DATES
                    ? methodSelectedBackground : R.drawable.subject_row_border);
        };
        // Run once at the start so the cards show the loaded choice before the user touches
        // anything.
        refreshTiming.run();
        // Opens the month and year picker; choosing a month also switches the range to MONTH.
        Runnable selectMonth = () -> {
            MonthYearPickerDialog picker = new MonthYearPickerDialog();
            // The picker's month is zero-based, hence the +1: picking March (m = 2) stores month
            // 3, shown as MONTHS[2], "Mar".
            picker.setListener((y, m, unused) -> {
                choice.range = WorkReportRepository.Range.MONTH;
                choice.year = y;
                choice.month = m + 1;
                refreshTiming.run();
            });
            AlertDialog pickerDialog = picker.onCreateDialog(host);
            if (pickerDialog.getWindow() != null) {
                pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            pickerDialog.show();
        };
        // Two date pickers in a row choose the first and then the last day; the range becomes
        // DATES only when both are chosen in order.
        Runnable selectDates = () -> {
            // With no saved start, the first eight characters of today's ISO date (year, month and
            // the dash) plus "01" give the first of the current month.
            String first = choice.from != null ? choice.from : today().substring(0, 8) + "01";
            // The second picker opens at the saved end day if it is not before the new start,
            // otherwise at the start itself.
            SalaryDialogs.pickDate(host, first, start ->
                    SalaryDialogs.pickDate(host, choice.to != null
                            && choice.to.compareTo(start) >= 0 ? choice.to : start, end -> {
                        // ISO dates compare correctly as plain strings; an end before the start is
                        // rejected and the earlier choice is left as it was.
                        if (end.compareTo(start) < 0) {
                            Toast.makeText(host, "The last day is before the first.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        choice.range = WorkReportRepository.Range.DATES;
                        choice.from = start;
                        choice.to = end;
                        refreshTiming.run();
                    }));
        };
        // Tapping the card reuses the month already stored, and only the separate select control
        // opens the picker.
        monthCard.setOnClickListener(v -> {
            choice.range = WorkReportRepository.Range.MONTH;
            refreshTiming.run();
        });
        dialogView.findViewById(R.id.prompt_report_method_select_month)
                .setOnClickListener(v -> selectMonth.run());
        lifetimeCard.setOnClickListener(v -> {
            choice.range = WorkReportRepository.Range.ALL_MONTHS;
            refreshTiming.run();
        });
        // Switches straight to DATES when both days are already set; otherwise the pickers run
        // first, since DATES needs both days.
        customDateCard.setOnClickListener(v -> {
            if (choice.from != null && choice.to != null) {
                choice.range = WorkReportRepository.Range.DATES;
                refreshTiming.run();
            } else {
                selectDates.run();
            }
        });
        dialogView.findViewById(R.id.prompt_report_method_select_custom_date)
                .setOnClickListener(v -> selectDates.run());

        // The subjects, files, layout and include sections are built in code and added to this
        // container in the order they appear.
        LinearLayout options = dialogView.findViewById(R.id.prompt_report_method_extras);

        options.addView(section(host, "Subjects"));
        LinearLayout subjectsCard = card(host, subjectsText(choice, subjects), R.drawable.ic_arrow_drop_down);
        options.addView(subjectsCard);
        TextView filesHeader = section(host, "Files");
        LinearLayout fileCard = card(host, "One file", 0);
        LinearLayout fileEachCard = card(host, "A file for each subject", 0);
        options.addView(filesHeader);
        options.addView(fileCard);
        options.addView(fileEachCard);

        // The file-count cards only matter when more than one subject is in play, so they are
        // hidden otherwise; the selected border follows choice.each.
        Runnable selectValues = () -> {
            boolean multi = several(choice, subjects);
            int visibility = multi ? View.VISIBLE : View.GONE;
            filesHeader.setVisibility(visibility);
            fileCard.setVisibility(visibility);
            fileEachCard.setVisibility(visibility);
            // each false marks "One file" as selected and each true marks "A file for each
            // subject".
            fileCard.setBackgroundResource(choice.each
                    ? R.drawable.subject_row_border : methodSelectedBackground);
            fileEachCard.setBackgroundResource(choice.each
                    ? methodSelectedBackground : R.drawable.subject_row_border);
        };
        selectValues.run();
        fileCard.setOnClickListener(v -> {
            choice.each = false;
            selectValues.run();
        });
        fileEachCard.setOnClickListener(v -> {
            choice.each = true;
            selectValues.run();
        });

        // Opens a multi-choice list with every subject ticked when choice.subjects is null, or
        // only the saved ones otherwise.
        subjectsCard.setOnClickListener(v -> {
            // on is rebuilt on every tap, so cancelling the list leaves choice.subjects unchanged.
            boolean[] on = new boolean[subjects.size()];
            for (int i = 0; i < on.length; i++) {
                on[i] = choice.subjects == null || choice.subjects.contains(subjects.get(i));
            }
            new AppPrompt(host)
                    .setTitle("Subjects")
                    .setMultiChoiceItems(subjects.toArray(new String[0]), on, null)
                    .setNeutralButton("All", (d, w) -> {
                        choice.subjects = null;
                        cardText(subjectsCard).setText(subjectsText(choice, subjects));
                        selectValues.run();
                    })
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("OK", (d, w) -> {
                        List<String> picked = new ArrayList<>();
                        for (int i = 0; i < on.length; i++) {
                            if (on[i]) {
                                picked.add(subjects.get(i));
                            }
                        }
                        // An empty selection is refused with a message and choice.subjects keeps
                        // its previous value.
                        if (picked.isEmpty()) {
                            Toast.makeText(host, "Tick at least one subject.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Ticking every subject is stored as null, the same as pressing All, so
                        // the card text and the saved value both read as all subjects.
                        choice.subjects = picked.size() == subjects.size() ? null : picked;
                        cardText(subjectsCard).setText(subjectsText(choice, subjects));
                        selectValues.run();
                    })
                    .show();
        });

        // choice.detailed picks between a summary table with one line per subject and a day-by-day
        // report.
        options.addView(section(host, "Layout"));
        LinearLayout summaryCard = card(host, "Table: a line for each subject", 0);
        LinearLayout detailedCard = card(host, "Day by day, with salary and notes", 0);
        options.addView(summaryCard);
        options.addView(detailedCard);
        // Exactly one of the two layout cards shows the selected border, following
        // choice.detailed.
        Runnable selectLayout = () -> {
            summaryCard.setBackgroundResource(choice.detailed
                    ? R.drawable.subject_row_border : methodSelectedBackground);
            detailedCard.setBackgroundResource(choice.detailed
                    ? methodSelectedBackground : R.drawable.subject_row_border);
        };
        selectLayout.run();
        summaryCard.setOnClickListener(v -> {
            choice.detailed = false;
            selectLayout.run();
        });
        detailedCard.setOnClickListener(v -> {
            choice.detailed = true;
            selectLayout.run();
        });

        options.addView(section(host, "Include"));
        LinearLayout includeCard = card(host, partsText(choice.parts), R.drawable.ic_arrow_drop_down);
        options.addView(includeCard);
        // Lists every report part with its current tick; the chosen set replaces choice.parts only
        // when OK passes the checks below.
        includeCard.setOnClickListener(v -> {
            WorkReport.Part[] all = WorkReport.Part.values();
            String[] titles = new String[all.length];
            boolean[] on = new boolean[all.length];
            for (int i = 0; i < all.length; i++) {
                titles[i] = all[i].title;
                on[i] = choice.parts.contains(all[i]);
            }
            new AppPrompt(host)
                    .setTitle("Include")
                    .setMultiChoiceItems(titles, on, null)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("OK", (d, w) -> {
                        EnumSet<WorkReport.Part> picked = EnumSet.noneOf(WorkReport.Part.class);
                        for (int i = 0; i < all.length; i++) {
                            if (on[i]) {
                                picked.add(all[i]);
                            }
                        }
                        // A set with nothing, or with only PF, is refused with a message, the same
                        // rule that go and parseParts apply.
                        if (picked.isEmpty() || onlyPf(picked)) {
                            Toast.makeText(host, "Tick at least one thing to include.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        choice.parts = picked;
                        cardText(includeCard).setText(partsText(choice.parts));
                    })
                    .show();
        });

        // Close only dismisses; nothing is stored or delivered.
        close.setOnClickListener(v -> dialog.dismiss());
        // Share and Download take the same path through go and differ only in the share flag.
        share.setOnClickListener(v -> go(host, dialog, subjects, choice, persist, true));
        download.setOnClickListener(v -> go(host, dialog, subjects, choice, persist, false));
        dialog.show();
    }

    /**
     * Any character in the class (backslash, slash, colon, asterisk, question mark, quote, angle
     * brackets, bar, or a control character) becomes an underscore: subject "Math/Science" with
     * period "Mar" and a year gives "Math_Science Work and salary Mar <year> Report.pdf".
     */
    static String fileName(String subject, String period, boolean excel) {
        return ((subject == null ? "All Subjects" : subject) + " Work and salary "
                + period + " Report" + (excel ? ".xls" : ".pdf"))
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * The period is the month name and year for MONTH, "All months" for ALL_MONTHS, and otherwise
     * the raw from and to dates; the subject part is all subjects for null, the name for one, and
     * "3 Subjects" for three.
     */
    static String fileName(Choice choice) {
        String period = choice.range == WorkReportRepository.Range.MONTH ? monthText(choice)
                : choice.range == WorkReportRepository.Range.ALL_MONTHS ? "All months"
                : choice.from + " to " + choice.to;
        return fileName(choice.subjects == null ? null
                : choice.subjects.size() == 1 ? choice.subjects.get(0)
                : choice.subjects.size() + " Subjects", period, choice.excel);
    }

    /**
     * Checks the choice once more, saves it, closes the dialog and hands off to deliver.
     */
    private static void go(Activity host, AlertDialog dialog, List<String> subjects, Choice choice,
                           boolean persist, boolean share) {
        // Repeats the parts rule here because a stored choice can reach this point without passing
        // through the Include picker.
        if (choice.parts.isEmpty() || onlyPf(choice.parts)) {
            Toast.makeText(host, "Tick at least one thing to include.", Toast.LENGTH_SHORT).show();
            return;
        }
        // each is cleared when only one subject applies, so the stored value and the report split
        // match what is actually produced.
        if (!several(choice, subjects)) {
            choice.each = false;
        }
        // Stored before delivery, so the settings are kept even if the save picker is later
        // cancelled.
        store(host, choice, persist);
        dialog.dismiss();
        deliver(host, subjects, choice, share);
    }

    /**
     * Joins part names in enum order with commas and adds NO_PF when PF is absent: a set of two
     * parts without PF becomes "A,B,NO_PF", where A and B are their names.
     */
    static String joinParts(EnumSet<WorkReport.Part> parts) {
        StringBuilder sb = new StringBuilder();
        for (WorkReport.Part p : parts) {
            sb.append(sb.length() == 0 ? "" : ",").append(p.name());
        }
        // This marker is what lets withPfOfOlderChoice leave PF out on reload rather than adding
        // it back.
        if (!parts.contains(WorkReport.Part.PF)) {
            sb.append(sb.length() == 0 ? "" : ",").append(NO_PF);
        }
        return sb.toString();
    }

    /**
     * Rebuilds the saved Choice and checks it against the current subject names, so removed
     * subjects, unknown ranges and bad months fall back to safe values.
     */
    static Choice load(Context context, List<String> subjects) {
        SharedPreferences p = context.getSharedPreferences(STATES, Context.MODE_PRIVATE);
        Choice c = new Choice();
        // Subjects are only restored from this key when it exists; store writes it only when
        // persist is true.
        String stored = p.getString("work_report_subjects", null);
        if (stored != null) {
            c.subjects = new ArrayList<>();
            // The -1 limit keeps empty pieces; names not among the current subjects and repeated
            // names are dropped.
            for (String name : stored.split(SEP, -1)) {
                if (subjects.contains(name) && !c.subjects.contains(name)) {
                    c.subjects.add(name);
                }
            }
            // When no saved name is still present, as with the empty value stored for all
            // subjects, or every subject is present, the list becomes null, meaning all subjects.
            if (c.subjects.isEmpty() || c.subjects.size() == subjects.size()) {
                c.subjects = null;
            }
            c.detailed = p.getBoolean("work_report_detailed", false);
        } else {
            // Fallback for a single-subject value under the key "work_report_subject", used only
            // when the list key is absent; such a value also selects the day-by-day layout.
            String older = p.getString("work_report_subject", "");
            if (!"".equals(older) && subjects.contains(older)) {
                c.subjects = new ArrayList<>(Arrays.asList(older));
                c.detailed = true;
            }
        }
        // valueOf throws on a stored name that is not a Range constant, and that falls back to
        // MONTH.
        try {
            c.range = WorkReportRepository.Range.valueOf(p.getString("work_report_range", "MONTH"));
        } catch (IllegalArgumentException ignored) {
            c.range = WorkReportRepository.Range.MONTH;
        }
        // The current year and month are the defaults when nothing is stored; Calendar months are
        // zero-based, so +1 gives 1 to 12.
        Calendar now = Calendar.getInstance();
        c.year = p.getInt("work_report_year", now.get(Calendar.YEAR));
        c.month = p.getInt("work_report_month", now.get(Calendar.MONTH) + 1);
        // Keeps month within 1 to 12 so monthText can index MONTHS safely.
        if (c.month < 1 || c.month > 12) {
            c.month = now.get(Calendar.MONTH) + 1;
        }
        c.from = p.getString("work_report_from", null);
        c.to = p.getString("work_report_to", null);
        // DATES without both days cannot be reported, so the range falls back to MONTH.
        if (c.range == WorkReportRepository.Range.DATES && (c.from == null || c.to == null)) {
            c.range = WorkReportRepository.Range.MONTH;
        }
        // A null stored value yields every part; see parseParts for the other cases.
        c.parts = parseParts(p.getString("work_report_parts", null));
        c.excel = p.getBoolean("work_report_excel", false);
        c.each = p.getBoolean("work_report_each", false);
        return c;
    }

    /**
     * Calendar.MONTH is already zero-based, so it indexes MONTHS directly.
     */
    private static String monthText(Calendar calendar) {
        return MONTHS[calendar.get(Calendar.MONTH)] + ' ' + calendar.get(Calendar.YEAR);
    }

    /**
     * month must be 1 to 12; month 12 reads MONTHS[11], "Dec".
     */
    private static String monthText(Choice choice) {
        return MONTHS[choice.month - 1] + ' ' + choice.year;
    }

    /** Completes a waiting save. */
    static boolean onActivityResult(Activity host, int requestCode, int resultCode, Intent data) {
        // Returns false only for request codes it does not own, so the caller can pass those on;
        // any of its own results counts as handled, even a cancel.
        if (requestCode != SAVE_REQUEST && requestCode != SAVE_FOLDER_REQUEST) return false;
        // pending is cleared before any check, so a cancelled or empty result also drops the job
        // and a later result cannot reuse it.
        Pending job = pending;
        pending = null;
        if (job == null || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) return true;
        Uri place = data.getData();
        // The folder picker's code means every report gets a new document in the chosen tree; the
        // single-file code writes straight to the returned document, and deliver uses that code
        // only for a single request.
        boolean many = requestCode == SAVE_FOLDER_REQUEST;
        Context app = host.getApplicationContext();
        Toast.makeText(host, many ? "Making the reports..." : "Making the report...",
                Toast.LENGTH_SHORT).show();
        // Building and writing run on the worker thread with the application context, so they do
        // not hold on to the activity while they run.
        WORK.execute(() -> {
            int saved = 0;
            for (int i = 0; i < job.requests.size(); i++) {
                try {
                    ContentResolver cr = app.getContentResolver();
                    // In folder mode each file is created under the picked tree with its MIME type
                    // and de-duplicated name; a null result counts as a failure for that file
                    // only.
                    Uri file = many
                            ? DocumentsContract.createDocument(cr,
                                    DocumentsContract.buildDocumentUriUsingTree(place,
                                            DocumentsContract.getTreeDocumentId(place)),
                                    job.excel ? XLS : PDF, job.fileNames.get(i))
                            : place;
                    // Each report is built only after its target exists, and any failure skips to
                    // the next index without stopping the loop.
                    if (file == null) throw new IOException("no file made");
                    List<WorkReport> reports = new WorkReportRepository(app)
                            .buildAll(job.requests.get(i));
                    // try-with-resources closes the stream even when writing throws; a null stream
                    // counts as a failure.
                    try (OutputStream open = cr.openOutputStream(file)) {
                        if (open == null) throw new IOException("no place to write");
                        write(reports, job.excel, open);
                    }
                    // Reached only after the report was fully written, so saved counts finished
                    // files.
                    saved++;
                } catch (IOException | RuntimeException ignored) {
                    // Count only reports that actually reach the selected folder or file.
                }
            }
            // With 5 requests and 3 saved the message reads "Saved 3 of 5 reports..."; with 0
            // saved it is the failure text, whatever the mode.
            String message = saved == 0
                    ? "Couldn't make the report. Please try again."
                    : !many
                    ? "Saved: " + job.fileNames.get(0)
                    : saved == job.requests.size()
                    ? "Saved " + saved + " reports in the folder."
                    : "Saved " + saved + " of " + job.requests.size()
                    + " reports. Please try the others again.";
            // The toast is shown on the UI thread and skipped when SalaryDialogs.gone reports the
            // host as gone.
            host.runOnUiThread(() -> {
                if (!SalaryDialogs.gone(host)) {
                    Toast.makeText(host, message, Toast.LENGTH_LONG).show();
                }
            });
        });
        return true;
    }

    /**
     * True only for a set holding PF and nothing else, which every caller treats as an empty
     * choice.
     */
    static boolean onlyPf(EnumSet<WorkReport.Part> parts) {
        return parts.size() == 1 && parts.contains(WorkReport.Part.PF);
    }

    /**
     * Opens the dialog with the saved choice and only the file type forced; persist is true, so
     * the subject selection and layout are saved again.
     */
    static void open(Activity host, boolean excel) {
        withSubjects(host, subjects -> {
            Choice c = load(host, subjects);
            c.excel = excel;
            dialog(host, subjects, c, true);
        });
    }

    /**
     * Preselects one subject in the day-by-day layout when it is still a known subject; persist is
     * false, so this shortcut does not overwrite the saved subject selection.
     */
    static void openFor(Activity host, String subject, boolean excel) {
        withSubjects(host, subjects -> {
            Choice c = load(host, subjects);
            if (subjects.contains(subject)) {
                c.subjects = new ArrayList<>(Arrays.asList(subject));
                c.detailed = true;
            }
            c.excel = excel;
            dialog(host, subjects, c, false);
        });
    }

    /**
     * Parses the comma text made by joinParts; unknown names such as NO_PF are skipped, and an
     * empty result or one with only PF means every part.
     */
    static EnumSet<WorkReport.Part> parseParts(String raw) {
        if (raw == null) {
            return EnumSet.allOf(WorkReport.Part.class);
        }
        EnumSet<WorkReport.Part> out = EnumSet.noneOf(WorkReport.Part.class);
        // Each comma-separated name is tried against the Part enum on its own.
        for (String k : raw.split(",")) {
            try {
                out.add(WorkReport.Part.valueOf(k));
            } catch (IllegalArgumentException ignored) {
                // unknown names are skipped
            }
        }
        // Falling back to every part keeps a damaged or PF-only value from producing an empty
        // report.
        if (out.isEmpty() || onlyPf(out)) {
            return EnumSet.allOf(WorkReport.Part.class);
        }
        // PF is added back only when the text names neither PF nor NO_PF.
        return withPfOfOlderChoice(raw, out);
    }

    /**
     * Shows "Everything" when every part is chosen, otherwise the part titles joined by commas in
     * enum order.
     */
    static String partsText(EnumSet<WorkReport.Part> parts) {
        if (parts.size() == WorkReport.Part.values().length) {
            return "Everything";
        }
        List<String> titles = new ArrayList<>();
        for (WorkReport.Part p : parts) {
            titles.add(p.title);
        }
        return TextUtils.join(", ", titles);
    }

    /**
     * Gives one Choice per subject when each is set and several subjects apply (the whole list
     * when subjects is null), otherwise the choice itself as the single report.
     */
    static List<Choice> reports(Choice choice, List<String> allSubjects) {
        List<Choice> out = new ArrayList<>();
        if (choice.each && several(choice, allSubjects)) {
            for (String subject : choice.subjects != null ? choice.subjects : allSubjects) {
                out.add(choice.copyFor(subject));
            }
        } else {
            out.add(choice);
        }
        return out;
    }

    /**
     * Copies the choice into a repository request and adds the pay rates, weekly off days and the
     * current time.
     */
    private static WorkReportRepository.Request request(Activity host, Choice choice) {
        WorkReportRepository.Request r = new WorkReportRepository.Request();
        // subject is filled only for the day-by-day layout with exactly one subject; every other
        // case leaves it null and relies on subjects.
        r.subject = !choice.detailed || choice.subjects == null || choice.subjects.size() != 1
                ? null : choice.subjects.get(0);
        r.subjects = choice.subjects != null ? new ArrayList<>(choice.subjects) : null;
        r.detailed = choice.detailed;
        r.range = choice.range;
        r.year = choice.year;
        r.month = choice.month;
        r.from = choice.from;
        r.to = choice.to;
        r.parts = EnumSet.copyOf(choice.parts);
        // Pay rates are read from "custom_calendar_prefs" and default to 0 when never set.
        SharedPreferences p = host.getSharedPreferences("custom_calendar_prefs", Context.MODE_PRIVATE);
        r.perDay = p.getFloat("per_day_sal_amount", 0f);
        r.perHour = p.getFloat("per_hour_sal_amount", 0f);
        // Weekly off days that apply to the whole app, as returned by AttendanceReminderReceiver.
        r.appWideOffDays = AttendanceReminderReceiver.getWeeklyOffDays(host);
        r.today = today();
        r.nowUtcMs = System.currentTimeMillis();
        return r;
    }

    /**
     * Writes a fixed debug log line, then launches the picker unless the intent is null.
     */
    public static void startForResultIfPresent(
            Activity host, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent makes the call a no-op.
        if (intent == null) {
            return;
        }
        host.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as startForResultIfPresent but with no result; share uses it to open the chooser.
     */
    public static void startIfPresent(
            Activity host, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        host.startActivity(intent);
    }

    /**
     * Bold 14 sp section title with a 12 dp start margin and 16 dp above it, placed between groups
     * of cards.
     */
    private static TextView section(Activity host, String label) {
        float d = host.getResources().getDisplayMetrics().density;
        TextView header = new TextView(host);
        header.setText(label);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setTypeface(AppPrompt.font(host), Typeface.BOLD);
        header.setTextColor(ContextCompat.getColor(host, R.color.text_secondary));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins((int) (12 * d), (int) (16 * d), 0, 0);
        header.setLayoutParams(p);
        return header;
    }

    /**
     * A null list means every subject, so the count of all subjects decides; one subject picked
     * out of many does not count as several.
     */
    static boolean several(Choice choice, List<String> allSubjects) {
        return choice.subjects == null ? allSubjects.size() > 1 : choice.subjects.size() > 1;
    }

    /** Shares copies of the reports written to the cache. */
    private static void share(Activity host, List<WorkReportRepository.Request> requests,
                              List<String> names, boolean excel) {
        Context app = host.getApplicationContext();
        Toast.makeText(host, requests.size() > 1 ? "Making the reports..."
                        : "Making the report...",
                Toast.LENGTH_SHORT).show();
        // All files are written on the worker thread into cache/reports; the names were
        // de-duplicated earlier, so files from one batch do not overwrite each other.
        WORK.execute(() -> {
            ArrayList<File> files = new ArrayList<>();
            try {
                // The folder is made on first use; failing to make it ends the whole share with
                // the failure message.
                File dir = new File(app.getCacheDir(), "reports");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("no folder");
                }
                for (int i = 0; i < requests.size(); i++) {
                    // A FileOutputStream replaces any earlier file of the same name from a
                    // previous share.
                    File file = new File(dir, names.get(i));
                    List<WorkReport> reports = new WorkReportRepository(app)
                            .buildAll(requests.get(i));
                    // Any failure on any report drops the whole batch, so nothing is shared unless
                    // every file was written.
                    try (OutputStream open = new FileOutputStream(file)) {
                        write(reports, excel, open);
                    }
                    files.add(file);
                }
            } catch (IOException | RuntimeException e) {
                // null tells the UI step that the batch failed.
                files = null;
            }
            List<File> finished = files;
            host.runOnUiThread(() -> {
                // Nothing is shown when SalaryDialogs.gone reports the host as gone.
                if (SalaryDialogs.gone(host)) {
                    return;
                }
                if (finished == null || finished.isEmpty()) {
                    Toast.makeText(host, "Couldn't make the report. Please try again.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                ArrayList<Uri> uris = new ArrayList<>();
                for (File file : finished) {
                    // Files are exposed through the app's FileProvider under the authority of the
                    // package name plus ".provider", which the manifest has to declare.
                    uris.add(FileProvider.getUriForFile(host,
                            host.getPackageName() + ".provider", file));
                }
                Intent intent;
                // One file uses ACTION_SEND with a single stream; several use ACTION_SEND_MULTIPLE
                // with a list of streams.
                if (uris.size() == 1) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                intent.setType(excel ? XLS : PDF);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startIfPresent(host,
                        Intent.createChooser(intent, uris.size() > 1
                                ? "Share reports" : "Share report"));
            });
        });
    }

    /**
     * setCompoundDrawables needs explicit bounds, so the icon is sized to 18 dp; a missing
     * drawable clears the start drawable.
     */
    private static void smallIcon(Activity host, TextView view, int icon) {
        Drawable drawable = ContextCompat.getDrawable(host, icon);
        if (drawable != null) {
            int size = (int) (18 * host.getResources().getDisplayMetrics().density);
            drawable.setBounds(0, 0, size, size);
        }
        view.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Saves the choice for the next load; persist decides whether the subject list and the layout
     * are saved, and everything else is always saved with an asynchronous apply.
     */
    static void store(Context context, Choice choice, boolean persist) {
        SharedPreferences.Editor e = context.getSharedPreferences(STATES, Context.MODE_PRIVATE).edit();
        // All subjects is stored as an empty string, which load then reads back as null.
        if (persist) {
            e.putString("work_report_subjects", choice.subjects == null
                            ? "" : TextUtils.join(SEP, choice.subjects))
                    .putBoolean("work_report_detailed", choice.detailed);
        }
        // from and to are saved even when the range is not DATES, so the custom dates come back
        // when the user switches to them later.
        e.putString("work_report_range", choice.range.name())
                .putInt("work_report_year", choice.year)
                .putInt("work_report_month", choice.month)
                .putString("work_report_from", choice.from)
                .putString("work_report_to", choice.to)
                .putString("work_report_parts", joinParts(choice.parts))
                .putBoolean("work_report_excel", choice.excel)
                .putBoolean("work_report_each", choice.each)
                .apply();
    }

    /**
     * Up to three names are shown in full; beyond that only the count, such as "5 subjects".
     */
    private static String subjectsText(Choice choice, List<String> allSubjects) {
        if (choice.subjects == null) {
            return "All subjects (" + allSubjects.size() + ")";
        }
        // Three names give "A, B, C" and four give "4 subjects".
        return choice.subjects.size() <= 3
                ? TextUtils.join(", ", choice.subjects)
                : choice.subjects.size() + " subjects";
    }

    /**
     * Today's date in the device time zone, as built by WorkTimeRepository.isoDate.
     */
    private static String today() {
        return WorkTimeRepository.isoDate(System.currentTimeMillis(), TimeZone.getDefault());
    }

    /**
     * Keeps the order and makes names distinct without regard to case by adding " (n)" before the
     * extension: "A.pdf", "a.pdf", "A.pdf" become "A.pdf", "a (2).pdf", "A (3).pdf".
     */
    static List<String> unique(List<String> names) {
        List<String> out = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (String name : names) {
            // A dot at index 0 or no dot at all counts as no extension, so the number goes at the
            // end of the name.
            int extension = name.lastIndexOf('.');
            String base = extension > 0 ? name.substring(0, extension) : name;
            String ext = extension > 0 ? name.substring(extension) : "";
            String candidate = name;
            int n = 2;
            // add returns false for a name already used, so n keeps rising until a lower-case
            // candidate is new.
            while (!used.add(candidate.toLowerCase(Locale.ROOT))) {
                candidate = base + " (" + n++ + ")" + ext;
            }
            out.add(candidate);
        }
        return out;
    }

    /**
     * Adds PF when the stored text names neither PF nor NO_PF, so values without the marker keep
     * PF; the set passed in is changed and returned.
     */
    private static EnumSet<WorkReport.Part> withPfOfOlderChoice(
            String raw, EnumSet<WorkReport.Part> parts) {
        boolean has = false;
        for (String k : raw.split(",")) {
            // Only exact matches count; the check runs over the raw text, not over the parsed set.
            has |= k.equals(WorkReport.Part.PF.name()) || k.equals(NO_PF);
        }
        if (!has) {
            parts.add(WorkReport.Part.PF);
        }
        return parts;
    }

    /**
     * Reads subject names on the worker thread and runs action on the UI thread, only when the
     * host is not gone and at least one name was found.
     */
    private static void withSubjects(Activity host, Subjects action) {
        Context app = host.getApplicationContext();
        // A RuntimeException while reading leaves read null, which is reported below the same way
        // as an empty list.
        WORK.execute(() -> {
            List<String> read = null;
            try {
                read = Repositories.attendance(app).getAllSubjectNames();
            } catch (RuntimeException e) {
                // Reported below.
            }
            final List<String> subjects = read;
            // Runs on the UI thread because the action shows a dialog.
            host.runOnUiThread(() -> {
                if (SalaryDialogs.gone(host)) {
                    return;
                }
                // null means the read failed and empty means there are no subjects; both end with
                // the same message and the action is not run.
                if (subjects == null || subjects.isEmpty()) {
                    Toast.makeText(host, "No subjects found!", Toast.LENGTH_SHORT).show();
                    return;
                }
                action.loaded(subjects);
            });
        });
    }

    /**
     * Picks the Excel or PDF writer from the flag; the caller owns the stream and closes it.
     */
    private static void write(List<WorkReport> reports, boolean excel, OutputStream out)
            throws IOException {
        if (excel) {
            WorkReportXls.write(reports, out);
        } else {
            WorkReportPdf.write(reports, out);
        }
    }

}
