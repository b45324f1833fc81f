package vellero.selfattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void inflatesAnAppLayoutWithTheAppTheme() {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View prompt = LayoutInflater.from(themed).inflate(R.layout.input_prompt, null);
        TextInputLayout field = prompt.findViewById(R.id.prompt_edit_text_0);
        assertNotNull(field.getEditText());
        assertEquals("Self Attendance", themed.getString(R.string.app_name));
    }
}
