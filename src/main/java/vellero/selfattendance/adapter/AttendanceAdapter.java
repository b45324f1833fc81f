/*
 * Builds the list of subjects for one day's attendance screen and binds each one into a subject
 * row with a progress bar and a look that depends on its status. The constructor reads the day's
 * entries from the shared database handler in MainActivity. It picks the quick or the full query
 * from AttendanceByDate.function and orders the entries by name when MainActivity.sortMethod is
 * "name". It stores the result in the static attendedSubjectList, which both binding and the item
 * count read. Binding styles each name by its stored status for the day, and recycling undoes that
 * styling and the last-row margin so a reused row starts plain.
 */
package vellero.selfattendance.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vellero.selfattendance.AttendanceByDate;
import vellero.selfattendance.MainActivity;
import vellero.selfattendance.R;
import vellero.selfattendance.data.AttendanceViewHolder;
import vellero.selfattendance.model.Attended;
import vellero.selfattendance.util.Util;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceViewHolder> {
    /**
     * Static, so building a new adapter replaces the list that every other reader of this class
     * sees; getItemCount and onBindViewHolder both index into it.
     */
    public static List<Attended> attendedSubjectList;
    List<Attended> tempAttendedSubjectList;
    List<String> tempStringAttendedSubjectList;
    Context context;
    String monthYear, day;
    /**
     * Handed to every view holder this adapter creates, which is where clicks on a row are routed.
     */
    private final OnItemListener onItemListener;

    /**
     * monthYear and day go unchanged to the database queries and to getStatus, and they also form
     * the empty-list message.
     */
    public AttendanceAdapter(String monthYear, String day, OnItemListener onItemListener, Context context) {
        this.monthYear = monthYear;
        this.day = day;
        this.onItemListener = onItemListener;
        this.context = context;
        tempAttendedSubjectList = MainActivity.subjectDBHandler.getAllSubjectsForAttendance(monthYear, day);
        tempStringAttendedSubjectList = new ArrayList<>();
        tempAttendedSubjectList = new ArrayList<>();

        attendedSubjectList = new ArrayList<>();

        // With name sorting the entries are ordered case-insensitively by subject name; any other
        // setting keeps the order the query returns.
        if (MainActivity.sortMethod.equals("name")) {
            if (AttendanceByDate.function.equals("quick")) {
                tempAttendedSubjectList = MainActivity.subjectDBHandler.getAllSubjectsForQuickAttendance(monthYear, day);
            } else {
                tempAttendedSubjectList = MainActivity.subjectDBHandler.getAllSubjectsForAttendance(monthYear, day);
            }

            if (tempAttendedSubjectList.size() > 0) {
                for (Attended att : tempAttendedSubjectList) {

                    tempStringAttendedSubjectList.add(att.getSubName());
                }
                // Sorting the bare names and then looking each one up puts the entries themselves
                // in sorted order; for example the names "math", "Art", "bio" come out as Art,
                // bio, math.
                Collections.sort(tempStringAttendedSubjectList, String.CASE_INSENSITIVE_ORDER);
                for (String subName : tempStringAttendedSubjectList) {
                    // Each sorted name takes the first entry whose name matches it exactly.
                    for (Attended attended : tempAttendedSubjectList) {
                        if (subName.equals(attended.getSubName())) {
                            attendedSubjectList.add(attended);
                            break;
                        }
                    }
                }
            }
        } else {
            if (AttendanceByDate.function.equals("quick")) {
                attendedSubjectList = MainActivity.subjectDBHandler.getAllSubjectsForQuickAttendance(monthYear, day);
            } else {
                attendedSubjectList = MainActivity.subjectDBHandler.getAllSubjectsForAttendance(monthYear, day);
            }
        }
        // An empty day shows the shared suggestion label with a message built from day and
        // monthYear; a day with entries leaves the label as it was.
        if (attendedSubjectList.size() == 0) {
            AttendanceByDate.suggestion_text.setText("No attendance found for " + day + " " + monthYear);
            AttendanceByDate.suggestion_text.setVisibility(View.VISIBLE);
        }

    }


    public interface OnItemListener {
        void onItemClick(int position, String subName, View cell, ProgressBar progressBar, TextView progressPercent, TextView percentSign);
    }

    @NonNull
    @Override
    public AttendanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.subject_row, parent, false);
        return new AttendanceViewHolder(view, onItemListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AttendanceViewHolder holder, int position) {
        // Only the final row gets a 24-pixel bottom margin, since layout params are in pixels;
        // onViewRecycled sets it back to 0 so the margin does not stay on a reused view.
        if (position == attendedSubjectList.size() - 1) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.subRow.getLayoutParams();
            marginLayoutParams.bottomMargin = 24;
        }
        holder.subName.setText(attendedSubjectList.get(position).getSubName());
        holder.progressBar.setMax(100);
        holder.progressBar.setProgress(20);
        // The bar is cleared to 0 before Util.setProgress fills it in for this subject and its
        // percent label.
        holder.progressBar.setProgress(0);
        Util.setProgress(context, attendedSubjectList.get(position).getSubName(), holder.progressBar, holder.progressPercent);
        // The status is looked up per row from the database for this subject and the adapter's
        // day.
        String status = MainActivity.subjectDBHandler.getStatus(attendedSubjectList.get(position).getSubName(), monthYear, day);
        // Quick mode shows no status styling. The checks are separate ifs on distinct strings
        // compared without case, so at most one branch applies, and an unknown status leaves the
        // row unstyled by this method.
        if (!AttendanceByDate.function.equals("quick")) {
            if (status.equalsIgnoreCase("present")) {
                holder.subName.setBackgroundResource(R.drawable.present_btn_bg);
            }
            if (status.equalsIgnoreCase("absent")) {
                holder.subName.setBackgroundResource(R.drawable.absent_btn_bg);
            }
            if (status.equalsIgnoreCase("half day")) {
                holder.subName.setBackgroundResource(R.drawable.half_day_btn_bg);
            }
            if (status.equalsIgnoreCase("presentOT")) {
                holder.subName.setBackgroundResource(R.drawable.present_btn_bg);
                holder.subName.setTextColor(Color.parseColor("#CCCC00"));
            }
            // Holiday and weekly off share one look, and the four leave kinds below share another;
            // all of them use the bordered background.
            if (status.equalsIgnoreCase("holiday")) {
                holder.subName.setBackgroundResource(R.drawable.subject_row_border);
                holder.subName.setTextColor(Color.parseColor("#D2042D"));
            }
            if (status.equalsIgnoreCase("week off")) {
                holder.subName.setBackgroundResource(R.drawable.subject_row_border);
                holder.subName.setTextColor(Color.parseColor("#D2042D"));
            }
            if (status.equalsIgnoreCase("pl")) {
                holder.subName.setBackgroundResource(R.drawable.subject_row_border);
                holder.subName.setTextColor(Color.parseColor("#2685F0"));
            }
            if (status.equalsIgnoreCase("cl")) {
                holder.subName.setBackgroundResource(R.drawable.subject_row_border);
                holder.subName.setTextColor(Color.parseColor("#2685F0"));
            }
            if (status.equalsIgnoreCase("sl")) {
                holder.subName.setBackgroundResource(R.drawable.subject_row_border);
                holder.subName.setTextColor(Color.parseColor("#2685F0"));
            }
            if (status.equalsIgnoreCase("leave")) {
                holder.subName.setBackgroundResource(R.drawable.subject_row_border);
                holder.subName.setTextColor(Color.parseColor("#2685F0"));
            }
            // The shift variants, with or without the OT suffix, keep the present background and
            // differ only in text color; each OT form is colored like its plain form.
            if (status.equalsIgnoreCase("presentM")) {
                holder.subName.setTextColor(Color.parseColor("#80CEEB"));
                holder.subName.setBackgroundResource(R.drawable.present_btn_bg);
            }
            if (status.equalsIgnoreCase("presentA")) {
                holder.subName.setTextColor(Color.parseColor("#964B00"));
                holder.subName.setBackgroundResource(R.drawable.present_btn_bg);
            }
            if (status.equalsIgnoreCase("presentN")) {
                holder.subName.setTextColor(Color.parseColor("#145DA0"));
                holder.subName.setBackgroundResource(R.drawable.present_btn_bg);
            }
            if (status.equalsIgnoreCase("presentG")) {
                holder.subName.setTextColor(Color.parseColor("#D4F1F4"));
                holder.subName.setBackgroundResource(R.drawable.present_btn_bg);
            }
            if (status.equalsIgnoreCase("presentMOT")) {
                holder.subName.setTextColor(Color.parseColor("#80CEEB"));
                holder.subName.setBackgroundResource(R.drawable.present_btn_bg);
            }
            if (status.equalsIgnoreCase("presentAOT")) {
                holder.subName.setTextColor(Color.parseColor("#964B00"));
                holder.subName.setBackgroundResource(R.drawable.present_btn_bg);
            }
            if (status.equalsIgnoreCase("presentNOT")) {
                holder.subName.setTextColor(Color.parseColor("#145DA0"));
                holder.subName.setBackgroundResource(R.drawable.present_btn_bg);
            }
            if (status.equalsIgnoreCase("presentGOT")) {
                holder.subName.setTextColor(Color.parseColor("#D4F1F4"));
                holder.subName.setBackgroundResource(R.drawable.present_btn_bg);
            }
        }
    }

    @Override
    public int getItemCount() {
        return attendedSubjectList.size();
    }

    @Override
    public void onViewRecycled(@NonNull AttendanceViewHolder holder) {
        super.onViewRecycled(holder);
        // Present, absent and half day set only a background, so without restoring the primary
        // text color here a reused row could keep another status's text color.
        holder.subName.setBackgroundResource(0);
        holder.subName.setTextColor(ContextCompat.getColor(holder.subName.getContext(), R.color.text_primary));
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.subRow.getLayoutParams();
        marginLayoutParams.bottomMargin = 0;
    }
}
