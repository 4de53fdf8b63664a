package com.wellelor.recorder;

// RecorderService's playback binder, bound with action "Playaudio".
interface PlayAidlInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
            double aDouble, String aString);
    boolean playItem(int pos);
    int getPlayedTime();
    long getTotalTime();
    String getTitle();
    boolean play();
    void pause();
    void resume();
    void stop();
    void seek(boolean isForward);
    int playAudio(boolean isForward);
    void activityOnPause();
    int getPlaystate();
    int[] getMarks();
    boolean playMark(int mark);
    int getAudioSessionId();
}
