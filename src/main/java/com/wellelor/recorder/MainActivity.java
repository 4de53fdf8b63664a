/*
 * Shows the recording list kept by RecorderApplication, and starts the recorder, the settings
 * screen or playback from it. getListData turns each AudioDescribe into a title/subtitle map for a
 * SimpleAdapter, and the list index is the same index used by the application's audio list. The
 * list is refreshed from onResume, from a broadcast and after a permission grant, and each refresh
 * then posts message 20 to set the empty-list background. Buttons, list taps and the volume-up key
 * share the canKeyPress flag, which message 10 resets one second later. A long press opens
 * HandleAudio, which calls back into removeListItem or reNameListItem.
 */
package com.wellelor.recorder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.wellelor.parameter.ParamsManager;
import com.wellelor.verify.VerifyManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity {


	private final String TAG = "MainActivity";
	/**
	 * Rows are in the same order as application.getAudios(), so a row position can be passed
	 * straight to PlayActivity, removeAudio or renameItem.
	 */
	private ListView mainListView = null;
	private LinkedList<Map<String, String>> listData = null;
	/**
	 * Debounce flag: cleared on each accepted press and set again by handler message 10 one second
	 * later, so repeated taps cannot start two activities.
	 */
	private boolean canKeyPress = true;
	/**
	 * True only between onResume and onPause, so broadcasts received in the background do not
	 * touch the list.
	 */
	private boolean isActive = false;
	private SimpleAdapter simpleAdapter = null;
	private RecorderApplication application = null;

	/**
	 * Shared by every HandleAudio dialog view to stop it from adding text to accessibility events.
	 */
	public static MyAccessibilityDelegate delegate = new MyAccessibilityDelegate();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		application = (RecorderApplication) getApplication();
		mainListView = (ListView) findViewById(R.id.main_listview);

		// Broadcasts with exactly this action string refresh the list. The receiver stays
		// registered from here until onDestroy.
		IntentFilter intentFilter = new IntentFilter("listChaged");
		registerReceiver(receiver, intentFilter);

		Button begin_button = (Button) findViewById(R.id.main_begin);
		Button setting_button = (Button) findViewById(R.id.main_settings);
		begin_button.setOnClickListener(listener);
		setting_button.setOnClickListener(listener);

		MobclickAgent.setScenarioType(MainActivity.this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		// Runs before anything reads the preferences, so first-launch defaults are in place for
		// the other screens.
		setDefalt();
		//产品验证集成
		new VerifyManager(this).verify();
		new ParamsManager(this).checkUpdate();

	}

	/**
	 * The first call builds listData, the adapter and the item listeners. Later calls rebuild the
	 * rows only when the application reports its list as changed, and they reuse the same adapter.
	 */
	private void getListData() {

		LinkedList<AudioDescribe> audios = application.getAudios();
		if (listData == null) {

			listData = new LinkedList<Map<String, String>>();
			Iterator<AudioDescribe> iterator = audios.iterator();
			while (iterator.hasNext()) {
				AudioDescribe audioDescribe = iterator.next();
				Map<String, String> map = new HashMap<String, String>();                //父列表
				map.put("title", audioDescribe.getName());
				// Duration is in milliseconds. For example, 3725000 ms gives 3725 s, which is 1
				// hour, 62 % 60 = 2 minutes and 5 seconds, shown as "1小时2分5秒". Zero parts are
				// dropped, so a recording under one second has no length text.
				long durTemp = audioDescribe.getDuration() / 1000;
				long secds = durTemp % 60;
				long minutes = durTemp / 60 % 60;
				long hours = durTemp / 3600;
				String hourString = (hours == 0 ? "" : hours + "小时");
				String minutesString = (minutes == 0 ? "" : minutes + "分");
				String secString = (secds == 0 ? "" : secds + "秒");
				// Sizes use decimal units and integer division. 2500000 bytes gives 2500, shown as
				// "2M", while 999999 bytes gives 999, shown as "999K".
				long sizeInt = audioDescribe.getFileSize() / 1000;
				String sizeString = sizeInt > 1000 ? (sizeInt / 1000 + "M") : (sizeInt + "K");
				map.put("subTitle", "录音长度" + hourString + minutesString + secString + audioDescribe.getBookMarks().size() + "个标记," + sizeString);
				listData.add(map);
			}

			simpleAdapter = new SimpleAdapter(MainActivity.this,
					listData,// 数据源
					R.layout.list_cell,//父列表对应布局
					new String[]{"title", "subTitle"},
					new int[]{R.id.cell_title, R.id.cell_subtitle});

			mainListView.setAdapter(simpleAdapter);
			mainListView.setOnItemClickListener(listListener);
			mainListView.setOnItemLongClickListener(longClickListener);
		} else if (application.isListChanged()) {

			// The flag is cleared before the rebuild, so a later change marks the list dirty
			// again.
			application.setListChanged(false);
			listData.clear();
			Iterator<AudioDescribe> iterator = audios.iterator();
			while (iterator.hasNext()) {
				AudioDescribe audioDescribe = iterator.next();
				Map<String, String> map = new HashMap<String, String>();                //父列表
				map.put("title", audioDescribe.getName());
				long durTemp = audioDescribe.getDuration() / 1000;
				long secds = durTemp % 60;
				long minutes = durTemp / 60 % 60;
				long hours = durTemp / 3600;
				String hourString = (hours == 0 ? "" : hours + "小时");
				String minutesString = (minutes == 0 ? "" : minutes + "分");
				String secString = (secds == 0 ? "" : secds + "秒");
				long sizeInt = audioDescribe.getFileSize() / 1000;
				String sizeString = sizeInt > 1000 ? (sizeInt / 1000 + "M") : (sizeInt + "K");
				map.put("subTitle", "录音长度" + hourString + minutesString + secString + audioDescribe.getBookMarks().size() + "个标记," + sizeString);
				listData.add(map);
			}
			// listData is the adapter's own backing list, so clearing and refilling it in place
			// and then notifying refreshes the rows without a new adapter.
			simpleAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Writes the defaults only when "recorder_mode" is missing, which happens on first launch or
	 * after the preferences are cleared. The other four keys are not checked on their own. apply()
	 * saves them asynchronously.
	 */
	private void setDefalt() {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPreferences.getString("recorder_mode", null) == null) {

			Log.e(TAG, "设置默认值");
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("recorder_mode", "极简模式");
			editor.putString("seek_time", "5秒钟");
			editor.putString("sort_mothod", "默认");
			editor.putBoolean("keep_screen_on", false);
			editor.putBoolean("shake_pause", false);
			editor.apply();
		}


	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (canKeyPress) {

				canKeyPress = false;
				if (view.getId() == R.id.main_settings) {

					Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} else if (view.getId() == R.id.main_begin) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

						// Request code 100 makes onRequestPermissionsResult start recording once
						// everything is granted. Here recording starts at once only if all
						// permissions were already held.
						boolean isGrant = getPermission(100);
						if (isGrant) {

							startRecord();
						}
					} else {

						startRecord();
					}
				}
				// The delay message is sent even when permission is still pending, so the buttons
				// unlock after one second either way.
				handler.sendEmptyMessageDelayed(10, 1000);
			}
		}
	};

	// 20: 刷新空列表背景；10: 重新允许按键
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// Message 20 is sent after each list refresh, so the empty background always follows
			// the current row count.
			if (msg.what == 20) {

				if (listData.size() == 0) {

					mainListView.setBackgroundResource(R.drawable.empty);
				} else {

					// Resource id 0 removes the background.
					mainListView.setBackgroundResource(0);
				}
			} else if (msg.what == 10) {

				canKeyPress = true;
			} else {

				super.handleMessage(msg);
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (isActive) {

				getListData();
				handler.sendEmptyMessage(20);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (receiver != null) {

			unregisterReceiver(receiver);
		}
	}

	/**
	 * Starts RecorderActivity with action "record". REORDER_TO_FRONT brings back an existing
	 * instance instead of stacking another one.
	 */
	private void startRecord() {

		Log.e(TAG, "startRecord()被调用");
		Intent intent = new Intent(MainActivity.this, RecorderActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setAction("record");
		startActivity(intent);
	}

	/**
	 * Returns true only when all three permissions are already granted. Otherwise it asks only for
	 * the missing ones and returns false, and the user's answer arrives later in
	 * onRequestPermissionsResult with the same request code.
	 */
	private boolean getPermission(int REQUEST_CODE) {

		boolean isGrant = false;
		List<String> mPermissionList = new ArrayList<>();
		int ret1 = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
		int ret2 = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int ret3 = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);

		if (ret3 != PackageManager.PERMISSION_GRANTED) {

			mPermissionList.add(Manifest.permission.RECORD_AUDIO);
		}
		if (ret2 != PackageManager.PERMISSION_GRANTED) {

			mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ret1 != PackageManager.PERMISSION_GRANTED) {

			mPermissionList.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (!(mPermissionList.size() == 0)) {

			Log.e(TAG, "申请权限被调用");
			ActivityCompat.requestPermissions(MainActivity.this, mPermissionList.toArray(new String[mPermissionList.size()]), REQUEST_CODE);//申请权限
		} else                                                                                                        //说明权限都已经通过
		{

			isGrant = true;
		}
		return isGrant;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Log.e(TAG, "onRequestPermissionsResult被调用");
		if (requestCode == 100) {

			// count drops by at most one because of the break, so it equals the array length only
			// when every entry is granted. For example, [granted, denied] gives 1 of 2, which
			// shows the toast. An empty result, as when the request is cancelled, also fails
			// through the count != 0 test.
			int count = grantResults.length;
			for (int i = 0; i < grantResults.length; i++) {

				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

					count--;
					break;
				}
			}
			if (count == grantResults.length && count != 0) {

				startRecord();
			} else {

				Toast.makeText(MainActivity.this, "你需要在权限设置中开启权限", Toast.LENGTH_SHORT).show();
			}
		} else {

			int count = grantResults.length;
			for (int i = 0; i < grantResults.length; i++) {

				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

					count--;
					break;
				}
			}
			if (count == grantResults.length && count != 0) {

				if (application.getAudios() == null) {

					//这里延迟开启
					application.readFile();
					getListData();
					handler.sendEmptyMessage(20);
				}
			} else {

				Toast.makeText(MainActivity.this, "缺少必要的权限，程序无法运行,\n你需要在设置中开启权限", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {


		// Volume-up starts a recording under the same one-second debounce. It returns true even
		// while debounced, so the key never changes the volume on this screen.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:

				if (canKeyPress) {

					canKeyPress = false;
					startRecord();
					handler.sendEmptyMessageDelayed(10, 1000);
				}
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On Android 6.0 and later the list loads only once permissions are held and the audios
		// are loaded. Otherwise the request with code 10 triggers the load in
		// onRequestPermissionsResult. Earlier versions load the list directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			boolean isGranted = getPermission(10);
			if (isGranted) {

				if (application.getAudios() != null) {

					getListData();
					handler.sendEmptyMessage(20);
				}
			}
		} else {

			getListData();
			handler.sendEmptyMessage(20);
		}
		// Set after the refresh, so a broadcast cannot trigger a second refresh during onResume.
		isActive = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		isActive = false;
	}

	private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

			if (canKeyPress) {

				canKeyPress = false;
				Intent intent = new Intent(MainActivity.this, PlayActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("selectedPosition", i);
				startActivity(intent);
				handler.sendEmptyMessageDelayed(10, 1000);
			}
		}
	};

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

			// The dialog gets the row's title and position. Its actions use the position as an
			// index into both listData and the application's list.
			HandleAudio handleAudio = HandleAudio.newInstance(listData.get(i).get("title"), i);
			handleAudio.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_PopupOverlay);
			handleAudio.show(getSupportFragmentManager(), "HandleAudio");
			return true;
		}
	};
	/**
	 * Removes the same index from the application and from listData, so the two lists stay aligned
	 * for later positions.
	 */
	public void removeListItem(int position) {

		application.removeAudio(position);
		listData.remove(position);
		simpleAdapter.notifyDataSetChanged();

	}

	public void reNameListItem(int position, String newName) {

		application.renameItem(position, newName);
		listData.get(position).put("title", newName);
		simpleAdapter.notifyDataSetChanged();
	}

	/**
	 * Action dialog for one recording: play, delete, share or rename. Position and title travel in
	 * the arguments bundle set by newInstance, so they survive re-creation of the fragment. Views
	 * are looked up in onCreateView and get their click listeners in onActivityCreated, after the
	 * arguments are read.
	 */
	public static class HandleAudio extends DialogFragment implements View.OnClickListener {

		@Nullable
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.handleaudio, container, false);
			view.setAccessibilityDelegate(delegate);
			playButton = (Button) view.findViewById(R.id.handleaudio_play);
			deleteButton = (Button) view.findViewById(R.id.handleaudio_delete);
			shareButton = (Button) view.findViewById(R.id.handleaudio_share);
			renameButton = (Button) view.findViewById(R.id.handleaudio_rename);
			editText = (EditText) view.findViewById(R.id.handleaudio_rename_edit);
			rename_Button_ok = (Button) view.findViewById(R.id.handleaudio_rename_ok);
			renameHide = (LinearLayout) view.findViewById(R.id.handleaudio_rename_root);
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Bundle bundle = getArguments();
			position = bundle.getInt("position");
			getDialog().setTitle(bundle.getString("title"));
			playButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
			shareButton.setOnClickListener(this);
			renameButton.setOnClickListener(this);
			rename_Button_ok.setOnClickListener(this);

		}

		private int position = 0;
		private Button playButton = null;
		private Button deleteButton = null;
		private Button shareButton = null;
		private Button renameButton = null;
		private EditText editText = null;
		private Button rename_Button_ok = null;
		private LinearLayout renameHide = null;

		public static HandleAudio newInstance(String title, int position) {

			HandleAudio handleAudio = new HandleAudio();
			Bundle bundle = new Bundle(2);
			bundle.putInt("position", position);
			bundle.putString("title", title);
			handleAudio.setArguments(bundle);
			return handleAudio;
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.handleaudio_play:

					Intent intent = new Intent(getActivity(), PlayActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("selectedPosition", position);
					getActivity().startActivity(intent);
					dismiss();
					break;
				case R.id.handleaudio_delete:

					((MainActivity) getActivity()).removeListItem(position);
					dismiss();
					break;
				case R.id.handleaudio_share:

					// A null path means the file is missing or cannot be read, so the row is
					// removed instead of shared.
					String filePath = ((RecorderApplication) getActivity().getApplication()).getFileByPositon(position);
					if (filePath != null) {

						String message = "示例录音机分享的录音";
						ChenShare chenShare = new ChenShare(getActivity(), message, filePath);
						chenShare.show();
					} else {

						((MainActivity) getActivity()).removeListItem(position);
						Toast.makeText(getActivity(), "文件不存在或者损坏", Toast.LENGTH_SHORT).show();
					}
					dismiss();
					break;
				case R.id.handleaudio_rename:

					// Renaming takes two steps: this button only shows the hidden input row, and
					// handleaudio_rename_ok applies the name.
					renameHide.setVisibility(View.VISIBLE);
					editText.requestFocus();
					break;

				case R.id.handleaudio_rename_ok:

					String newName = editText.getText().toString();
					// Rejects an empty name or one equal to the current title, and keeps the
					// dialog open so the user can try again.
					if ((newName.length() == 0) || newName.equals(getArguments().getString("title"))) {

						Toast.makeText(getActivity(), "名称输入不合法", Toast.LENGTH_SHORT).show();
					} else {

						((MainActivity) getActivity()).reNameListItem(position, newName);
						dismiss();
					}

					break;
			}
		}
	}
}
