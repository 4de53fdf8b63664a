/*
 * Robolectric tests of MainActivity's start: it asks for three permissions and shows the licence
 * dialog at once, and only after the permission answer does it read the serialized AudioList from
 * the recordings folder into its list view. The static helpers build a granted activity, write a
 * two-entry AudioList and read one adapter cell.
 */
package com.wellelor.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Granted to the shadow app and passed back with request code 10 as the user's answer.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    private RecorderApplication app;

    @Before
    public void setUp() {
        app = (RecorderApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts MainActivity as the launcher does, then answers the permission request as the user. */
    static ActivityController<MainActivity> startGranted() {
        // Set here too, since callers may not run setUp first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Granting in the shadow first makes any permission check the activity performs agree with
        // the granted result passed next.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(10, PERMISSIONS, granted);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Two recordings in AudioList, written as the app writes it. */
    static LinkedList<AudioDescribe> writeTwoRecordings(RecorderApplication app) {
        AudioDescribe first = new AudioDescribe(app);
        first.setName("会议");
        // Duration is in milliseconds: 3,725,000 is 3725 seconds, shown as 1 hour 2 minutes 5
        // seconds; sizes of 2,500,000 and 1000 show as 2M and 1K.
        first.setDuration(3725000);
        first.setFileSize(2500000);
        first.addBookMark(1000);
        first.addBookMark(2000);
        AudioDescribe second = new AudioDescribe(app);
        second.setName("笔记");
        second.setDuration(5000);
        second.setFileSize(1000);
        LinkedList<AudioDescribe> audios = new LinkedList<>();
        audios.add(first);
        audios.add(second);
        // Written with Utils.writeToFile as a serialized LinkedList, the file the activity reads.
        Utils.writeToFile(new File(Utils.createRootPath(), "AudioList"), audios);
        return audios;
    }

    @SuppressWarnings("unchecked")
    static String cell(MainActivity activity, int position, String key) {
        ListView list = (ListView) activity.findViewById(R.id.main_listview);
        // Adapter items are maps; the tests read their title and subTitle keys.
        return ((Map<String, String>) list.getAdapter().getItem(position)).get(key);
    }

    @Test
    public void startAsksPermissionsThenListsRecordingsBehindTheLicenceDialog() {
        writeTwoRecordings(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Before any answer arrives, the request is made, nothing is loaded and the licence dialog
        // already shows.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertNull(app.getAudios());
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(licence.isShowing());
        // The recorder_mode default is already written to shared preferences on start.
        assertEquals("极简模式", PreferenceManager.getDefaultSharedPreferences(app).getString("recorder_mode", null));

        shadowOf(app).grantPermissions(PERMISSIONS);
        // 0 is PERMISSION_GRANTED for each of the three permissions.
        activity.onRequestPermissionsResult(10, PERMISSIONS, new int[]{0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.main_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("会议", cell(activity, 0, "title"));
        assertEquals("录音长度1小时2分5秒2个标记,2M", cell(activity, 0, "subTitle"));
        assertEquals("录音长度5秒0个标记,1K", cell(activity, 1, "subTitle"));
        // A non-empty list has no background, and the licence dialog stays open throughout.
        assertNull(list.getBackground());
        assertTrue(licence.isShowing());
    }

    @Test
    public void emptyListShowsThePlaceholder() {
        MainActivity activity = startGranted().get();

        ListView list = (ListView) activity.findViewById(R.id.main_listview);
        assertEquals(0, list.getAdapter().getCount());
        // An empty list shows a background placeholder, and the activity creates AudioList when it
        // is absent.
        assertNotNull(list.getBackground());
        assertTrue(new File(Utils.createRootPath(), "AudioList").exists());
    }
}
