/*
 * Shows and edits the recorder settings kept in the default SharedPreferences: recording mode,
 * seek step, list sort order, keep-screen-on and shake-to-pause. The three text rows open
 * DialogFragments that preselect the saved value, write the new choice, call upDateUi on the
 * hosting SettingsActivity so the row text changes, and close. The sort dialog also makes
 * RecorderApplication re-sort and save its recording list. The storage dialog shows space used by
 * recordings and, after a two-step confirmation, deletes them through
 * RecorderApplication.removeAll. The two checkboxes write their value as soon as they are toggled.
 */
package com.wellelor.recorder;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG = "SettingsActivity";

    /**
     * These three rows are the ones upDateUi rewrites from the saved values.
     */
    private TextView recorder_mode = null;
    private TextView seek_time = null;
    private TextView sort_mothod = null;
    /**
     * Default preferences of the application; RecorderApplication.addAudio reads "sort_mothod"
     * from this same store.
     */
    private SharedPreferences sp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        recorder_mode = (TextView) findViewById(R.id.set_recorder_mode);
        seek_time = (TextView) findViewById(R.id.set_seek_time);
        sort_mothod = (TextView) findViewById(R.id.set_sort_mothod);
        final TextView storage_management = (TextView) findViewById(R.id.set_storage_management);
        CheckBox keepScreenOnBox = (CheckBox) findViewById(R.id.set_keep_screen_on);
        CheckBox ShakePauseBox = (CheckBox) findViewById(R.id.set_shake_pause);

        sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // Runs only after sp and the three text views are assigned, since upDateUi reads both.
        upDateUi();

        recorder_mode.setOnClickListener(listener);
        seek_time.setOnClickListener(listener);
        sort_mothod.setOnClickListener(listener);
        storage_management.setOnClickListener(listener);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The drawable is used as the action bar background; the two-argument getDrawable with
            // a null theme exists only on Lollipop and later.
            Drawable navigationIcon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                navigationIcon = getResources().getDrawable(R.drawable.button_focused, null);
            } else {
                navigationIcon = getResources().getDrawable(R.drawable.button_focused);
            }
            actionBar.setBackgroundDrawable(navigationIcon);
        }

//      保持屏幕常亮和摇一摇暂停可通过SharedPreferences获取值
        boolean keepScreenOn = sp.getBoolean("keep_screen_on", false);
        boolean ShakePause = sp.getBoolean("shake_pause", false);
        // The saved states are applied before the listeners are attached, so restoring them does
        // not write back to preferences.
        keepScreenOnBox.setChecked(keepScreenOn);
        ShakePauseBox.setChecked(ShakePause);
        keepScreenOnBox.setOnCheckedChangeListener(checkListener);
        ShakePauseBox.setOnCheckedChangeListener(checkListener);

        findViewById(R.id.set_about).setOnClickListener(listener);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing the activity is what returns to the previous screen.
        finish();
        return super.onSupportNavigateUp();
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each settings dialog uses STYLE_NORMAL with the popup overlay theme and is shown
            // under its own class name as the fragment tag.
            switch (v.getId()) {
                case R.id.set_about:
                    Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                    startActivity(intent);
                    break;
                case R.id.set_recorder_mode:
                    RcordModeDialgue rcordModeDialgue = new RcordModeDialgue();
                    rcordModeDialgue.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_PopupOverlay);
                    rcordModeDialgue.show(getFragmentManager(),"RcordModeDialgue");
                    break;
                case R.id.set_seek_time:
                    SeekTimeDialgue seekTimeDialgue = new SeekTimeDialgue();
                    seekTimeDialgue.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_PopupOverlay);
                    seekTimeDialgue.show(getFragmentManager(),"SeekTimeDialgue");
                    break;
                case R.id.set_sort_mothod:
                    SortDialgue sortDialgue = new SortDialgue();
                    sortDialgue.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_PopupOverlay);
                    sortDialgue.show(getFragmentManager(),"SortDialgue");
                    break;
                case R.id.set_storage_management:
                    FileManagerDialogue fileManagerDialogue = new FileManagerDialogue();
                    fileManagerDialogue.setStyle(DialogFragment.STYLE_NORMAL,R.style.AppTheme_PopupOverlay);
                    fileManagerDialogue.show(getFragmentManager(),"FileManagerDialogue");
                    break;
            }
        }
    };


    /**
     * The fallback values here match those each dialog uses when preselecting, so a fresh install
     * shows the same choice in the row and in its dialog. The dialogs call this through a cast of
     * getActivity after saving.
     */
    public void upDateUi() {
        String recorderString = sp.getString("recorder_mode", "极简模式");
        String st = sp.getString("seek_time", "1秒钟");
        String sm = sp.getString("sort_mothod", "默认");
        recorder_mode.setText("录音模式—" + recorderString);
        seek_time.setText("快进快退时间—" + st);
        sort_mothod.setText("录音排序方式—" + sm);
    }

    /**
     * Any checkbox other than keep-screen-on is treated as shake-to-pause; only those two boxes
     * use this listener.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor edit = sp.edit();
            if (buttonView.getId() == R.id.set_keep_screen_on) {
                edit.putBoolean("keep_screen_on", isChecked);
            } else {
                edit.putBoolean("shake_pause", isChecked);
            }
            edit.apply();
        }
    };

    /**
     * Deletion needs two taps: the clear button reveals the layout holding ok and cancel, and ok
     * then removes every recording.
     */
    public static class FileManagerDialogue extends DialogFragment implements View.OnClickListener {
        private ProgressBar progressBar = null;
        private TextView audio = null;
        private TextView total = null;
        private TextView space = null;
        private Button clear_file = null;
        private Button ok = null;
        private Button cancel = null;
        private LinearLayout linearLayout = null;

        public FileManagerDialogue() {
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View inflate = inflater.inflate(R.layout.storage_manager, container, false);
            inflate.setAccessibilityDelegate(MainActivity.delegate);

            progressBar = (ProgressBar) inflate.findViewById(R.id.storage_progressBar);
            linearLayout = (LinearLayout) inflate.findViewById(R.id.storage_showok);
            clear_file = (Button) inflate.findViewById(R.id.storage_clearfile);
            ok = (Button) inflate.findViewById(R.id.storage_ok);
            audio = (TextView) inflate.findViewById(R.id.storage_file);
            total = (TextView) inflate.findViewById(R.id.storage_total);
            space = (TextView) inflate.findViewById(R.id.storage_space);
            cancel = (Button) inflate.findViewById(R.id.storage_cancel);
            return inflate;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The views were found in onCreateView, so they are ready here.
            this.getDialog().setTitle("存储管理");
            //设置进度条最大值
            progressBar.setMax(100);
            //SD卡已挂载时计算存储信息
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                File sdCardDir = Environment.getExternalStorageDirectory();
                File file = Utils.createRootPath();
                DecimalFormat df = new DecimalFormat("######0.00");
                double totalSize=sdCardDir.getTotalSpace();//当下SD卡总容量
                double spaceSize=sdCardDir.getFreeSpace();//当下SD卡可用空间
                double audioSize;
                //计算录音文件所占大小
                if(file==null||!file.exists()){
                    audioSize = 0;
                } else {
                    audioSize = Utils.getFolderSize(file);
                }
                // Percentage of the whole card taken by recordings, rounded down: 500,000,000
                // bytes on a 32,000,000,000-byte card gives 1.5625, shown as 1.
                double percent = Math.floor((audioSize/totalSize)*100);
                Log.e(TAG, "进度条数据"+percent);
                progressBar.setProgress((int) percent);
                String audioFile;
                // Units are decimal powers of 1000; 2,500,000 bytes shows as "2.50 MB", while
                // exactly 1,000,000 bytes is not above the MB threshold and shows as "1000.00 KB".
                if(audioSize>1000000000){
                    audioFile="录音文件："+df.format(audioSize/1000000000)+"   GB";
                }else if(audioSize>1000000){
                    audioFile ="录音文件："+df.format(audioSize/1000000)+"   MB";
                }else{
                    audioFile ="录音文件："+df.format(audioSize/1000)+"   KB";
                }
                audio.setText(audioFile);
                // Total and free space are always shown in GB with two decimals.
                String TotalFile="手机容量："+df.format(totalSize/1000000000)+"   GB";
                total.setText(TotalFile);
                String SpaceFile="可用空间："+df.format(spaceSize/1000000000)+"   GB";
                space.setText(SpaceFile);
            }

            //为控件设置监听器
            cancel.setOnClickListener(this);
            ok.setOnClickListener(this);
            clear_file.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Cancel and ok reach dismiss below; the clear button returns early so the dialog
            // stays open showing the confirmation buttons.
            switch (v.getId()){
                case R.id.storage_cancel:break;
                case R.id.storage_ok:
                    RecorderApplication application = (RecorderApplication) getActivity().getApplication();
                    // removeAll keeps "temp" and "AudioList", empties the list and saves it.
                    application.removeAll();
                    break;
                case R.id.storage_clearfile:
                    clear_file.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);
                    return;
                default:
                    return;
            }
            dismiss();
        }
    }

    /**
     * Lets the user pick how recordings are sorted and applies the choice at once.
     */
    public static class SortDialgue extends DialogFragment implements RadioGroup.OnCheckedChangeListener {
        private RadioGroup radioGroup = null;
        private SharedPreferences sp = null;

        public SortDialgue() {
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View inflate = inflater.inflate(R.layout.sort_method, container, false);
            inflate.setAccessibilityDelegate(MainActivity.delegate);
            radioGroup = (RadioGroup) inflate.findViewById(R.id.storage_group);
            return inflate;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            this.getDialog().setTitle("排序方式");
            //设置√的变化状态
            sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Any saved value other than the first three preselects the name option.
            String saved = sp.getString("sort_mothod", "默认");
            if ("默认".equals(saved)) {
                radioGroup.check(R.id.storage_default);
            } else if ("大小".equals(saved)) {
                radioGroup.check(R.id.storage_big);
            } else if ("时长".equals(saved)) {
                radioGroup.check(R.id.storage_long);
            } else {
                radioGroup.check(R.id.storage_name);
            }
            // Registered after the preselection so that check call does not save, re-sort and
            // dismiss.
            radioGroup.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            SharedPreferences.Editor edit = sp.edit();
            // Stays the default label if the checked id matches no case.
            String s = "默认";
            switch (checkedId) {
                case R.id.storage_default:
                    s = "默认";
                    break;
                case R.id.storage_big:
                    s = "大小";
                    break;
                case R.id.storage_long:
                    s = "时长";
                    break;
                case R.id.storage_name:
                    s = "名称";
                    break;
            }
            // Preference first, then row text, then re-sort; reSortAudio writes the list file and
            // sets listChanged.
            edit.putString("sort_mothod", s);
            edit.apply();
            //更改显示
            SettingsActivity activity = (SettingsActivity) getActivity();
            activity.upDateUi();
            //获取Application，然后重新排序列表
            RecorderApplication application = (RecorderApplication) activity.getApplication();
            application.reSortAudio(s);
            dismiss();
        }
    }

    /**
     * Lets the user pick the fast-forward and rewind step stored under "seek_time".
     */
    public static class SeekTimeDialgue extends DialogFragment implements RadioGroup.OnCheckedChangeListener {
        private RadioGroup radioGroup = null;
        private SharedPreferences sp = null;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View inflate = inflater.inflate(R.layout.seek_time, container, false);
            inflate.setAccessibilityDelegate(MainActivity.delegate);
            radioGroup = (RadioGroup) inflate.findViewById(R.id.seektime_group);
            return inflate;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            this.getDialog().setTitle("进退时间");
            //设置√的变化状态
            sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
            // Any saved value not matched here preselects the thirty-minute option.
            String saved = sp.getString("seek_time", "1秒钟");
            if ("1秒钟".equals(saved)) {
                radioGroup.check(R.id.seekdmode_onesec);
            } else if ("5秒钟".equals(saved)) {
                radioGroup.check(R.id.seekdmode_fivesec);
            } else if ("10秒钟".equals(saved)) {
                radioGroup.check(R.id.seekdmode_tensec);
            } else if ("1分钟".equals(saved)) {
                radioGroup.check(R.id.seekdmode_onemin);
            } else if ("5分钟".equals(saved)) {
                radioGroup.check(R.id.seekdmode_fivemin);
            } else if ("10分钟".equals(saved)) {
                radioGroup.check(R.id.seekdmode_tenmin);
            } else if ("20分钟".equals(saved)) {
                radioGroup.check(R.id.seekdmode_twentymin);
            } else {
                radioGroup.check(R.id.seekdmode_thirtymin);
            }
            // Attached after the preselection so restoring it does not save and dismiss.
            radioGroup.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // An id matching no case writes nothing, yet the dialog still applies and closes.
            SharedPreferences.Editor edit = sp.edit();
            switch (checkedId) {
                case R.id.seekdmode_onesec:
                    edit.putString("seek_time", "1秒钟");
                    break;
                case R.id.seekdmode_fivesec:
                    edit.putString("seek_time", "5秒钟");
                    break;
                case R.id.seekdmode_tensec:
                    edit.putString("seek_time", "10秒钟");
                    break;
                case R.id.seekdmode_onemin:
                    edit.putString("seek_time", "1分钟");
                    break;
                case R.id.seekdmode_fivemin:
                    edit.putString("seek_time", "5分钟");
                    break;
                case R.id.seekdmode_tenmin:
                    edit.putString("seek_time", "10分钟");
                    break;
                case R.id.seekdmode_twentymin:
                    edit.putString("seek_time", "20分钟");
                    break;
                case R.id.seekdmode_thirtymin:
                    edit.putString("seek_time", "30分钟");
                    break;
            }
            edit.apply();
            //更改显示
            ((SettingsActivity) getActivity()).upDateUi();
            dismiss();
        }
    }

    /**
     * Lets the user pick the recording quality stored under "recorder_mode".
     */
    public static class RcordModeDialgue extends DialogFragment {
        private RadioGroup radioGroup = null;
        /**
         * Reads sp when a button is checked, not when the field is created; it is only registered
         * at the end of onActivityCreated, after sp is assigned.
         */
        private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor edit = sp.edit();
                switch (checkedId) {
                    case R.id.recordmode_hight:
                        edit.putString("recorder_mode", "高清模式");
                        break;
                    case R.id.recordmode_normal:
                        edit.putString("recorder_mode", "清晰模式");
                        break;
                    case R.id.recordmode_low:
                        edit.putString("recorder_mode", "标准模式");
                        break;
                    case R.id.recordmode_supersimple:
                        edit.putString("recorder_mode", "极简模式");
                        break;
                }
                edit.apply();
                //更改显示
                ((SettingsActivity) getActivity()).upDateUi();
                dismiss();
            }
        };
        private SharedPreferences sp = null;

        public RcordModeDialgue() {
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View inflate = inflater.inflate(R.layout.record_mode, container, false);
            inflate.setAccessibilityDelegate(MainActivity.delegate);
            radioGroup = (RadioGroup) inflate.findViewById(R.id.recordmode_group);
            return inflate;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            this.getDialog().setTitle("录音模式");
            //设置√的变化状态
            sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
            // "极简模式" is the fallback, the same label RecorderApplication compares an audio's
            // format with to choose .amr files.
            String saved = sp.getString("recorder_mode", "极简模式");
            if ("极简模式".equals(saved)) {
                radioGroup.check(R.id.recordmode_supersimple);
            } else if ("标准模式".equals(saved)) {
                radioGroup.check(R.id.recordmode_low);
            } else if ("清晰模式".equals(saved)) {
                radioGroup.check(R.id.recordmode_normal);
            } else {
                // Any saved value other than the first three preselects the high-quality option.
                radioGroup.check(R.id.recordmode_hight);
            }
            // Attached last so the preselection above does not save and dismiss.
            radioGroup.setOnCheckedChangeListener(listener);
        }
    }

}
