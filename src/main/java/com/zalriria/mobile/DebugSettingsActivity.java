/*
 * Screen for changing the server host and the SSL and URL-logging flags, backed by Settings.
 * onCreate clears the manager's last-updated value, then loads the current values into the
 * widgets. onSaveSettings writes all three values back and closes the screen.
 */
package com.zalriria.mobile;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;

public class DebugSettingsActivity extends ActionActivity {
	
	private AutoCompleteTextView mtextHost;
	private CheckBox mcheckSsl;
	private CheckBox mcheckLogUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_debug_settings);
			getManager().setLastUpdated(null);

			mtextHost = Util.getView(this, R.id.textHost);
			mcheckSsl = Util.getView(this, R.id.checkSsl);
			mcheckLogUrls = Util.getView(this, R.id.checkLogUrls);
			
			mtextHost.setText(Settings.getBareHost());
			// The dropdown only suggests hosts, and any typed text is accepted and saved as is.
			mtextHost.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
					new String[] {"www.traffic.example", "www.traffic-test.example", "devhost.example"}));
			mcheckSsl.setChecked(Settings.getSslEnabled());
			mcheckLogUrls.setChecked(Settings.getLogUrls());
		} catch (Exception oException) {
			Util.log("Exception (DebugSettingsActivity.onCreate): " + oException.getMessage());
		}
	}
	
	public void onSaveSettings(View view) {
		Settings.putHost(mtextHost.getText().toString());
		Settings.putSslEnabled(mcheckSsl.isChecked());
		Settings.putLogUrls(mcheckLogUrls.isChecked());
		// All three values are written before finishing, so the next screen reads the new
		// settings.
		finish();
	}

	@Override
	public boolean isMenuEnabled() {
		return false;
	}
}
