package com.wellelor.recorder;

// RecorderService's recording binder, bound with action "Recordaudio".
interface RecordAidlInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
            double aDouble, String aString);
    void beginRecord();
    void pauseRecord();
    void resumeRecord();
    void cancel();
    void stopRecord();
    boolean bookmark();
    long getTotalTime();
    int getRecordState();
    void activityOnPause();
}
