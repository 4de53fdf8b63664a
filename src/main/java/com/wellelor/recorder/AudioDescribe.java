/*
 * Holds the metadata of one recording: a name derived from its creation time, the format chosen in
 * settings, duration, size, a deduplicated list of integer bookmarks and a movable begin time.
 * Every field is a String, long or ArrayList of Integer, so the object serializes as a whole.
 */
package com.wellelor.recorder;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 录音文件描述
 */

public class AudioDescribe implements Serializable {

    /**
     * 录音的文件描述
     */
    private String name;//录音的名称
    private String audioFormart;//音频录制格式
    private long duration;//录音的时间长度
    private long fileSize;//录音文件的大小
    private long createTime;//录音创建的时间
    private ArrayList<Integer> bookMarks;//录音的书签
    private long nearestBeginTime;//距离现在最近的位置

    /**
     * The Context is only used to read preferences and is not kept, so it never enters the
     * serialized state.
     */
    public AudioDescribe(Context context) {
        this.createTime = System.currentTimeMillis();
        this.nearestBeginTime = this.createTime;
        this.audioFormart = PreferenceManager.getDefaultSharedPreferences(context).getString("recorder_mode", "极简模式");
        // One createTime reading feeds both the name and nearestBeginTime; the pattern gives
        // two-digit year through second in 24-hour time, each followed by a Chinese unit.
        this.name = new SimpleDateFormat("yy年MM月dd日HH点mm分ss秒")
                .format(new Date(this.createTime));
        bookMarks = new ArrayList<>();
        this.duration = 0;
        Log.e("AudioDescribe录音格式", audioFormart);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public ArrayList<Integer> getBookMarks() {
        return bookMarks;
    }

    /**
     * contains compares Integer values, so a repeated bookmark is ignored; the list returned by
     * getBookMarks is the live one and bypasses this check.
     */
    public void addBookMark(Integer bookMark) {
        if (!bookMarks.contains(bookMark)) {
            Log.e("AudioDescribe", "addBookMark被调用");
            this.bookMarks.add(bookMark);
        }
    }

    public long getNearestBeginTime() {
        return nearestBeginTime;
    }

    public void setNearestBeginTime(long nearestBeginTime) {
        this.nearestBeginTime = nearestBeginTime;
    }

    public String getAudioFormart() {
        return audioFormart;
    }


    public long getCreateTime() {
        return createTime;
    }

}
