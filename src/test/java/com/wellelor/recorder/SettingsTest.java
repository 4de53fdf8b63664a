/*
 * Robolectric tests of the settings screen, reached through the list screen's settings button.
 * setUp stores the two seeded entries in reverse so the saved order differs from the size order,
 * then leaves the list screen paused and stopped behind settings; tests that check the effect on
 * the list call restart and resume, as going back to it would. Settings dialogs are framework
 * DialogFragments found through getFragmentManager, unlike the support fragments of the list
 * screen. Each setting is checked through its label on the settings screen and through what the
 * application, a new AudioDescribe or the list screen does afterwards.
 */
package com.wellelor.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private RecorderApplication app;
    private ActivityController<MainActivity> main;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        app = (RecorderApplication) RuntimeEnvironment.getApplication();
        LinkedList<AudioDescribe> audios = MainActivityTest.writeTwoRecordings(app);
        // Saved in the opposite order of size: 笔记 (1 KB) before 会议 (2.5 MB).
        Collections.reverse(audios);
        // Rewrites AudioList in the reversed order before the list screen reads it.
        Utils.writeToFile(new File(Utils.createRootPath(), "AudioList"), audios);
        main = MainActivityTest.startGranted();
        MainActivity activity = main.get();
        activity.findViewById(R.id.main_settings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // As when settings covers the list screen; restart().resume() later acts out the return.
        main.pause().stop();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Taps a row of the settings screen and returns the dialog it opens. */
    private View open(int row, String tag) {
        settings.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Framework fragments, so getFragmentManager is used rather than the support manager.
        return ((DialogFragment) settings.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void sortOrderResortsTheListAndNewRecordingsKeepIt() {
        // The default order keeps the saved one, so 笔记 comes first.
        assertEquals("笔记", MainActivityTest.cell(main.get(), 0, "title"));
        RadioGroup group = (RadioGroup) open(R.id.set_sort_mothod, "SortDialgue").findViewById(R.id.storage_group);
        assertEquals(R.id.storage_default, group.getCheckedRadioButtonId());

        // Checking a button applies the choice at once; no confirm button is pressed.
        group.check(R.id.storage_big);

        assertEquals("录音排序方式—大小", text(R.id.set_sort_mothod));
        // On return the list is resorted largest first: 会议 at 2.5 MB above 笔记 at 1 KB.
        main.restart().resume();
        assertEquals("会议", MainActivityTest.cell(main.get(), 0, "title"));
        assertEquals("笔记", MainActivityTest.cell(main.get(), 1, "title"));
        AudioDescribe small = new AudioDescribe(app);
        small.setFileSize(10);
        // At 10 bytes the new recording is the smallest, so sorting by size puts it at the end.
        app.addAudio(small);
        assertEquals(small, app.getAudios().getLast());
    }

    @Test
    public void chosenModeIsWhatTheNextRecordingUses() {
        RadioGroup group = (RadioGroup) open(R.id.set_recorder_mode, "RcordModeDialgue").findViewById(R.id.recordmode_group);
        // The simplest mode is checked when no mode has been chosen.
        assertEquals(R.id.recordmode_supersimple, group.getCheckedRadioButtonId());

        group.check(R.id.recordmode_low);

        assertEquals("录音模式—标准模式", text(R.id.set_recorder_mode));
        // A new AudioDescribe takes the chosen mode as its format, so the next recording uses it.
        assertEquals("标准模式", new AudioDescribe(app).getAudioFormart());
    }

    @Test
    public void storageClearEmptiesTheListAndTheFolder() throws Exception {
        // Gives 会议 a real file so the storage dialog has something to count.
        Files.write(new File(Utils.createRootPath(), "会议.amr").toPath(), new byte[1500]);
        View dialog = open(R.id.set_storage_management, "FileManagerDialogue");
        assertTrue(((TextView) dialog.findViewById(R.id.storage_file)).getText().toString().startsWith("录音文件："));

        dialog.findViewById(R.id.storage_clearfile).performClick();
        // Clearing asks first; the confirm row appears, and only its OK button clears.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.storage_showok).getVisibility());
        dialog.findViewById(R.id.storage_ok).performClick();

        assertTrue(app.getAudios().isEmpty());
        String[] left = Utils.createRootPath().list();
        Arrays.sort(left);
        // Only the AudioList file and the temp folder remain in the root folder; the names are
        // sorted because list() gives no fixed order.
        assertEquals("[AudioList, temp]", Arrays.toString(left));
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) main.get().findViewById(R.id.main_listview)).getAdapter().getCount());
    }

    @Test
    public void keepScreenOnSetsTheWindowFlagOfTheListScreen() {
        ((CheckBox) settings.findViewById(R.id.set_keep_screen_on)).setChecked(true);
        // The flag is applied when the list screen comes back.
        main.restart().resume();
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        ((CheckBox) settings.findViewById(R.id.set_keep_screen_on)).setChecked(false);
        // Pausing and resuming is enough to clear the flag again.
        main.pause().resume();
        assertEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aboutShowsTheAboutText() {
        settings.findViewById(R.id.set_about).performClick();
        // Built from the intent that the about row started.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

        String shown = ((TextView) about.findViewById(R.id.baoyiapp_about_content)).getText().toString();
        assertTrue(shown.contains(about.getString(R.string.app_name)));
        assertTrue(shown.contains(about.getString(R.string.baoyiapp_version)));
        assertTrue(shown.contains(about.getString(R.string.baoyiapp_website)));
    }
}
