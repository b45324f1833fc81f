/*
 * Holds the views of one subject row and routes both taps and long presses to listeners from
 * RecyclerViewAdapter. Each callback gets the current position, the subject name and the row's
 * progress bar and percent label.
 */
package vellero.selfattendance.data;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import vellero.selfattendance.R;
import vellero.selfattendance.adapter.RecyclerViewAdapter;

public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public TextView subName;
    public ProgressBar progressBar;
    public TextView progressPercent;
    public LinearLayout subRow;

    private final RecyclerViewAdapter.OnItemListener onItemListener;
    private final RecyclerViewAdapter.OnItemLCListener onItemLC;

    public CustomViewHolder(@NonNull View itemView, RecyclerViewAdapter.OnItemListener onItemListener, RecyclerViewAdapter.OnItemLCListener onItemLC) {
        super(itemView);
        subName = itemView.findViewById(R.id.subject_name);
        progressBar = itemView.findViewById(R.id.subject_row_progressbar);
        progressPercent = itemView.findViewById(R.id.subject_row_progress_percent);
        subRow = itemView.findViewById(R.id.sub_row);
        this.onItemListener = onItemListener;
        this.onItemLC = onItemLC;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The position may be RecyclerView.NO_POSITION during adapter updates, and listeners
        // receive it unchanged.
        onItemListener.onItemClick(getAdapterPosition(), subName.getText().toString(), v, progressBar, progressPercent);
    }

    @Override
    public boolean onLongClick(View v) {
        // The listener's boolean becomes the long-click result. True marks the press as consumed,
        // so the view does not also fire onClick for it.
        return onItemLC.onLC(getAdapterPosition(), (String) subName.getText(), v, progressBar, progressPercent);
    }
}
