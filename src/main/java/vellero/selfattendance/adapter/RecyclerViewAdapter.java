/*
 * Binds the subject list into rows with a progress bar and tracks a multi-selection by subject
 * name. Clicks and long clicks go to the two listeners given to each view holder; the first of
 * these is the MainActivity passed in. The selection methods change the name set, rebind every row
 * so the selected background shows, and report the new count to the optional change listener.
 */
package vellero.selfattendance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vellero.selfattendance.MainActivity;
import vellero.selfattendance.R;
import vellero.selfattendance.data.CustomViewHolder;
import vellero.selfattendance.model.Subject;
import vellero.selfattendance.util.Util;

public class RecyclerViewAdapter extends RecyclerView.Adapter<CustomViewHolder> {
    private final List<Subject> subjectList;
    private final OnItemListener onItemListener;
    private final OnItemLCListener onItemLC;
    private final Context context;

    /**
     * Selection is keyed by subject name, so subjects that share a name are selected together.
     */
    private final Set<String> selectedSubjects = new HashSet<>();
    /**
     * Set only by enterSelectionMode and cleared only by exitSelectionMode; binding does not read
     * it.
     */
    private boolean selectionMode = false;
    private OnSelectionChangeListener selectionChangeListener;

    /**
     * The MainActivity argument is stored as the OnItemListener, so MainActivity has to implement
     * that interface.
     */
    public RecyclerViewAdapter(List<Subject> subjectList, MainActivity mainActivity, OnItemLCListener onItemLCListener, Context context) {
        this.subjectList = subjectList;
        this.onItemListener = mainActivity;
        this.onItemLC = onItemLCListener;
        this.context = context;
    }

    public interface OnItemListener {
        void onItemClick(int position, String subName, View cell, ProgressBar progressBar, TextView progressPercent);
    }

    public interface OnItemLCListener {
        Boolean onLC(int position, String subName, View cell, ProgressBar progressBar, TextView progressPercent);
    }

    public interface OnSelectionChangeListener {
        void onSelectionChanged(int selectedCount);
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.subject_row, parent, false);
        return new CustomViewHolder(view, onItemListener, onItemLC);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        // The last row gets a 24-pixel bottom margin, which onViewRecycled resets to 0.
        if (position == subjectList.size() - 1) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.subRow.getLayoutParams();
            marginLayoutParams.bottomMargin = 24;
        }
        holder.subName.setText(subjectList.get(position).getSubject_name());
        holder.progressBar.setMax(100);
        holder.progressBar.setProgress(20);
        holder.progressBar.setProgress(0);
        Util.setProgress(context, subjectList.get(position).getSubject_name(), holder.progressBar, holder.progressPercent);
        // Both branches set the background, so a reused row never keeps the selection look of its
        // previous subject.
        if(selectedSubjects.contains(subjectList.get(position).getSubject_name())){
            holder.subRow.setBackgroundResource(R.drawable.subject_row_selected);
        }else{
            holder.subRow.setBackgroundResource(R.drawable.subject_row_border);
        }
    }

    @Override
    public void onViewRecycled(@NonNull CustomViewHolder holder) {
        super.onViewRecycled(holder);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.subRow.getLayoutParams();
        marginLayoutParams.bottomMargin = 0;
    }

    @Override
    public int getItemCount() {
        return subjectList.size();
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionChangeListener = listener;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void enterSelectionMode() {
        selectionMode = true;
    }

    /**
     * Rebinds every row to clear the highlights, but unlike toggleSelection and selectAll it does
     * not call the selection listener.
     */
    public void exitSelectionMode() {
        selectionMode = false;
        selectedSubjects.clear();
        notifyDataSetChanged();
    }

    /**
     * Flips one name's membership; a name that is not in the list can still be added and counted.
     */
    public void toggleSelection(String subName) {
        if (selectedSubjects.contains(subName)) {
            selectedSubjects.remove(subName);
        } else {
            selectedSubjects.add(subName);
        }
        notifyDataSetChanged();
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectionChanged(selectedSubjects.size());
        }
    }

    /**
     * Returns a copy, so callers can change it without affecting the adapter's selection.
     */
    public Set<String> getSelectedSubjects() {
        return new HashSet<>(selectedSubjects);
    }

    public int getSelectedCount() {
        return selectedSubjects.size();
    }

    /**
     * Clears the set first so names no longer in the list are dropped; when names repeat, the
     * reported count is below the list size.
     */
    public void selectAll() {
        selectedSubjects.clear();
        for (Subject subject : subjectList) {
            selectedSubjects.add(subject.getSubject_name());
        }
        notifyDataSetChanged();
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectionChanged(selectedSubjects.size());
        }
    }
}
