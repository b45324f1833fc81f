/*
 * Shows one report row per subject in the list, each with the subject name and two save buttons.
 * Rows are inflated here, but the button wiring lives in ReportViewHolder, which receives both
 * listeners and passes the row position and name back to them. The list is stored by reference, so
 * callers must notify the adapter after changing it.
 */
package vellero.selfattendance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import vellero.selfattendance.MainActivity;
import vellero.selfattendance.R;
import vellero.selfattendance.data.ReportViewHolder;
import vellero.selfattendance.model.Subject;

public class ReportsAdapter extends RecyclerView.Adapter<ReportViewHolder> {

    public interface OnClickSavePDFListener {
        void onClickSavePDF(int position, String title, View clickedView);
    }
    public interface OnClickSaveExcelListener {
        void onClickSaveExcel(int position, String title, View clickedView);
    }

    private final List<Subject> subjectList;
    private final OnClickSavePDFListener onClickSavePDF;
    private final OnClickSaveExcelListener onClickSaveExcel;
    private final Context context;

    public ReportsAdapter(List<Subject> subjectList, OnClickSavePDFListener onClickSavePDF,
                          OnClickSaveExcelListener onClickSaveExcel, Context context) {
        this.subjectList = subjectList;
        this.onClickSavePDF = onClickSavePDF;
        this.onClickSaveExcel = onClickSaveExcel;
        this.context = context;
    }

    @NonNull
    @Override
    public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_subject, parent, false);
        return new ReportViewHolder(view, onClickSavePDF, onClickSaveExcel);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportViewHolder holder, int position) {
        // Only the last row gets an extra bottom margin here. Other rows keep whatever margin they
        // already have, which onViewRecycled resets to 0.
        if(position == subjectList.size()-1){
            // The row's existing layout params are changed in place. The cast assumes the row sits
            // in a parent whose params carry margins.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) holder.subRow.getLayoutParams();
            if(MainActivity.isBackupRestorePurchased() || true){
                p.bottomMargin = 16;
            } else {
                p.bottomMargin = 170;
            }
        }

        holder.subName.setText(subjectList.get(position).getSubject_name());
    }

    @Override
    public void onViewRecycled(@NonNull ReportViewHolder holder) {
        super.onViewRecycled(holder);
        // Holders are reused for any position, so a holder that showed the last row would
        // otherwise carry its extra margin into a middle row.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) holder.subRow.getLayoutParams();
        p.bottomMargin = 0;
    }

    @Override
    public int getItemCount() {
        return subjectList.size();
    }

}
