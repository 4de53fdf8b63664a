/*
 * Robolectric tests for the long-press dialog of the list screen, found by the fragment tag
 * "HandleAudio", covering delete, rename and share of a recording. Each test seeds two entries
 * through MainActivityTest, writes a 100-byte file only for 会议, starts the list screen with
 * permissions granted, then long-presses a row and taps a button of the dialog. The helpers idle
 * the main looper after every gesture, so fragment transactions, toasts and list refreshes have
 * run before the asserts read them.
 */
package com.wellelor.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    private RecorderApplication app;
    private MainActivity main;
    /**
     * The file this class writes for 会议, the entry shown in row 0; its content never matters, only
     * its existence and path.
     */
    private File meeting;

    @Before
    public void setUp() throws Exception {
        app = (RecorderApplication) RuntimeEnvironment.getApplication();
        MainActivityTest.writeTwoRecordings(app);
        meeting = new File(Utils.createRootPath(), "会议.amr");
        Files.write(meeting.toPath(), new byte[100]);
        main = MainActivityTest.startGranted().get();
    }

    /** Long press on a row, as the user opens the HandleAudio dialog. */
    private View longPress(int position) {
        ListView list = (ListView) main.findViewById(R.id.main_listview);
        // Calls the listener directly instead of simulating a touch, passing the position as the
        // row id too.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        // The dialog is shown through a fragment transaction posted to the main looper; without
        // this idle, findFragmentByTag below would still return null.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("HandleAudio")).getView();
    }

    private static void click(View dialog, int id) {
        dialog.findViewById(id).performClick();
        // Runs what the click posted, such as dismissing the dialog or refreshing the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showing(MainActivity main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("HandleAudio");
        // Each step is null-checked because after dismissal the fragment may be gone from the
        // manager or hold no dialog.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    @Test
    public void deleteRemovesTheFileTheEntryAndTheRow() {
        // Row 0 is 会议, the entry backed by meeting.
        click(longPress(0), R.id.handleaudio_delete);

        assertFalse(meeting.exists());
        // With 会议 gone, 笔记 moves up to row 0 and the adapter holds a single row.
        assertEquals("笔记", MainActivityTest.cell(main, 0, "title"));
        assertEquals(1, ((ListView) main.findViewById(R.id.main_listview)).getAdapter().getCount());
        // Reads the AudioList file back from the root path, so the removal must have been saved to
        // disk as well as applied in memory.
        @SuppressWarnings("unchecked")
        LinkedList<AudioDescribe> stored = (LinkedList<AudioDescribe>) Utils.getObjectFromFile(new File(Utils.createRootPath(), "AudioList"));
        assertEquals(1, stored.size());
    }

    @Test
    public void renameRefusesEmptyAndSameNameThenRenamesTheFile() {
        View dialog = longPress(0);
        click(dialog, R.id.handleaudio_rename);
        // The rename button reveals an inline editor inside the same dialog rather than opening
        // another one.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.handleaudio_rename_root).getVisibility());
        EditText edit = (EditText) dialog.findViewById(R.id.handleaudio_rename_edit);

        // Empty text and the current name are both refused with the same toast, and the dialog
        // stays open for another try.
        for (String refused : new String[]{"", "会议"}) {
            edit.setText(refused);
            click(dialog, R.id.handleaudio_rename_ok);
            assertEquals("名称输入不合法", ShadowToast.getTextOfLatestToast());
            assertTrue(showing(main));
        }
        edit.setText("周会");
        click(dialog, R.id.handleaudio_rename_ok);

        // A valid name closes the dialog, moves 会议.amr to 周会.amr and updates both the row and the
        // first entry held by the application.
        assertFalse(showing(main));
        assertFalse(meeting.exists());
        assertTrue(new File(Utils.createRootPath(), "周会.amr").exists());
        assertEquals("周会", MainActivityTest.cell(main, 0, "title"));
        assertEquals("周会", app.getAudios().getFirst().getName());
    }

    @Test
    public void shareSendsTheFileToTheChosenApp() {
        // An app on the phone that takes audio.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.ShareActivity";
        player.nonLocalizedLabel = "播放器";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("audio/*"), player);

        click(longPress(0), R.id.handleaudio_share);
        // The share picker is a plain Dialog, reached as the most recently shown one rather than
        // through a fragment tag.
        Dialog share = ShadowDialog.getLatestDialog();
        GridView grid = findGrid(share.getWindow().getDecorView());
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.player.ShareActivity", sent.getComponent().getClassName());
        // The stream extra must be the file URI of meeting itself.
        assertEquals(Uri.fromFile(meeting), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(share.isShowing());
    }

    @Test
    public void shareOfAMissingFileDropsTheEntry() {
        // Only the file is removed; the entry stays until the share attempt finds the file
        // missing.
        meeting.delete();

        click(longPress(0), R.id.handleaudio_share);

        assertEquals("文件不存在或者损坏", ShadowToast.getTextOfLatestToast());
        // Two entries before, one after: the share attempt drops the entry whose file is gone.
        assertEquals(1, app.getAudios().size());
        // getLatestDialog may return null or the HandleAudio dialog here; either way it must not
        // be a ChenShare picker.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ChenShare);
    }

    /**
     * Depth-first search of the view tree that returns the first GridView met, or null when there
     * is none; it reaches the share grid without knowing its id.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }
}
