/*
 * Loads, edits and saves the user's own pay stage, renders the salary breakdown rows and turns a
 * range's figures into a shared payslip PDF. Loading, saving and payslip building each run on the
 * single WORK thread, so they run one at a time in the order they were submitted. Each task then
 * hands its result back through runOnUiThread and drops it when SalaryDialogs.gone reports the
 * activity gone. saveOwnRates needs the SalaryPay that loadOwnPay delivered, and applyBasis shows
 * that same stage in the form.
 */
package vellero.selfattendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vellero.selfattendance.data.DisplayPrefs;
import vellero.selfattendance.domain.AttendanceSummary;
import vellero.selfattendance.domain.LeaveSummary;
import vellero.selfattendance.domain.Money;
import vellero.selfattendance.domain.SalaryAdjustment;
import vellero.selfattendance.domain.SalaryLines;
import vellero.selfattendance.domain.SalaryPay;
import vellero.selfattendance.domain.SummaryRange;
import vellero.selfattendance.report.Payslip;
import vellero.selfattendance.report.PayslipPdf;
import vellero.selfattendance.repository.Repositories;
import vellero.selfattendance.repository.SalaryRepository;

/** Helpers for the salary screen: own pay rates, the breakdown and the payslip. */
final class SalaryScreen {

  /**
   * Never instantiated; every member is static.
   */
  private SalaryScreen() {
    // Utility.
  }

  /** Applies the selected stage's basis and rates. */
  static void applyBasis(
      SalaryPay pay,
      TextInputLayout amountLayout,
      TextInputLayout overtimeLayout,
      TextView basisView) {
    // With no stage the fields keep whatever they already showed.
    if (pay == null) {
      return;
    }
    // Only a daily stage's amount can be edited here; monthly and hourly stages show a read-only
    // basis line instead.
    boolean daily = pay.type == SalaryPay.Type.DAILY;
    amountLayout.setVisibility(daily ? View.VISIBLE : View.GONE);
    basisView.setVisibility(daily ? View.GONE : View.VISIBLE);
    // The text is set even for a daily stage, where it stays hidden; any type other than monthly
    // is labelled as an hourly rate.
    basisView.setText(
        pay.type == SalaryPay.Type.MONTHLY
            ? "Monthly salary " + Money.rupees(pay.amount) + " (set in Salary rules)"
            : "Hourly rate " + Money.rupees(pay.amount) + " (set in Salary rules)");
    if (daily) {
      // stripTrailingZeros plus toPlainString turns 500.00 into "500" and 1000.00 into "1000"
      // rather than "1E+3".
      amountLayout
          .getEditText()
          .setText(pay.amount.stripTrailingZeros().toPlainString());
    }
    // The overtime rate is shown whatever the stage's basis.
    overtimeLayout
        .getEditText()
        .setText(
            pay.overtimePerHour == null
                ? ""
                : pay.overtimePerHour.stripTrailingZeros().toPlainString());
  }

  /** Receives the loaded pay stage, or null when none could be read. */
  interface PayLoaded {

    void loaded(SalaryPay pay);
  }

  /** Today's date as a yyyy-MM-dd string. */
  static String today() {
    // A new formatter on each call, since SimpleDateFormat is not thread-safe and this also runs
    // on the WORK thread.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  /** Reads the own subject's pay stage in force today, off the caller's thread. */
  static void loadOwnPay(Activity activity, String subjectId, PayLoaded onPay) {
    SalaryRepository repository =
        new SalaryRepository(activity.getApplicationContext());
    // Queued behind any earlier save or payslip task on the same single thread.
    WORK.execute(
        () -> {
          SalaryPay pay = null;
          try {
            pay = repository.ownPayOn(subjectId, today());
          } catch (RuntimeException ignored) {
            // No stage could be read; the caller gets null.
          }
          SalaryPay loaded = pay;
          activity.runOnUiThread(
              () -> {
                // When the activity is gone, onPay is never called, so a caller cannot count on
                // receiving even null.
                if (SalaryDialogs.gone(activity)) {
                  return;
                }
                onPay.loaded(loaded);
              });
        });
  }

  /** Parses an optional rate; a malformed value reads as no rate. */
  private static BigDecimal number(String raw) {
    // Accepts a decimal comma, so "12,5" reads as 12.5; blank input means no rate.
    String value = raw.trim().replace(',', '.');
    if (value.isEmpty()) {
      return null;
    }
    try {
      return new BigDecimal(value);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Whether two optional amounts are equal in value. */
  private static boolean same(BigDecimal a, BigDecimal b) {
    if (a == null) {
      return b == null;
    }
    // compareTo ignores scale, so 500 and 500.00 count as the same where equals would not.
    return b != null && a.compareTo(b) == 0;
  }

  /**
   * Saves the overtime rate and, for a daily stage, the per-day amount. Other
   * stages keep their amount.
   */
  static void saveOwnRates(
      Activity activity,
      String subjectId,
      SalaryPay pay,
      String amountText,
      String overtimeText,
      Runnable then) {
    if (pay == null) {
      then.run();
      return;
    }
    // Parsed for every stage type but only used for a daily stage.
    BigDecimal entered = number(amountText);
    BigDecimal overtime =
        overtimeText.trim().isEmpty() ? null : number(overtimeText);
    // Rejects a daily amount that is missing, malformed, zero or negative, and an overtime text
    // that is not blank yet fails to parse; blank overtime is accepted and clears the rate.
    if ((pay.type == SalaryPay.Type.DAILY && (entered == null || entered.signum() <= 0))
        || (!overtimeText.trim().isEmpty() && overtime == null)) {
      // A malformed value leaves the stage untouched rather than guessing.
      then.run();
      return;
    }
    // Monthly and hourly stages keep their stored amount whatever the field held.
    BigDecimal amount = pay.type == SalaryPay.Type.DAILY ? entered : pay.amount;
    // Nothing changed, so no write happens and then runs at once on the caller's thread.
    if (same(amount, pay.amount) && same(overtime, pay.overtimePerHour)) {
      then.run();
      return;
    }
    // The stage is rebuilt with the same id, effective date and timestamps; only amount and
    // overtime differ.
    SalaryPay next =
        new SalaryPay(
            pay.id,
            pay.subjectId,
            pay.effectiveFrom,
            pay.type,
            amount,
            overtime,
            pay.hoursPerDayMinutes,
            pay.halfDayFactorMilli,
            pay.paidLeave,
            pay.late,
            pay.cycleStartDay,
            pay.rules,
            pay.createdAt,
            pay.updatedAt);
    SalaryRepository repository =
        new SalaryRepository(activity.getApplicationContext());
    WORK.execute(
        () -> {
          boolean saved;
          try {
            repository.savePay(subjectId, false, next);
            saved = true;
          } catch (RuntimeException ignored) {
            // A failed save still lets the caller go on.
            saved = false;
          }
          boolean ok = saved;
          activity.runOnUiThread(
              () -> {
                if (SalaryDialogs.gone(activity)) {
                  return;
                }
                // A failed save only shows a message; then still runs, unless the activity is
                // gone.
                if (!ok) {
                  Toast.makeText(
                          activity,
                          "The pay rates could not be saved. Please try again.",
                          Toast.LENGTH_LONG)
                      .show();
                }
                then.run();
              });
        });
  }

  /** Builds the payslip PDF for the range off the main thread and offers it to share. */
  static void sharePayslip(
      Activity activity,
      String subjectId,
      String name,
      SalaryDialogs.Range range,
      List<SalaryLines.Line> lines,
      String detail) {
    // Captured here so the worker builds the repository and file paths from the application
    // context.
    Context appContext = activity.getApplicationContext();
    Toast.makeText(activity, "Making the payslip...", Toast.LENGTH_SHORT).show();
    WORK.execute(
        () -> {
          File pdf;
          try {
            SalaryRepository repository = new SalaryRepository(appContext);
            SalaryDialogs.Range resolved = range.resolved(repository, subjectId);
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            SummaryRange summaryRange;
            // Both ends null means no bounds, so every month is summarised.
            if (resolved.from == null && resolved.to == null) {
              summaryRange = SummaryRange.allMonths();
            } else {
              // A one-sided range passes null for the open end, since legacyDate returns null
              // unchanged when parsing throws.
              summaryRange =
                  SummaryRange.dateRange(
                      legacyDate(resolved.from), legacyDate(resolved.to), format);
            }
            AttendanceSummary summary =
                Repositories.attendance(appContext).getSummary(subjectId, summaryRange);
            LeaveSummary leave =
                Repositories.attendance(appContext).getLeaveSummary(subjectId, summaryRange);
            List<SalaryAdjustment> adjustments = new ArrayList<>();
            List<String> adjustmentDates = new ArrayList<>();
            List<SalaryAdjustment> all = repository.adjustments(subjectId);
            if (all != null) {
              for (SalaryAdjustment adjustment : all) {
                // Only adjustments inside the range go on the payslip.
                if ((resolved.from != null && adjustment.isoDate.compareTo(resolved.from) < 0)
                    || (resolved.to != null && adjustment.isoDate.compareTo(resolved.to) > 0)) {
                  continue;
                }
                adjustments.add(adjustment);
                // Kept parallel to adjustments, index for index, in the display date format.
                adjustmentDates.add(LedgerEntryDialog.legacyDate(adjustment.isoDate));
              }
            }
            Payslip payslip =
                Payslip.build(
                    subjectId,
                    name,
                    LedgerEntryDialog.legacyDate(today()),
                    lines,
                    detail,
                    summary,
                    leave,
                    DisplayPrefs.shiftLabels(appContext),
                    adjustments,
                    adjustmentDates);
            File dir = new File(appContext.getCacheDir(), "reports");
            // A missing folder that cannot be created fails the whole build through the catch
            // below.
            if (!dir.isDirectory() && !dir.mkdirs()) {
              throw new IOException("no folder");
            }
            // The name depends only on subject id and name, so each build for the same person
            // overwrites the last file.
            pdf = new File(dir, Payslip.fileName(subjectId, name));
            // Closed in finally so the stream is released even when writing throws; that exception
            // then reaches the catch and no file is offered.
            OutputStream out = new FileOutputStream(pdf);
            try {
              PayslipPdf.write(payslip, out);
            } finally {
              out.close();
            }
          } catch (IOException | RuntimeException e) {
            // Any failure in summary, repository or PDF work ends in the same message on the UI
            // thread.
            pdf = null;
          }
          File made = pdf;
          activity.runOnUiThread(
              () -> {
                if (SalaryDialogs.gone(activity)) {
                  return;
                }
                if (made == null) {
                  Toast.makeText(
                          activity,
                          "The payslip could not be made. Please try again.",
                          Toast.LENGTH_LONG)
                      .show();
                  return;
                }
                // getUriForFile needs a FileProvider declared with this authority whose paths
                // cover the cache reports folder; otherwise it throws.
                Uri uri =
                    FileProvider.getUriForFile(
                        activity, activity.getPackageName() + ".provider", made);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("application/pdf");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI without any storage permission.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(send, "Share payslip"));
              });
        });
  }

  /** Fills the breakdown with one row per salary line and shows it. */
  static void showLines(View root, List<SalaryLines.Line> lines, View.OnClickListener share) {
    LinearLayout block = root.findViewById(R.id.salary_breakdown);
    LinearLayout rows = root.findViewById(R.id.salary_lines);
    // A layout without these views shows nothing and leaves the payslip button without a listener.
    if (block == null || rows == null) {
      return;
    }
    Context context = root.getContext();
    // Sizes below are in dp scaled to pixels: at density 2.0 the divider is 1 px with 12 px
    // margins, and Math.max keeps it at least 1 px on low-density screens where rounding would
    // give 0.
    float scale = context.getResources().getDisplayMetrics().density;
    // Cleared first so repeated calls replace the rows instead of appending.
    rows.removeAllViews();
    for (SalaryLines.Line line : lines) {
      if (line.dividerBefore) {
        View rule = new View(context);
        rule.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color));
        LinearLayout.LayoutParams ruleParams =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, Math.round(scale * 0.5f)));
        ruleParams.topMargin = Math.round(scale * 6);
        ruleParams.bottomMargin = Math.round(scale * 6);
        rows.addView(rule, ruleParams);
      }
      LinearLayout row = new LinearLayout(context);
      row.setOrientation(LinearLayout.HORIZONTAL);
      int pad = Math.round(scale * 2);
      row.setPadding(0, pad, 0, pad);
      TextView name = text(context, line.label, line.bold);
      TextView value = text(context, line.value, line.bold);
      // Zero width with weight 1 lets the label take the remaining space and pushes the value to
      // the end of the row.
      row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      LinearLayout.LayoutParams valueParams =
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      valueParams.setMarginStart(Math.round(scale * 8));
      row.addView(value, valueParams);
      rows.addView(row);
    }
    block.setVisibility(View.VISIBLE);
    // Set on every call, replacing any earlier listener.
    root.findViewById(R.id.salary_payslip).setOnClickListener(share);
  }

  /**
   * Builds one 14sp row cell in the primary text colour and app font, bold or normal as the line
   * asks.
   */
  private static TextView text(Context context, String content, boolean bold) {
    TextView view = new TextView(context);
    view.setText(content);
    view.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
    view.setTextSize(14f);
    view.setTypeface(SafeFonts.get(context, R.font.source_sans_pro), bold ? Typeface.BOLD : Typeface.NORMAL);
    return view;
  }

  /** Turns a yyyy-MM-dd date into dd MMM yyyy; anything else is returned as it is. */
  private static String legacyDate(String iso) {
    // Null or any string that does not parse as yyyy-MM-dd comes back unchanged through the catch.
    try {
      SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
      return output.format(input.parse(iso));
    } catch (Exception e) {
      return iso;
    }
  }

  /**
   * One worker thread shared by every background task here, so at most one runs at a time.
   */
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
}
