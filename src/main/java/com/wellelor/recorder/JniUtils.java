/*
 * Declares static native entry points; the static block loads the JniLame library once, when the
 * class is first initialized.
 */
package com.wellelor.recorder;

public class JniUtils {
    static {
        System.loadLibrary("JniLame");
    }

    public static native void transPcmToMp3(short[] samples, int nBufferRead, String filePath, int bitrate);

    public static native void stopRecord();

    public static native void pauseRecord();

    public static native void pauseToStop(String file_name, int bitrate);
}
