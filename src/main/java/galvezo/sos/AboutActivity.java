/*
 * Shows the about screen, whose title joins the app name, the version label and the build's
 * version name; the action bar's up arrow acts as the back key.
 */
package galvezo.sos;

import android.os.Bundle;
import android.widget.TextView;

import galvezo.sos.Utils.BaseActivity;

//Shows the app's name and version, opened from the Settings menu.
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = findViewById(R.id.aboutTitle);
        // The parts are joined with single spaces, and SettingsTest looks for this exact text.
        title.setText(getString(R.string.app_name) + " " + getString(R.string.version) + " " + BuildConfig.VERSION_NAME);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
