package com.wellelor.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: starts the app under Robolectric as the launcher does (README: mvn test -Dtest=StartApp)
 * and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = MainActivityTest.startGranted().get();
        System.out.println("Screen: " + activity.getTitle());
        System.out.println("Licence check: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ListView list = (ListView) activity.findViewById(R.id.main_listview);
        System.out.println("Recordings: " + list.getAdapter().getCount());
    }
}
