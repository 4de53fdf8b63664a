/*
 * Drives the playback screen for a clip played by a service bound through PlayAidlInterface.
 * onCreate wires the buttons, registers a receiver for "PlayStateChanged" broadcasts and binds the
 * service. Once connected, the chosen item starts, and each broadcast calls getServiceState, which
 * reloads bookmarks when the title changes and then lets updateUi set controls for the play state.
 * In the playing state, the handler polls played time every second with message 20, which also
 * sets currentMarkIndex for the bookmark buttons; messages 3 and 5 reset the click and back-press
 * flags.
 */
package com.wellelor.recorder;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 语音播放界面 
 */

public class PlayActivity extends BaseActivity {
	/**
	 * Tag for the log line written in onDestroy.
	 */
	private final String TAG = "PlayActivity";
	// 音频文件书签列表
	private ListView listView = null;
	//波段窗口
	private VisualizerView visualizerView = null;
	//播放状态
	private TextView playState = null;
	//总时长
	private TextView totalTime = null;
	//已播放
	private TextView playedTime = null;
	//播放按钮
	private ImageButton playButton = null;
	//暂停按钮
	private ImageButton pauseButton = null;
	//快进按钮
	private ImageButton seek_forward = null;
	//后退按钮
	private ImageButton seek_back = null;
	//下一书签
	private ImageButton next_bookmark = null;
	//前一书签
	private ImageButton previous_bookmark = null;
	// 当前音频播放到那个书签了
	private int currentMarkIndex = -1;
	// 可以按上一前\下一首键
	private boolean canKeyPress = true;
	// 后退按键标志位
	private boolean canGoBack = false;
	// 播放位置
	private int[] bookMarks = new int[0];
	// 用于与 service 进行通信
	private PlayAidlInterface service = null;
	// 绘制波段take data
	private Visualizer mVisualizer;

	// 波形绘制所用的音频会话id
	private int visualizerViewSessionId = -1;
	// 书签列表
	private List<Map<String, String>> marks = null;
	/**
	 * Built once, on the first non-empty mark list; later loads refill the same marks list and
	 * only call notifyDataSetChanged.
	 */
	private Myadapter simpleAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playing);
		listView = (ListView) findViewById(R.id.play_bookmarks);
		playButton = (ImageButton) findViewById(R.id.play_play);
		pauseButton = (ImageButton) findViewById(R.id.play_pause);
		seek_back = (ImageButton) findViewById(R.id.play_seek_back);
		seek_forward = (ImageButton) findViewById(R.id.play_seek_forward);
		next_bookmark = (ImageButton) findViewById(R.id.play_next_bookmark);
		previous_bookmark = (ImageButton) findViewById(R.id.play_previous_bookmark);
		ImageButton nextAudioButton = (ImageButton) findViewById(R.id.play_next_audio);
		ImageButton previousAudioButton = (ImageButton) findViewById(R.id.play_previous_audio);
		playState = (TextView) findViewById(R.id.play_state);
		playedTime = (TextView) findViewById(R.id.play_playedtime);
		totalTime = (TextView) findViewById(R.id.play_totaltime);
		visualizerView = (VisualizerView) findViewById(R.id.play_wave);
		playButton.setOnClickListener(listener);
		pauseButton.setOnClickListener(listener);
		seek_back.setOnClickListener(listener);
		seek_forward.setOnClickListener(listener);
		next_bookmark.setOnClickListener(listener);
		previous_bookmark.setOnClickListener(listener);
		nextAudioButton.setOnClickListener(listener);
		previousAudioButton.setOnClickListener(listener);
		// Every broadcast with this action refreshes the screen through getServiceState; onDestroy
		// unregisters it, so the two calls stay paired.
		IntentFilter filter = new IntentFilter("PlayStateChanged");
		registerReceiver(receiver, filter);

		//设置actionbar的名称、按钮为点击有效等
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle("播放");
			// The getDrawable overload that takes a theme exists only from Lollipop on, so older
			// devices use the one-argument form.
			actionBar.setBackgroundDrawable(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
					getResources().getDrawable(R.drawable.button_focused) : getResources().getDrawable(R.drawable.button_focused, null));
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		//绑定服务
		Intent intent = new Intent(this, RecorderService.class);
		intent.setAction("Playaudio");
		// service stays null until onServiceConnected runs, which is why each handler below checks
		// it first.
		bindService(intent, con, Context.BIND_NOT_FOREGROUND);
	}

	//点击事件的监听
	private View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Debounce: the first click clears canKeyPress and message 3 restores it after 1000
			// ms, so further clicks in that second are ignored.
			if (canKeyPress)
			{
				canKeyPress = false;
				try
				{
					if (service != null)
					{
						switch (view.getId())
						{
							case R.id.play_play:
								// The play button toggles on its content description: stopState
								// sets "播放" (start) and playingState sets "停止播放", which leads to
								// stop.
								if ("播放".equals(playButton.getContentDescription()))
								{
									service.play();
								}
								else
								{
									service.stop();
								}
								break;
							case R.id.play_pause:
								// playingState sets "暂停" and pauseState sets "继续", so a press
								// while paused resumes.
								if ("暂停".equals(pauseButton.getContentDescription()))
									service.pause();
								else service.resume();
								break;
							case R.id.play_seek_back:
								// 后退
								service.seek(false);
								break;
							case R.id.play_seek_forward:
								// 快进
								service.seek(true);
								break;
							case R.id.play_next_bookmark:
							{
								// 下一个标记
								if (currentMarkIndex + 1 < bookMarks.length)
								{
									int playmark = bookMarks[currentMarkIndex + 1];
									service.playMark(playmark);
								}
								else
								{
									Toast.makeText(PlayActivity.this, "已经是最后的标记", Toast.LENGTH_SHORT).show();
								}
							}
							break;
							case R.id.play_previous_bookmark:
							{
								// With index 1 this jumps to mark 0, the mark before the last
								// passed one; at index 0 or -1 only a toast is shown.
								if (currentMarkIndex - 1 >= 0)
								{
									int playmark = bookMarks[currentMarkIndex - 1];
									service.playMark(playmark);
								}
								else
								{
									Toast.makeText(PlayActivity.this, "已经是第一个标记", Toast.LENGTH_SHORT).show();
								}
							}

							break;
							case R.id.play_next_audio:
								// A negative result means there is no further clip in that
								// direction.
								if (service.playAudio(true) < 0)
									Toast.makeText(PlayActivity.this, "已经是最后", Toast.LENGTH_SHORT).show();
								break;
							case R.id.play_previous_audio:
								if (service.playAudio(false) < 0)
									Toast.makeText(PlayActivity.this, "已经是第一首", Toast.LENGTH_SHORT).show();
								break;
						}
					}
				}
				catch (RemoteException e) {e.printStackTrace();}
				// Posted even when service is null or the remote call failed, so the click lock is
				// always released.
				mHandler.sendEmptyMessageDelayed(3, 1000);
			}
		}
	};
	// handler
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Played-time poll: updates bookmark highlighting, the played time and
			// currentMarkIndex, then reschedules itself.
			if (msg.what == 20)
			{
				if (service == null) return;
				try
				{
					int currentTime = service.getPlayedTime();
					// currentMarkIndex ends as the highest index whose mark lies before the
					// current time, or -1 if none does. Rows are highlighted for passed marks and
					// reset otherwise.
					currentMarkIndex = -1;
					for (int i = 0; i < bookMarks.length; i++)
					{
						// Strictly greater: at exactly a mark's time that mark does not count as
						// passed yet; rows not found by their tag are skipped.
						if (currentTime > bookMarks[i])
						{
							currentMarkIndex = i;

							View view = listView.findViewWithTag(i);

							if (view != null)
							{
								view.setBackgroundResource(R.color.cell123);
							}
						}
						else
						{
							View view = listView.findViewWithTag(i);
							if (view != null)
							{
								view.setBackgroundResource(R.color.cell);
							}
						}
					}
					// A time of -1 ends the poll without rescheduling, after all rows are reset
					// and the index is left at -1.
					if (currentTime == -1) return;

					// Milliseconds to hh:mm:ss, e.g. 3725000 gives 3725 s, so h=1, m=2, s=5 and
					// the text "01:02:05".
					int time = currentTime / 1000;
					// stopState and pauseState remove pending 20 messages, which ends this loop.
					sendEmptyMessageDelayed(20, 1000);
					int s = time % 60;
					int m = time / 60 % 60;
					int h = time / 3600;
					String hour = h >= 10 ? String.valueOf(h) : "0" + h;
					String minute = m >= 10 ? String.valueOf(m) : "0" + m;
					String second = s >= 10 ? String.valueOf(s) : "0" + s;
					playedTime.setText(hour + ":" + minute + ":" + second);
				}
				catch (RemoteException e) {e.printStackTrace();}
			}
			else if (msg.what == 3)
			{
				// Ends the one-second click lock.
				canKeyPress = true;
			}
			else if (msg.what == 5)
			{
				// Closes the 1200 ms window for the second back press.
				canGoBack = false;
			}
			else
			{
				super.handleMessage(msg);
			}
		}
	};
	//与服务连接的回调
	private ServiceConnection con = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			service = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			service = PlayAidlInterface.Stub.asInterface(binder);
			Intent i = getIntent();
			if (i != null)
			{
				// Without the extra nothing is started here, and the screen waits for the next
				// state broadcast.
				int selectedPosition = i.getIntExtra("selectedPosition", -1);
				if (selectedPosition != -1)
				{
					try
					{
						boolean play = service.playItem(selectedPosition);
						// false means the item could not be played, so the screen closes after the
						// toast.
						if (!play)
						{
							Toast.makeText(PlayActivity.this, "文件损坏或者不存在", Toast.LENGTH_SHORT).show();
							PlayActivity.this.finish();
						}
					}
					catch (RemoteException e) {e.printStackTrace();}
				}
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			getServiceState();
		}
	};
	// 创建菜单
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Tells the service that this screen is going to the background.
	 */
	protected void onPause()
	{
		super.onPause();
		if (service != null)
		{
			try
			{service.activityOnPause();}
			catch (RemoteException e)
			{e.printStackTrace();}
		}
	}

	// 菜单选项
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			Intent i = new Intent(this, SettingsActivity.class);
			// REORDER_TO_FRONT brings an existing settings screen forward instead of stacking a
			// new one.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 更新键的状态
	 * getServiceState
	 */
	private void getServiceState()
	{
		// Without a connection there is nothing to query; updateUi also depends on this check,
		// since it calls service without one.
		if (service == null) return;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			try
			{
				CharSequence title = actionBar.getTitle();
				//如果标题一样则不更新书签列表
				if (!service.getTitle().equals(title))
				{
					actionBar.setTitle(service.getTitle());

					bookMarks = service.getMarks();
					// Reset until the next poll recomputes the index against the new marks.
					currentMarkIndex = -1;
					if (marks == null)
					{
						marks = new ArrayList<Map<String, String>>();
					}
					else
					{
						marks.clear();
					}
					for (int i = 0; i < bookMarks.length; i++)
					{
						Map<String, String> map = new HashMap<String, String>();
						// Same hh:mm:ss format as the played time, e.g. 65000 ms gives "00:01:05".
						long time = bookMarks[i] / 1000;
						long second = time % 60;
						long minute = time / 60 % 60;
						long hour = time / 3600;
						String h = hour >= 10 ? String.valueOf(hour) : "0" + hour;
						String m = minute >= 10 ? String.valueOf(minute) : "0" + minute;
						String s = second >= 10 ? String.valueOf(second) : "0" + second;
						// Row titles count from 1, so index 0 shows as "标记1;".
						String markTitle = "标记" + (i + 1) + ";";
						String times = h + ":" + m + ":" + s;
						map.put("title", markTitle);
						map.put("time", times);
						marks.add(map);
					}
					// With no bookmarks, the waveform of the service's audio session takes the
					// list's place.
					if (marks.size() == 0)
					{
						listView.setVisibility(View.GONE);
						visualizerView.setVisibility(View.VISIBLE);
						drawAudio(service.getAudioSessionId());
						next_bookmark.setEnabled(false);
						previous_bookmark.setEnabled(false);
					}
					else
					{
						listView.setVisibility(View.VISIBLE);
						if (mVisualizer != null)
						{
							// Only disabled, not released, so drawAudio can enable it again for
							// the same session.
							mVisualizer.setEnabled(false);
						}
						visualizerView.setVisibility(View.GONE);
						if (simpleAdapter == null)
						{
							simpleAdapter = new Myadapter(this, marks, R.layout.marks_cell, new String[]{"title", "time"}, new int[]{R.id.mark_title, R.id.mark_time});
							listView.setAdapter(simpleAdapter);
							listView.setOnItemClickListener(listListener);
							listView.setOnItemLongClickListener(longClickListener);
						}
						else
						{
							simpleAdapter.notifyDataSetChanged();
						}
						next_bookmark.setEnabled(true);
						previous_bookmark.setEnabled(true);
					}
				}
			}
			catch (RemoteException e) {e.printStackTrace();}
		}
		// Runs on every broadcast, even when the marks were not reloaded or there is no action
		// bar.
		updateUi();
	}

	//书签点击事件监听
	private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			//播放选中标记
			if (service == null) return;
			// Row positions match bookMarks indexes, because each row is built from the mark at
			// the same index.
			int playmark = bookMarks[position];
			try
			{
				service.playMark(playmark);
			}
			catch (RemoteException e) {e.printStackTrace();}
		}
	};
	//书签长点击事件监听
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
		{
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try
		{
			// While the state is not 0 (stopped, as updateUi maps it), back needs a second press
			// within 1200 ms (message 5) to stop playback and close; when stopped, back behaves
			// normally.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& service != null
					&& service.getPlaystate() != 0)
			{
				if (!canGoBack)
				{
					canGoBack = true;
					Toast.makeText(this, "再按一次退出播放", Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessageDelayed(5, 1200);
				}
				else
				{
					service.stop();
					finish();
				}
				return true;
			}
		}
		catch (RemoteException e) {e.printStackTrace();}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 绘制波形图
	 *
	 * @param sessionid 音频会话id，为-1时不绘制
	 */
	private void drawAudio(int sessionid){
		// 初始化音频波形的绘制对象
		if(sessionid!=-1){
			// The same session reuses the existing Visualizer; a different one releases it before
			// making a new one.
			if(mVisualizer !=null){
				if(visualizerViewSessionId ==sessionid){
					mVisualizer.setEnabled(true);
					return;
				}
				else{
					mVisualizer.release();
					mVisualizer = null;
				}
			}
			mVisualizer = new Visualizer(sessionid);
			visualizerViewSessionId =sessionid;
			// Uses the smallest capture size the device allows.
			mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
			// Captures waveform only, no FFT, at half the maximum rate; each capture is passed to
			// visualizerView.
			mVisualizer.setDataCaptureListener(
					new Visualizer.OnDataCaptureListener() {
						public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
						{
							visualizerView.updateVisualizer(bytes);
						}
						public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
						{}
					}, Visualizer.getMaxCaptureRate() / 2, true, false);

			// 启动
			mVisualizer.setEnabled(true);
		}
	}
	@Override
	public boolean onSupportNavigateUp()
	{
		try
		{
			// Up navigation stops any active playback before closing the screen.
			if (service != null && service.getPlaystate() != 0)
			{
				service.stop();
			}
			finish();
		}
		catch (RemoteException e) {e.printStackTrace();}

		return super.onSupportNavigateUp();
	}

	@Override
	protected void onDestroy()
	{
		Log.e(TAG,"onDestroy()被调用");
		// Clears pending poll and flag messages so the handler does not touch the screen after it
		// is destroyed.
		if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
		if (mVisualizer != null){
			if(mVisualizer.getEnabled())
				mVisualizer.setEnabled(false);
			mVisualizer.release();
			mVisualizer = null;
		}
		// Matches the bind and register calls made in onCreate.
		unbindService(con);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 播放暂停时更新控件
	 */
	private void updateUi(){
		try
		{
			// States: 0 stopped, 1 playing, 2 paused; other values leave the controls unchanged.
			switch (service.getPlaystate()){
				case 0:
					stopState();
					break;
				case 1:
					playingState();
					// Treated as seconds, with no division by 1000: 3725 gives "总时间:1小时2分钟5秒", and
					// zero parts are left out, so 120 gives "2分钟".
					long totalTimes=service.getTotalTime();
					if(totalTimes>0){
						long s = totalTimes % 60;
						long m = totalTimes / 60 % 60;
						long h = totalTimes / 3600;
						String hour = h > 0 ? String.valueOf(h) + "小时" : "";
						String minute = m > 0 ? String.valueOf(m) + "分钟" : "";
						String second = s > 0 ? String.valueOf(s) + "秒" : "";
						totalTime.setText("总时间:" + hour + minute + second);
					}
					//开始定时查询已播放时长
					mHandler.sendEmptyMessageDelayed(20, 100);
					break;
				case 2:
					pauseState();
					break;
				default:
					break;
			}
		}
		catch (RemoteException e) {e.printStackTrace();}
	}

	//停止时状态
	void stopState()
	{
		playState.setText("未播放");
		playButton.setImageResource(R.drawable.audio_play);
		playButton.setContentDescription("播放");
		pauseButton.setContentDescription(getText(R.string.play_pause));
		// Removing pending 20 messages stops the played-time poll.
		if (mHandler.hasMessages(20))
		{
			mHandler.removeMessages(20);
		}
		playedTime.setText("");
		totalTime.setText("");
		pauseButton.setEnabled(false);
		seek_back.setEnabled(false);
		seek_forward.setEnabled(false);
		next_bookmark.setEnabled(false);
		previous_bookmark.setEnabled(false);
	}
	//播放时状态
	void playingState()
	{
		playState.setText("正在播放");
		playButton.setImageResource(R.drawable.stop);
		playButton.setContentDescription("停止播放");
		pauseButton.setContentDescription("暂停");
		pauseButton.setEnabled(true);
		seek_back.setEnabled(true);
		seek_forward.setEnabled(true);
		next_bookmark.setEnabled(true);
		previous_bookmark.setEnabled(true);
	}
	//暂停播放状态
	void pauseState()
	{
		if (mHandler.hasMessages(20))
		{
			mHandler.removeMessages(20);
		}
		playState.setText("暂停播放");
		// Keeps the stop image on the play button, because a paused clip can still be stopped.
		playButton.setImageResource(R.drawable.stop);
		pauseButton.setEnabled(true);
		pauseButton.setContentDescription("继续");
		seek_back.setEnabled(true);
		seek_forward.setEnabled(true);
		next_bookmark.setEnabled(true);
		previous_bookmark.setEnabled(true);
	}
}
