/*
 * Finds the four cell views once, when the holder is built, and registers itself as the click
 * handler for the whole item view. A tap anywhere in the cell therefore reaches onClick.
 */
package vellero.selfattendance.data;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import vellero.selfattendance.R;
import vellero.selfattendance.adapter.CalendarAdapter;

/**
 * One day cell of the month grid. A click hands the cell's position and day text to the
 * CalendarAdapter listener.
 */
public class CalendarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * These are public and final so outside code can fill or read them directly; the test reads
     * dayOfMonth and dayInfo this way.
     */
    public final TextView dayOfMonth;
    public final TextView dayInfo;
    public final TextView noteMark;
    public final View noteDot;

    private final CalendarAdapter.OnItemListener onItemListener;

    public CalendarViewHolder(@NonNull View itemView, CalendarAdapter.OnItemListener onItemListener) {
        super(itemView);
        dayOfMonth = itemView.findViewById(R.id.cellDayText);
        dayInfo = itemView.findViewById(R.id.cellInfoText);
        noteMark = itemView.findViewById(R.id.note_mark);
        noteDot = itemView.findViewById(R.id.note_dot);
        this.onItemListener = onItemListener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the holder is unbound at
        // the time of the click, and that value is passed on unchanged.
        onItemListener.onItemClick(getAdapterPosition(), dayOfMonth.getText().toString(), view);
    }
}
