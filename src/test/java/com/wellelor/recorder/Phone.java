package com.wellelor.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the phone does in the tests and Robolectric leaves out: storage, grants, binding, the microphone. */
final class Phone {

    private Phone() {
    }

    /** Storage mounted and permissions granted, then the list loaded as on the first grant. */
    static RecorderApplication grantedApp() {
        RecorderApplication app = (RecorderApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(MainActivityTest.PERMISSIONS);
        app.readFile();
        return app;
    }

    static void setMode(String mode) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("recorder_mode", mode).commit();
    }

    /** Creates the real service and hands its binder to bindService calls with this action. */
    static ServiceController<RecorderService> connect(String action) {
        RecorderApplication app = (RecorderApplication) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, RecorderService.class).setAction(action);
        ServiceController<RecorderService> controller = Robolectric.buildService(RecorderService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RecorderService.class), controller.get().onBind(intent));
        return controller;
    }

    /** Waits until the service's worker thread has run what it was given. */
    static void idleWorker() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && "service".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A microphone that hears a tone and, like a real one, takes time to fill each buffer. */
    static void feedMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private int t = 0;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) (8000 * Math.sin(t++ / 8.0));
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
