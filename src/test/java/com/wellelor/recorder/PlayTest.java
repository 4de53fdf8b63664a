/*
 * Robolectric tests of the playing screen driven through the real RecorderService, which is
 * created and bound under the action "Playaudio" before each test and destroyed after it. Both
 * seeded recordings get a 100-byte file and a 60000 ms media entry so the shadow MediaPlayer can
 * prepare them; 会议 carries two marks and 笔记 none. Each test taps a row of a freshly started list
 * screen, builds PlayActivity from the intent the tap asked for, and reads the position back
 * through the service's AIDL binder. Playing time advances as the tests idle the main looper for a
 * given time, so the played-time numbers below follow from those idle periods and the jumps the
 * buttons make.
 */
package com.wellelor.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private RecorderApplication app;
    private ServiceController<RecorderService> service;
    private PlayActivity activity;

    @Before
    public void setUp() throws Exception {
        app = (RecorderApplication) RuntimeEnvironment.getApplication();
        MainActivityTest.writeTwoRecordings(app);
        // Called after writeTwoRecordings so that readFile loads the two seeded entries into the
        // application.
        Phone.grantedApp();
        // The files MediaPlayer would read; 会议 with two marks, 笔记 without.
        for (String name : new String[]{"会议", "笔记"}) {
            File file = new File(Utils.createRootPath(), name + ".amr");
            Files.write(file.toPath(), new byte[100]);
            // MediaInfo(60000, 0) gives a 60-second duration and no preparation delay, keyed by
            // the path the player will be handed.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Connected before any screen starts, so the bindService call later made with this action
        // receives the service's binder.
        service = Phone.connect("Playaudio");
    }

    @After
    public void tearDown() {
        // Pairs with connect in setUp, so each test works with a fresh service.
        service.destroy();
    }

    /** Taps a row of the list screen and opens the playing screen that the tap asks for. */
    private void playFromList(int position) {
        MainActivity main = MainActivityTest.startGranted().get();
        ListView list = (ListView) main.findViewById(R.id.main_listview);
        list.performItemClick(list.getChildAt(position), position, position);
        // Robolectric does not start the activity the tap asked for; the test takes that intent
        // and builds PlayActivity from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The screen takes one tap a second.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int playedTime() throws Exception {
        // Binding again with the same action yields a PlayAidlInterface proxy to ask the service
        // for its current position in milliseconds.
        return PlayAidlInterface.Stub.asInterface(service.get().onBind(new Intent("Playaudio"))).getPlayedTime();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recordingWithMarksPlaysAndMovesByMarkAndSeekTime() throws Exception {
        playFromList(0);

        assertEquals("会议", activity.getSupportActionBar().getTitle().toString());
        // Playback starts on its own, so the play button already describes the stop action.
        assertEquals("正在播放", text(R.id.play_state));
        assertEquals("停止播放", activity.findViewById(R.id.play_play).getContentDescription());
        ListView marks = (ListView) activity.findViewById(R.id.play_bookmarks);
        assertEquals(2, marks.getAdapter().getCount());
        // Row 1 of the bookmark list is the second mark, at 2000 ms, shown as hours, minutes and
        // seconds.
        assertEquals("00:00:02", ((Map<String, String>) marks.getAdapter().getItem(1)).get("time"));
        // The wave view is hidden for 会议, which has marks; nextAndPreviousRecordingStopAtTheEnds
        // sees it visible for 笔记, which has none.
        assertEquals(View.GONE, activity.findViewById(R.id.play_wave).getVisibility());

        click(R.id.play_next_bookmark);
        // The jump lands on the first mark at 1000 ms and click then idles 1000 ms of playing,
        // giving 1000 + 1000 = 2000.
        assertEquals(1000 + 1000, playedTime());
        // The label may still show the second before the last one, so both 1 and 2 seconds are
        // accepted.
        assertTrue(text(R.id.play_playedtime).matches("00:00:0[12]"));
        assertEquals("总时间:1小时2分钟5秒", text(R.id.play_totaltime));

        int before = playedTime();
        // Clicked without the one-second idle, so no playing time is added and the difference is
        // exactly the 5000 ms seek.
        activity.findViewById(R.id.play_seek_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 5000, playedTime());
    }

    @Test
    public void afterSeekingBackBeforeTheFirstMarkTheNextMarkIsTheFirst() throws Exception {
        playFromList(0);
        // Each jump is followed by a second of playing, so after two of them the position is past
        // the second mark at 2000 ms.
        click(R.id.play_next_bookmark);
        click(R.id.play_next_bookmark);
        assertTrue(playedTime() > 2000);

        // Seeking back from there lands before the first mark.
        click(R.id.play_seek_back);
        activity.findViewById(R.id.play_next_bookmark).performClick();
        // This idle adds no time, so the position read is exactly the mark jumped to.
        shadowOf(Looper.getMainLooper()).idle();

        // The first mark, not "已经是最后的标记".
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // No toast was shown in this test at all, so the latest toast text is null; the jump went
        // to the first mark at 1000 ms.
        assertEquals(1000, playedTime());
    }

    @Test
    public void pausedRecordingChosenAgainResumesWhereItWas() throws Exception {
        playFromList(0);
        // Three seconds of playing before the pause, so the paused position is at least 3000.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        click(R.id.play_pause);
        int paused = playedTime();
        assertTrue(paused >= 3000);

        // A new list screen and play screen for the same row; the service keeps the paused
        // position and carries on from it instead of restarting at 0.
        playFromList(0);

        assertEquals("正在播放", text(R.id.play_state));
        assertTrue(playedTime() >= paused);
    }

    @Test
    public void shakeTogglesPlaybackWhenOnAndBackTwiceStops() {
        // The accelerometer is added to the service's SensorManager before playFromList, so it
        // exists when playing starts.
        SensorManager sensors = (SensorManager) service.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Set in settings on an earlier start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("recorder_mode", "极简模式").putBoolean("shake_pause", true).commit();
        // Row 1 is 笔记.
        playFromList(1);
        // An x acceleration of 20 on top of 9.8 on z, which the service counts as a shake.
        SensorEvent shake = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{20, 0, 9.8f}).setTimestamp(1).build();

        shadowOf(sensors).sendSensorEventToListeners(shake);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("暂停播放", text(R.id.play_state));
        // A second shake with no time passed is ignored, so the state stays paused.
        shadowOf(sensors).sendSensorEventToListeners(shake);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("暂停播放", text(R.id.play_state));
        // Two seconds later the same shake turns playback back on.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        shadowOf(sensors).sendSensorEventToListeners(shake);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在播放", text(R.id.play_state));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only warns with a toast and keeps the screen open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出播放", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second back press finishes the screen and stops playback.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("未播放", text(R.id.play_state));
    }

    @Test
    public void nextAndPreviousRecordingStopAtTheEnds() {
        playFromList(0);

        // Row 0 has no earlier recording.
        click(R.id.play_previous_audio);
        assertEquals("已经是第一首", ShadowToast.getTextOfLatestToast());

        // Next moves to 笔记, whose wave view is shown.
        click(R.id.play_next_audio);
        assertEquals("笔记", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_wave).getVisibility());

        // 笔记 is the last of the two recordings.
        click(R.id.play_next_audio);
        assertEquals("已经是最后", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFileIsDroppedFromTheList() {
        // Only the file is deleted; the entry stays in the list.
        new File(Utils.createRootPath(), "会议.amr").delete();

        playFromList(0);

        // The play screen reports the missing file and closes, and the application drops the
        // entry, leaving 笔记 alone.
        assertEquals("文件损坏或者不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(1, app.getAudios().size());
        assertEquals("笔记", app.getAudios().getFirst().getName());
    }
}
