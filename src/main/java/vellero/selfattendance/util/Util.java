package vellero.selfattendance.util;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

import vellero.selfattendance.repository.Repositories;

/** Small helpers shared by the subject lists. */
public final class Util {

    private Util() {
    }

    /**
     * Shows a subject's attendance percentage in its row: the bar and the figure. A subject with
     * no present or absent day yet shows 0%.
     */
    public static void setProgress(Context context, String subject, ProgressBar progressBar, TextView progressPercent) {
        float percentage = Repositories.attendance(context).getHomePercentage(subject);
        // 0/0 gives NaN when only other kinds of days are marked.
        if (Float.isNaN(percentage) || Float.isInfinite(percentage)) {
            percentage = 0f;
        }
        progressBar.setProgress(Math.round(percentage));
        progressPercent.setText(new DecimalFormat("0.##").format(percentage) + "%");
    }
}
