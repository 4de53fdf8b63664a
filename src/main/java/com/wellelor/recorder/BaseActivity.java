package com.wellelor.recorder;

import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

/**
 * Base of the screens that follow the keep_screen_on setting. It is read on every resume, so a
 * change made in settings applies when the user comes back.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onResume() {
		super.onResume();

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on", false)) {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
