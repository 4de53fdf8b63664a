/*
 * Keeps the in-memory list of recorded audio descriptions and mirrors every change to an
 * "AudioList" file in the recordings root directory. readFile loads or creates that file and
 * starts RecorderService, so it must run before any list method, because desList and audios stay
 * null until then. Each mutating method sets listChanged, which other code can poll with
 * isListChanged and reset with setListChanged. Only addAudio also announces the change with a
 * "listChaged" broadcast.
 */
package com.wellelor.recorder;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;

public class RecorderApplication extends Application {
    /**
     * Serialized list file; assigned only in readFile.
     */
    private File desList = null;
    private LinkedList<AudioDescribe> audios = null;
    /**
     * Set after every list change and never cleared here; resetting it is left to callers of
     * setListChanged.
     */
    private boolean listChanged = false;

    public LinkedList<AudioDescribe> getAudios() {
        return audios;
    }

    /**
     * New recordings go to the front, which is their place when the saved sort method is the
     * default label.
     */
    public void addAudio(AudioDescribe audio){
        audios.addFirst(audio);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RecorderApplication.this);
        String string = sp.getString("sort_mothod", "默认");
        if(!"默认".equals(string)){
            //按保存的排序方式排序
            reSortAudio(string);
        }else{
            listChanged = true;
            Utils.writeToFile(desList, audios);
        }
        // Sent after the list is saved, so receivers that reread the list see the new entry.
        Intent intent = new Intent("listChaged");
        RecorderApplication.this.sendBroadcast(intent);
    }

    /**
     * Drops only the list entry; the audio file on disk is left in place, unlike removeAudio(int).
     */
    public void removeAudio(AudioDescribe audio){
        audios.remove(audio);
        listChanged = true;
        Utils.writeToFile(desList, audios);
    }

    /**
     * An unrecognised method leaves the order unchanged but still flags and rewrites the list.
     */
    public void reSortAudio(String method) {
        if ("默认".equals(method)) {
            Collections.sort(audios, new Utils.DefaltComparator());
        } else if ("大小".equals(method)) {
            Collections.sort(audios, new Utils.SizeComparator());
        } else if ("时长".equals(method)) {
            Collections.sort(audios, new Utils.DurationComparator());
        } else if ("名称".equals(method)) {
            Collections.sort(audios, new Utils.NameComparator());
        }
        listChanged = true;
        Utils.writeToFile(desList, audios);
    }

    public void removeAudio(int pos){
        AudioDescribe audio = audios.get(pos);
        String name = audio.getName();
        // Recordings whose format is "极简模式" are stored as .amr files and every other format as
        // .mp3, e.g. "a" becomes "a.amr".
        String path = "极简模式".equals(audio.getAudioFormart()) ? name + ".amr" : name + ".mp3";
        File file = Utils.createRootPath();
        File audioFile = new File(file, path);
        if(audioFile.exists()){
            audioFile.delete();
        }
        listChanged = true;
        // The entry is read before removal because its name is needed to locate the file.
        audios.remove(pos);
        Utils.writeToFile(desList, audios);
    }
    public void removeAll(){
        File file = Utils.createRootPath();
        File[] files = file.listFiles();
        int length = files.length-1;
        for (int i = length; i >=0; i--) {
            // "temp" and "AudioList" survive, so the directory and list file stay usable; the list
            // is then emptied and saved.
            if(!"temp".equals(files[i].getName())&&!"AudioList".equals(files[i].getName())){
                files[i].delete();
            }
        }
        audios.clear();
        listChanged = true;
        Utils.writeToFile(desList, audios);
    }

    public boolean isListChanged() {
        return listChanged;
    }

    public void setListChanged(boolean listChanged) {
        this.listChanged = listChanged;
    }

    public String getFileByPositon(int pos){
        AudioDescribe audio = audios.get(pos);
        String name = audio.getName();
        String path = "极简模式".equals(audio.getAudioFormart()) ? name + ".amr" : name + ".mp3";
        File file = Utils.createRootPath();
        File audioFile = new File(file, path);
        if(audioFile.exists()){
            return audioFile.getPath();
        }else{
            // A list entry whose file is gone yields null rather than a path.
            return null;
        }
    }

    public void renameItem(int pos, String newFileName){
        AudioDescribe audio = audios.get(pos);
        String name = audio.getName();
        String path = "极简模式".equals(audio.getAudioFormart()) ? name + ".amr" : name + ".mp3";
        File file = Utils.createRootPath();
        File audioFile = new File(file, path);
        if(audioFile.exists()){
            String newPath = "极简模式".equals(audio.getAudioFormart()) ? newFileName + ".amr" : newFileName + ".mp3";
            File newFile = new File(file, newPath);
            // Another recording's file is never replaced; a failed rename keeps the old name.
            if(!newFile.exists() && audioFile.renameTo(newFile)){
                //更改内存中的名称
                audio.setName(newFileName);
            }
        }else{
            // An entry whose file no longer exists is dropped instead of renamed.
            audios.remove(pos);
        }
        listChanged = true;
        Utils.writeToFile(desList, audios);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this);
        // 6.0才用动态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //有文件管理权限，就使用并创建根目录
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                readFile();
            }
        }else{
            readFile();
        }
    }
    public void readFile(){
        File rootPath = Utils.createRootPath();
        File tempDir = new File(rootPath.getPath(), "temp");
        if(!tempDir.exists()){
            tempDir.mkdir();
        }
        //获取文件
        desList = new File(rootPath, "AudioList");
        if(!desList.exists()){
            try {
                desList.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            audios = new LinkedList<>();
            //创建一个新的空列表并写入文件
            Utils.writeToFile(desList, audios);
        }else{
            // Reads back the object saved by Utils.writeToFile; the cast assumes it was a
            // LinkedList.
            audios = (LinkedList<AudioDescribe>) Utils.getObjectFromFile(desList);
        }
        // The service starts only once storage and the list are ready.
        Intent serviceIntent = new Intent(RecorderApplication.this, RecorderService.class);
        RecorderApplication.this.startService(serviceIntent);
    }
}
