/*
 * Robolectric tests of recording: the list screen's begin button opens RecorderActivity, which
 * drives the real RecorderService connected under "Recordaudio". Phone.feedMicrophone supplies a
 * tone that takes 20 ms per buffer, so Thread.sleep calls give the service real audio to encode,
 * and Phone.idleWorker lets the worker thread and its replies on the main looper finish before
 * results are checked. The recording in progress is described by an AudioDescribe kept in the
 * "temp" file of the app's files directory; tests read its name from there, check it is gone after
 * saving or cancelling, and plant it by hand to test recovery when the service is created. The
 * mode preference picks the format: "标准模式" and "高清模式" lead to MP3 files, "极简模式" to raw AMR.
 */
package com.wellelor.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private RecorderApplication app;
    private ServiceController<RecorderService> service;

    @Before
    public void setUp() {
        // grantedApp mounts storage, grants the permissions and loads the list before any
        // recording starts.
        app = Phone.grantedApp();
        // Installed before any AudioRecord is read, so every read returns the tone.
        Phone.feedMicrophone();
    }

    @After
    public void tearDown() {
        // Null until a test connects or builds a service.
        if (service != null) {
            service.destroy();
        }
    }

    /** The begin button of the list screen opens the recording screen, which begins. */
    private ActivityController<RecorderActivity> beginFromMainScreen() {
        // Connected before the list screen exists, so its bindService call gets this service's
        // binder.
        service = Phone.connect("Recordaudio");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_begin).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The begin button asks for the recording screen with action "record"; the test builds the
        // screen from that intent.
        assertEquals("record", intent.getAction());
        ActivityController<RecorderActivity> recorder = Robolectric.buildActivity(RecorderActivity.class, intent).setup();
        // Runs what the screen posted on start, after which the recording has begun and its temp
        // description exists.
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    private static void click(RecorderActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String recordingName(RecorderApplication app) {
        // The temp file holds the serialized AudioDescribe of the recording in progress; its name
        // also names the audio file.
        return ((AudioDescribe) Utils.getObjectFromFile(new File(app.getFilesDir(), "temp"))).getName();
    }

    @Test
    public void mp3RecordingWithPauseResumeAndTwoMarksIsSaved() throws Exception {
        Phone.setMode("标准模式");
        ActivityController<RecorderActivity> controller = beginFromMainScreen();
        RecorderActivity activity = controller.get();
        assertEquals("正在录音", ((TextView) activity.findViewById(R.id.record_state)).getText().toString());
        // Kept so later checks can show that returning through the notification and saving both
        // keep the same recording.
        String name = recordingName(app);

        // Leaving the screen puts the service in the foreground; its notification brings the
        // screen back on the same recording.
        controller.pause();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification's content intent is a PendingIntent; its saved intent is what tapping
        // the notification would start.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RecorderActivity.class.getName(), back.getComponent().getClassName());
        // A second RecorderActivity from that intent; the unchanged name shows it joined the
        // running recording instead of beginning a new one.
        Robolectric.buildActivity(RecorderActivity.class, back).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, recordingName(app));
        // Real time for the microphone to deliver about 300 / 20 = 15 buffers.
        Thread.sleep(300);

        // The first tap pauses; idleWorker lets the pause reach the service and the new state
        // reach the label.
        click(activity, R.id.record_pause);
        Phone.idleWorker();
        assertEquals("暂停录音", ((TextView) activity.findViewById(R.id.record_state)).getText().toString());
        // The first mark is set while paused and the second after resuming and 300 ms more, so the
        // second must be later.
        click(activity, R.id.record_bookmark);
        click(activity, R.id.record_pause);
        Thread.sleep(300);
        click(activity, R.id.record_bookmark);
        click(activity, R.id.record_stop);
        Phone.idleWorker();

        assertTrue(activity.isFinishing());
        AudioDescribe saved = app.getAudios().getFirst();
        assertEquals(name, saved.getName());
        assertEquals(2, saved.getBookMarks().size());
        assertTrue(saved.getBookMarks().get(1) > saved.getBookMarks().get(0));
        File mp3 = new File(Utils.createRootPath(), saved.getName() + ".mp3");
        byte[] bytes = Files.readAllBytes(mp3.toPath());
        // The stored size is the real length of the written file.
        assertEquals(mp3.length(), saved.getFileSize());
        // An MPEG-2 layer III frame header at 16000 Hz.
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xE0, bytes[1] & 0xE0);
        // Bits 4 to 3 of the second byte are the version ID; 2, binary 10, means MPEG-2.
        assertEquals(2, (bytes[1] >> 3) & 3);
        // Bits 3 to 2 of the third byte are the sampling-rate index; index 2 under MPEG-2 means
        // 16000 Hz.
        assertEquals(2, (bytes[2] >> 2) & 3);
        @SuppressWarnings("unchecked")
        LinkedList<AudioDescribe> stored = (LinkedList<AudioDescribe>) Utils.getObjectFromFile(new File(Utils.createRootPath(), "AudioList"));
        assertEquals(saved.getName(), stored.getFirst().getName());
        assertEquals(saved.getBookMarks(), stored.getFirst().getBookMarks());
        // The temp description is removed once saved, so the next service start has nothing to
        // recover.
        assertFalse(new File(app.getFilesDir(), "temp").exists());
    }

    @Test
    public void cancelLeavesNoFileAndNoEntry() throws Exception {
        Phone.setMode("标准模式");
        RecorderActivity activity = beginFromMainScreen().get();
        String name = recordingName(app);
        // Lets some audio be captured before the screen turns off.
        Thread.sleep(200);
        // The screen turns off while recording, which keeps the CPU awake.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        click(activity, R.id.record_cancel);
        Phone.idleWorker();

        // Cancelling releases the wake lock as well as discarding the file and the entry.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(activity.isFinishing());
        assertFalse(new File(Utils.createRootPath(), name + ".mp3").exists());
        assertTrue(app.getAudios().isEmpty());
    }

    @Test
    public void amrRecordingMergesItsSegmentsInOrder() throws Exception {
        Phone.setMode("极简模式");
        RecorderActivity activity = beginFromMainScreen().get();
        // Lets the worker set up the AMR recorder before its field is read.
        Phone.idleWorker();
        // Raw AMR, whose 6-byte header the merge skips; not a 3GP container.
        MediaRecorder recorder = ReflectionHelpers.getField(service.get(), "amrRecorder");
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, shadowOf(recorder).getOutputFormat());
        String name = recordingName(app);
        File amr = new File(Utils.createRootPath(), name + ".amr");
        // What MediaRecorder writes for the first segment, then for each one after a resume.
        Files.write(amr.toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 0});
        // Eleven pause and resume pairs; after idleWorker has let the service handle each resume,
        // the test writes segment i to temp/amr-i with the 6-byte header and one payload byte.
        for (int i = 1; i <= 11; i++) {
            click(activity, R.id.record_pause);
            click(activity, R.id.record_pause);
            Phone.idleWorker();
            Files.write(new File(Utils.createRootPath(), "temp/amr-" + i).toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', (byte) i});
        }

        click(activity, R.id.record_stop);
        Phone.idleWorker();

        // The merge keeps the first file whole, header and byte 0, then only the payload byte of
        // each later segment in numeric order, so amr-10 and amr-11 follow amr-9: 6 + 1 + 11 = 18
        // bytes.
        assertArrayEquals(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, Files.readAllBytes(amr.toPath()));
        assertEquals(name, app.getAudios().getFirst().getName());
        assertEquals(18, app.getAudios().getFirst().getFileSize());
        // Segment files are deleted after merging, leaving the temp folder empty.
        assertEquals(0, new File(Utils.createRootPath(), "temp").list().length);
    }

    @Test
    public void recordingLeftInTheTempFileIsRecoveredWhenTheServiceStarts() throws Exception {
        Phone.setMode("高清模式");
        // A description as the service leaves it while recording, with one mark at 1500 ms.
        AudioDescribe left = new AudioDescribe(app);
        left.addBookMark(1500);
        Utils.writeToFile(new File(app.getFilesDir(), "temp"), left);
        File mp3 = new File(Utils.createRootPath(), left.getName() + ".mp3");
        Files.write(mp3.toPath(), new byte[1234]);
        // The recovered duration comes from this 4000 ms media entry and the size from the 1234
        // bytes written.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));

        // Only created, never bound or started: recovery happens when the service is created.
        service = Robolectric.buildService(RecorderService.class).create();

        AudioDescribe recovered = app.getAudios().getFirst();
        assertEquals(left.getName(), recovered.getName());
        assertEquals(4000, recovered.getDuration());
        assertEquals(1234, recovered.getFileSize());
        assertEquals(1, recovered.getBookMarks().size());
        assertFalse(new File(app.getFilesDir(), "temp").exists());
    }

    @Test
    public void recordingLeftWithoutAPlayableFileIsDroppedWhenTheServiceStarts() {
        // The app died right after an MP3 recording began: its description, no playable file.
        Phone.setMode("标准模式");
        // No audio file is written for this name.
        Utils.writeToFile(new File(app.getFilesDir(), "temp"), new AudioDescribe(app));

        service = Robolectric.buildService(RecorderService.class).create();

        // Without a playable file the description is discarded instead of added, and the temp file
        // is still removed.
        assertTrue(app.getAudios().isEmpty());
        assertFalse(new File(app.getFilesDir(), "temp").exists());
    }
}
