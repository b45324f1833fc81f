/*
 * Loads the stored subjects once in onCreate into a list that the adapter shares. It sends every
 * report request to WorkReportDialogs: the per-subject row buttons and the two all-subject
 * buttons. In each of those calls, false selects PDF and true selects Excel. Activity results go
 * to WorkReportDialogs first, and only the ones it does not claim reach the superclass.
 */
package vellero.selfattendance;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import vellero.selfattendance.adapter.ReportsAdapter;
import vellero.selfattendance.model.Subject;
import vellero.selfattendance.repository.Repositories;

/**
 * The reports screen: every subject with its PDF and Excel buttons, and buttons for a report of
 * all subjects. Each opens the work report dialog; the dialog's save picker answers here.
 */
public class Reports extends AppCompatActivity implements ReportsAdapter.OnClickSavePDFListener,
        ReportsAdapter.OnClickSaveExcelListener {

    /**
     * Filled once in onCreate and handed to the adapter as the same list object; nothing here
     * refreshes it afterwards.
     */
    private final List<Subject> subjectList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reports);

        // On API 35 and up, content is drawn behind the system bars, as in Settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdge.enable(this);
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(false);
            // Paints the decor view in the header colour and clears its padding, then returns the
            // insets unchanged so they still reach the views below it.
            getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
                view.setBackgroundColor(ContextCompat.getColor(Reports.this, R.color.header_bg_color));
                view.setPadding(0, 0, 0, 0);
                return insets;
            });
        }

        Toolbar toolbar = findViewById(R.id.reports_activity_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar after setSupportActionBar above, so these
        // two calls must stay in this order.
        getSupportActionBar().setTitle(R.string.reports_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        subjectList.addAll(Repositories.attendance(this).getAllSubjects());
        TextView suggestion = findViewById(R.id.report_suggestion_text);
        // The suggestion text shows only when there are no subjects, so an empty screen still
        // explains itself.
        suggestion.setVisibility(subjectList.isEmpty() ? View.VISIBLE : View.GONE);

        RecyclerView list = findViewById(R.id.reports_subject_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed three times; it implements both save-click listener interfaces
        // that ReportsAdapter declares.
        list.setAdapter(new ReportsAdapter(subjectList, this, this, this));

        // These two buttons cover all subjects, so they call open with no title, unlike the row
        // buttons below.
        findViewById(R.id.reports_save_pdf).setOnClickListener(v -> WorkReportDialogs.open(this, false));
        findViewById(R.id.reports_save_excel).setOnClickListener(v -> WorkReportDialogs.open(this, true));
    }

    /**
     * Only the row's title is used, to name the subject; position and clickedView are ignored.
     */
    @Override
    public void onClickSavePDF(int position, String title, View clickedView) {
        WorkReportDialogs.openFor(this, title, false);
    }

    @Override
    public void onClickSaveExcel(int position, String title, View clickedView) {
        WorkReportDialogs.openFor(this, title, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // WorkReportDialogs returns false for a request it did not start, and only then does the
        // superclass see the result.
        if (!WorkReportDialogs.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply finishes this screen, returning to whichever
        // screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
