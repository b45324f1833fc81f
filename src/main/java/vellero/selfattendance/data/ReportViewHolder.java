/*
 * Holds one report row and turns presses on its PDF and Excel buttons into calls on the matching
 * adapter listener. Unlike the other row holders, the row itself takes no clicks, only the two
 * buttons do. Each call carries the position, the subject name shown in the row and the pressed
 * button.
 */
package vellero.selfattendance.data;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import vellero.selfattendance.R;
import vellero.selfattendance.adapter.ReportsAdapter;

public class ReportViewHolder extends RecyclerView.ViewHolder {
    public TextView subName;
    public Button savePDF;
    public Button saveExcel;
    public LinearLayout subRow;

    private final ReportsAdapter.OnClickSavePDFListener onClickSavePDF;
    private final ReportsAdapter.OnClickSaveExcelListener onClickSaveExcel;

    public ReportViewHolder(@NonNull View itemView, ReportsAdapter.OnClickSavePDFListener onClickSavePDF, ReportsAdapter.OnClickSaveExcelListener onClickSaveExcel) {
        super(itemView);
        subName = itemView.findViewById(R.id.report_subject_name);
        savePDF = itemView.findViewById(R.id.report_subject_save_pdf);
        saveExcel = itemView.findViewById(R.id.report_subject_save_excel);
        subRow = itemView.findViewById(R.id.report_sub_row);
        this.onClickSavePDF = onClickSavePDF;
        this.onClickSaveExcel = onClickSaveExcel;
        // The anonymous listeners read the position and name at click time, not at construction,
        // so they stay correct after the holder is rebound to another subject.
        savePDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSavePDF.onClickSavePDF(getAdapterPosition(), subName.getText().toString(), v);
            }
        });
        saveExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSaveExcel.onClickSaveExcel(getAdapterPosition(), subName.getText().toString(), v);
            }
        });
    }
}
