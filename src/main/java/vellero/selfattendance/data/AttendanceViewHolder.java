/*
 * Holds the views of one attendance row and forwards a tap on the whole row to the adapter's
 * listener. It passes the position, the subject name text and the row's progress views, so the
 * listener can act on them directly.
 */
package vellero.selfattendance.data;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import vellero.selfattendance.R;
import vellero.selfattendance.adapter.AttendanceAdapter;

public class AttendanceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final TextView subName;
    public ProgressBar progressBar;
    public TextView progressPercent;
    public LinearLayout subRow;

    private final AttendanceAdapter.OnItemListener onItemListener;

    public AttendanceViewHolder(@NonNull View itemView, AttendanceAdapter.OnItemListener onItemListener) {
        super(itemView);
        subName = itemView.findViewById(R.id.subject_name);
        progressBar = itemView.findViewById(R.id.subject_row_progressbar);
        progressPercent = itemView.findViewById(R.id.subject_row_progress_percent);
        subRow = itemView.findViewById(R.id.sub_row);
        this.onItemListener = onItemListener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition can be RecyclerView.NO_POSITION while the data is changing, so the
        // listener must check it before indexing.
        onItemListener.onItemClick(getAdapterPosition(), subName.getText().toString(), v, progressBar, progressPercent, subName);
    }
}
