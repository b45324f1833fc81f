/*
 * Fills a month grid for one subject: each cell shows a day label and, for days that have a stored
 * status, a background color and a short caption such as "OT" or "PL". The caller supplies the day
 * labels (blank ones pad the grid), the days that have a status, the subject and the month key,
 * and the constructor also loads the days that carry notes. Binding first styles a cell by its
 * status. If the cell is today, as given by the static currentMonthYear and currentDay, binding
 * then replaces the background with a bordered variant. Last, it colors the day number when a note
 * exists. Taps go through the listener handed to each view holder.
 */
package vellero.selfattendance.adapter;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import vellero.selfattendance.MainActivity;
import vellero.selfattendance.R;
import vellero.selfattendance.data.CalendarViewHolder;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarViewHolder> {

    /**
     * Cell labels in grid order; a blank or whitespace-only entry is a padding cell.
     */
    private final ArrayList<String> daysOfMonth;
    private final String subName, monthYear;
    /**
     * Day labels that have a stored status; they are matched against daysOfMonth by string
     * equality, so both must use the same format.
     */
    private final ArrayList<String> monthStatus;
    private final Calendar calendar;
    /**
     * Days with notes, read once in the constructor, so a note added later shows only in a new
     * adapter.
     */
    private final ArrayList<String> notes;


    /**
     * Set elsewhere and compared without case; if either is null the equalsIgnoreCase check is
     * false and no cell is marked as today.
     */
    public static String currentMonthYear, currentDay;

    private final OnItemListener onItemListener;

    public CalendarAdapter(ArrayList<String> daysOfMonth, OnItemListener onItemListener, ArrayList<String> monthStatus, String subName, String monthYear) {
        this.daysOfMonth = daysOfMonth;
        this.onItemListener = onItemListener;
        this.monthStatus = monthStatus;
        this.subName = subName;
        this.monthYear = monthYear;
        calendar = Calendar.getInstance();
        notes = MainActivity.subjectDBHandler.getAllNotesTemp(monthYear, subName);
    }

    @NonNull
    @Override
    public CalendarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.calendar_cell, parent, false);

        // six rows of cells fill the grid height
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The int cast truncates the product: a 1200-pixel parent gives 199.999..., so each row is
        // 199 pixels tall.
        layoutParams.height = (int) (parent.getHeight() * 0.166666666);

        return new CalendarViewHolder(view, onItemListener);
    }


    @Override
    public void onBindViewHolder(@NonNull CalendarViewHolder holder, int position) {
        // Padding cells have their foreground removed; real days keep the one from the layout.
        if (daysOfMonth.get(position).trim().isEmpty()) {
            holder.dayOfMonth.setForeground(null);
        }
        holder.dayOfMonth.setText(daysOfMonth.get(position));

        // The database is queried only for days listed in monthStatus. The checks below are
        // separate ifs on distinct strings, so at most one of them applies.
        if (monthStatus.contains(daysOfMonth.get(position))) {
            String status = MainActivity.subjectDBHandler.getStatus(subName, monthYear, daysOfMonth.get(position));
            if (status.equalsIgnoreCase("present")) {
                holder.dayOfMonth.setBackgroundResource(R.color.present);
            }
            if (status.equalsIgnoreCase("absent")) {
                holder.dayOfMonth.setBackgroundResource(R.color.absent);
            }
            if (status.equalsIgnoreCase("half day")) {
                holder.dayOfMonth.setBackgroundResource(R.color.half_day);
            }
            if (status.equalsIgnoreCase("presentOT")) {
                // Short captions use 13sp; holiday, weekly off and leave keep the layout's text
                // size.
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.dayOfMonth.setBackgroundResource(R.color.present);
                holder.dayInfo.setText("OT");
            }
            // Holiday, weekly off and the leave kinds color only the caption and set no
            // background.
            if (status.equalsIgnoreCase("holiday")) {
                holder.dayInfo.setText("Holiday");
                holder.dayInfo.setTextColor(Color.parseColor("#D2042D"));
            }
            if (status.equalsIgnoreCase("week off")) {
                holder.dayInfo.setText("Weekly Off");
                holder.dayInfo.setTextColor(Color.parseColor("#D2042D"));
            }
            if (status.equalsIgnoreCase("pl")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.dayInfo.setText("PL");
                holder.dayInfo.setTextColor(Color.parseColor("#2685F0"));
            }
            if (status.equalsIgnoreCase("cl")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.dayInfo.setText("CL");
                holder.dayInfo.setTextColor(Color.parseColor("#2685F0"));
            }
            if (status.equalsIgnoreCase("sl")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.dayInfo.setText("SL");
                holder.dayInfo.setTextColor(Color.parseColor("#2685F0"));
            }
            if (status.equalsIgnoreCase("leave")) {
                holder.dayInfo.setText("Leave");
                holder.dayInfo.setTextColor(Color.parseColor("#2685F0"));
            }
            if (status.equalsIgnoreCase("presentM")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.dayInfo.setTextColor(Color.parseColor("#80CEEB"));
                holder.dayOfMonth.setBackgroundResource(R.color.present);
                holder.dayInfo.setText("M");
            }
            if (status.equalsIgnoreCase("presentA")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.dayInfo.setTextColor(Color.parseColor("#964B00"));
                holder.dayOfMonth.setBackgroundResource(R.color.present);
                holder.dayInfo.setText("A");
            }
            if (status.equalsIgnoreCase("presentN")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.dayInfo.setTextColor(Color.parseColor("#145DA0"));
                holder.dayOfMonth.setBackgroundResource(R.color.present);
                holder.dayInfo.setText("N");
            }
            if (status.equalsIgnoreCase("presentG")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.dayInfo.setTextColor(Color.parseColor("#D4F1F4"));
                holder.dayOfMonth.setBackgroundResource(R.color.present);
                holder.dayInfo.setText("G");
            }
            // The combined shift and overtime captions use 12sp, one below the single-letter
            // labels.
            if (status.equalsIgnoreCase("presentMOT")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.dayInfo.setTextColor(Color.parseColor("#80CEEB"));
                holder.dayOfMonth.setBackgroundResource(R.color.present);
                holder.dayInfo.setText("M + OT");
            }
            if (status.equalsIgnoreCase("presentAOT")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.dayInfo.setTextColor(Color.parseColor("#964B00"));
                holder.dayOfMonth.setBackgroundResource(R.color.present);
                holder.dayInfo.setText("A + OT");
            }
            if (status.equalsIgnoreCase("presentNOT")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.dayInfo.setTextColor(Color.parseColor("#145DA0"));
                holder.dayOfMonth.setBackgroundResource(R.color.present);
                holder.dayInfo.setText("N + OT");
            }
            if (status.equalsIgnoreCase("presentGOT")) {
                holder.dayInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.dayInfo.setTextColor(Color.parseColor("#D4F1F4"));
                holder.dayOfMonth.setBackgroundResource(R.color.present);
                holder.dayInfo.setText("G + OT");
            }
        }

        // Because this pass runs after the status pass, today's border drawable replaces the plain
        // color background. A status then swaps it for its current_ drawable, while the caption
        // text and size set above stay.
        if (monthYear.equalsIgnoreCase(currentMonthYear)) {
            if (daysOfMonth.get(position).equalsIgnoreCase(currentDay)) {
                holder.dayOfMonth.setBackgroundResource(R.drawable.current_date_border);

                // Holiday, weekly off and the leave kinds have no branch here, so today keeps the
                // plain border for them.
                if (monthStatus.contains(daysOfMonth.get(position))) {
                    String status = MainActivity.subjectDBHandler.getStatus(subName, monthYear, daysOfMonth.get(position));
                    if (status.equalsIgnoreCase("present")) {
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_present);
                    }
                    if (status.equalsIgnoreCase("absent")) {
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_absent);
                    }
                    if (status.equalsIgnoreCase("half day")) {
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_half_day);
                    }
                    if (status.equalsIgnoreCase("presentOT")) {
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_present);
                        holder.dayInfo.setText("OT");
                    }
                    if (status.equalsIgnoreCase("presentM")) {
                        holder.dayInfo.setTextColor(Color.parseColor("#80CEEB"));
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_present);
                    }
                    if (status.equalsIgnoreCase("presentA")) {
                        holder.dayInfo.setTextColor(Color.parseColor("#964B00"));
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_present);
                    }
                    if (status.equalsIgnoreCase("presentN")) {
                        holder.dayInfo.setTextColor(Color.parseColor("#145DA0"));
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_present);
                    }
                    if (status.equalsIgnoreCase("presentG")) {
                        holder.dayInfo.setTextColor(Color.parseColor("#D4F1F4"));
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_present);
                    }
                    if (status.equalsIgnoreCase("presentMOT")) {
                        holder.dayInfo.setTextColor(Color.parseColor("#80CEEB"));
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_present);
                    }
                    if (status.equalsIgnoreCase("presentAOT")) {
                        holder.dayInfo.setTextColor(Color.parseColor("#964B00"));
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_present);
                    }
                    if (status.equalsIgnoreCase("presentNOT")) {
                        holder.dayInfo.setTextColor(Color.parseColor("#145DA0"));
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_present);
                    }
                    if (status.equalsIgnoreCase("presentGOT")) {
                        holder.dayInfo.setTextColor(Color.parseColor("#D4F1F4"));
                        holder.dayOfMonth.setBackgroundResource(R.drawable.current_present);
                    }
                }
            }
        }
        // Runs last, so a day with a note has its number colored whatever its status.
        if (notes.contains(daysOfMonth.get(position))) {
            holder.dayOfMonth.setTextColor(Color.parseColor("#CCCC00"));
        }
    }

    @Override
    public int getItemCount() {
        return daysOfMonth.size();
    }

    public interface OnItemListener {
        void onItemClick(int position, String dayText, View cell);
    }

    /**
     * Formats the calendar's month as its English three-letter abbreviation, followed by a space
     * and the year number. The English locale keeps the abbreviation the same whatever the device
     * language.
     */
    public String monthYearFromDate(Calendar calendar) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM", Locale.ENGLISH);
        String monthY = formatter.format(calendar.getTime());
        return monthY + " " + calendar.get(Calendar.YEAR);
    }
}
