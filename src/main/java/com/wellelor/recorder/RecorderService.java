/*
 * Records audio and plays it back as a bound Android service that gives one Binder for recording
 * and another for playback, picked by the bind action. The 极简模式 format records AMR through
 * MediaRecorder: a resumed recording writes numbered segments to a temp directory, and these are
 * appended to the root .amr file on stop. Every other format reads PCM with AudioRecord on a
 * worker HandlerThread and passes it to a native MP3 encoder, looping while state is 1. The
 * integer state is shared by binder calls and the worker, and the AudioDescribe saved in tempFile
 * lets onCreate finish a recording that never reached stop or cancel. Playback uses one
 * MediaPlayer with playState, broadcasts "PlayStateChanged" on each change, and can be paused by a
 * shake or a phone call.
 */
package com.wellelor.recorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

public class RecorderService extends Service {
	private final String TAG = " RecorderService";
	private AudioDescribe currentAudio = null;
	private AudioDescribe currentPlayItem=null;
	private File audioRootPath = null;// 存放录音的根目录
	private boolean isForeground = false; // 是否退出到后台运行
	private File tempDir = null;
	/**
	 * Recording state: 0 idle, 1 recording, 2 paused, -1 cancel requested while the MP3 loop runs.
	 * Binder calls write it and the worker loop in recordAudio reads it to decide when to stop and
	 * how to finish the file.
	 */
	private int state = 0;
	/**
	 * Playback state: 0 stopped or finished, 1 playing, 2 paused. The shake listener, the call
	 * receiver and getPlaystate read it.
	 */
	private int playState=0;
	private Vibrator vib = null;
	private File tempFile = null;
	private MediaPlayer mediaPlayer;
	/**
	 * Makes sure the accelerometer listener is registered at most once until the stop call
	 * unregisters it.
	 */
	private boolean hasRegisterShake=false;
	/**
	 * Debounce flag for shakes: cleared when a shake toggles playback, and set again by message 1
	 * after 2000 ms.
	 */
	private boolean allowShanke=true;
	// 防止录音过程中CPU进入休眠
	private PowerManager.WakeLock mRecordWakeLock = null;
	private RecorderApplication application;
	private ServiceReceiver soundReceiver;
	private AudioRecord audioRecord = null;
	private HandlerThread handlerThread = null; // 另外开启一个线程来进行录音处理
	/**
	 * Posts to handlerThread, so the MP3 loop, the AMR start and the AMR merges run one after
	 * another off the main thread.
	 */
	private Handler mHandle = null;
	private MediaPlayer.OnCompletionListener completionListener;
	/**
	 * Created on the main thread, so a Toast for message 5 can be shown even when the worker sends
	 * it. Message 1 re-enables shake toggling.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			 if(msg.what==1){
				allowShanke=true; 
			 }else if(msg.what==5){
				Toast.makeText(application, "您的设备不支持录制此格式音频", Toast.LENGTH_LONG)
				.show(); 
			 }else {
			super.handleMessage(msg);
			}
		}
		

	};
	private SensorManager mSensorManager = null;
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			int sensorType = event.sensor.getType();
			float[] values = event.values;
			if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				// Accelerometer values are in m/s², so more than 17 on any single axis is a sharp
				// movement and not gravity alone, which is about 9.8.
				if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math
						.abs(values[2]) > 17)) {
				
			  Log.e(TAG, "摇一摇");
			  // A shake pauses when playing and resumes when paused. One shaking gesture fires
			  // many events, and the 2000 ms lock lets it toggle only once.
			  if(playState==1&&allowShanke){
				allowShanke=false;
				playPause();
				handler.sendEmptyMessageDelayed(1, 2000);
			  }else if(playState==2&&allowShanke){
				 allowShanke=false;
				 playResume();
				 handler.sendEmptyMessageDelayed(1, 2000);
			   }		
			}}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	};
	private MediaRecorder amrRecorder = null;

	public RecorderService() {

	}

	/**
	 * Sets up the worker thread, the receiver, the wake lock and the sensors, then finishes any
	 * recording left in tempFile before defining the completion listener.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		application = (RecorderApplication) getApplication();
		handlerThread = new HandlerThread("service");
		handlerThread.start();
		mHandle = new Handler(handlerThread.getLooper());
		audioRootPath = Utils.createRootPath();
		soundReceiver = new ServiceReceiver();
		// Custom "playsound" plus call, shutdown and screen-off broadcasts; only screen off,
		// outgoing call and phone state are acted on in ServiceReceiver.
		IntentFilter filter = new IntentFilter("playsound");
		filter.addAction("android.intent.action.PHONE_STATE");
		filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		filter.addAction("android.intent.action.ACTION_SHUTDOWN");
		filter.addAction("android.intent.action.SCREEN_OFF");
		registerReceiver(soundReceiver, filter);
		PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off; it is taken only when the
		// screen turns off during recording.
		mRecordWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Keeprecord");
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// tempDir holds the AMR resume segments; tempFile, in the app's private files dir, holds
		// the AudioDescribe of the recording in progress.
		tempDir = new File(audioRootPath.getPath(), "temp");
		tempFile = new File(getFilesDir(), "temp");
		// A surviving tempFile means the last recording never finished, so it is completed here
		// and added to the list.
		if (tempFile.exists()) {
			final AudioDescribe tempAudio = (AudioDescribe) Utils
					.getObjectFromFile(tempFile);
			if (tempAudio != null) {
				if ("极简模式".equals(tempAudio.getAudioFormart())) {
					// The AMR merge is file IO, so it runs on the worker thread, after any work
					// already queued there.
					mHandle.post(new Runnable() {
						@Override
						public void run() {
							if (!mergeAmrFiles(tempAudio)) {
								// The segments and tempFile stay, and the next start merges again.
								return;
							}
							String audioPath = tempAudio.getName() + ".amr";
							File file = new File(audioRootPath, audioPath);
							MediaPlayer audioPlayer = MediaPlayer
									.create(RecorderService.this,
											Uri.parse(file.getPath()));
							// A file that cannot be played is not listed.
							if (audioPlayer != null) {
								tempAudio.setDuration(audioPlayer.getDuration());
								audioPlayer.release();
								application.addAudio(tempAudio);
							}
							deleteTempFile();
							tempFile.delete();

						}
					});

				} else {
					// The native encoder writes straight into the root .mp3, so that file is used
					// as it is; MediaPlayer gives its duration in ms.
					String audioPath = tempAudio.getName() + ".mp3";
					File file = new File(audioRootPath, audioPath);
					tempAudio.setFileSize(file.length());
					MediaPlayer audioPlayer = MediaPlayer
							.create(this, Uri.parse(file.getPath()));
					// A file that cannot be played, as when the app died right after the start, is
					// not listed.
					if (audioPlayer != null) {
						tempAudio.setDuration(audioPlayer.getDuration());
						audioPlayer.release();
						application.addAudio(tempAudio);
					}
					tempFile.delete();
				}
			}
		}
		  // When playback ends, playState returns to 0, listeners are told, and the playback
		  // notification is removed.
		  completionListener= new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					playState=0;
					Intent intent = new Intent("PlayStateChanged");
					sendBroadcast(intent);
					if (isForeground) {
						stopForeground(true);
						isForeground = false;

					}
					
					
				}
			};
	}

	/**
	 * Queued but unstarted worker tasks are dropped before the looper quits; the receiver
	 * registered in onCreate is unregistered.
	 */
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy()被调用");
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mSensorManager.unregisterListener(sensorEventListener);
		if (handlerThread != null) {
			mHandle.removeCallbacksAndMessages(null);
			handlerThread.quit();
			handlerThread = null;
		}
		unregisterReceiver(soundReceiver);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * "Recordaudio" gets the recording Binder and "Playaudio" the playback one; any other action,
	 * or a null intent, gets null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null) {
			if ("Recordaudio".equals(intent.getAction())) {
				return this.recordAidlInterface;
			} else if ("Playaudio".equals(intent.getAction())) {
				return this.playAidlInterface;
			}
		}
		return null;

	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "onUnbind()被调用");
		return super.onUnbind(intent);
	}

	/**
	 * 获得录制的采样率
	 */
	private int getSampleRare(AudioDescribe describe) {
		// Maps the format string to a rate in Hz: for example "清晰模式" gives 22050. Any unknown
		// format, the AMR one included, gives 8000.
		int sampleRare = 0;
		String audioFormart = describe.getAudioFormart();

		if ("标准模式".equals(audioFormart)) {
			sampleRare = 16000;
		} else if ("清晰模式".equals(audioFormart)) {
			sampleRare = 22050;
		} else if ("高清模式".equals(audioFormart)) {
			sampleRare = 44100;
		} else {
			sampleRare = 8000;
		}
		return sampleRare;
	}

	/**
	 * Returns true only when prepare and start both succeed. IllegalStateException is rethrown,
	 * and any other exception, such as an IOException from prepare, gives false.
	 */
	private boolean initAMRRecorder() {
		boolean success = false;

		// 判断系统中是否已经有了同名的录音文件,如果没有,则证明这是本次新录
		// 的录音
		boolean sameFileName = new File(audioRootPath, currentAudio.getName()
				+ ".amr").exists();
		String dstFilePath;
		// A root .amr file with this name already exists only when the recording is being resumed,
		// so new audio goes into a temp segment instead.
		if (!sameFileName) {// 系统里还没有生成这样名称的录音文件,直接录制到根目录下的新文件
			dstFilePath = audioRootPath.getPath() + "/" + currentAudio.getName()
					+ ".amr";
		} else {// 在系统中存在了同名的录音文件,说明是续录,在temp目录中生成新的分段文件

			// Next segment number is the highest present plus one: with amr-1 and amr-2 in tempDir
			// the new file is amr-3. Names that do not split into exactly two parts on '-' are
			// skipped.
			String[] tempFiles = tempDir.list();
			if (tempFiles == null || tempFiles.length == 0) {// temp目录是个空目录
				dstFilePath = tempDir.getPath() + "/amr-1";// 此时在temp目录下生成的文件名为amr-1文件
			} else {// 取得最大的amr文件编号
				int lastMaxFileNum = 0;
				for (String tempFile : tempFiles) {
					// amr-1中只能有两部分,用-进行拆分后,应正好只有两部分
					String[] parts = tempFile.split("-");
					if (parts.length == 2) {
						int fileNum = Integer.parseInt(parts[1]);
						lastMaxFileNum = fileNum > lastMaxFileNum ? fileNum
								: lastMaxFileNum;
					}
				}
				// 当前录好的文件的最大编号加1
				dstFilePath = tempDir.getPath() + "/amr-"
						+ (lastMaxFileNum + 1);
			}
		}
		// A new MediaRecorder for each segment, because pauseRecord and stopRecord release it.
		amrRecorder = new MediaRecorder();
		amrRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		amrRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		// Two channels are requested only above API 20; the sampling rate is then fixed at 8000
		// Hz.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH){
			amrRecorder.setAudioChannels(2);	
		}
		amrRecorder.setAudioSamplingRate(8000);
		amrRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		Log.e(TAG, "路径是" + dstFilePath);
		amrRecorder.setOutputFile(dstFilePath);
		try {
			amrRecorder.prepare();
			amrRecorder.start();
			success = true;
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
       
		}
		return success;
	}

	/**
	 * 删除temp目录中的文件
	 */
	private void deleteTempFile() {
		// Deletes every segment in tempDir and also clears currentAudio, so callers must read the
		// recording before calling it.
		File[] files = tempDir.listFiles();
		// 从后向前删除文件
		for (int i = files.length - 1; i >= 0; i--) {
			files[i].delete();
		}
		currentAudio = null;
	}

	/**
	 * Runs on the worker thread and blocks in its read loop until another thread moves state away
	 * from 1.
	 */
	private void recordAudio() {
        if(audioRecord!=null){
        	audioRecord.release();
        	audioRecord=null;
        }
		final int sampleRare = getSampleRare(currentAudio);
		// A negative minimum buffer size means the rate and channel setup cannot be used. Message
		// 5 then shows the toast, and no recording starts.
		int inBufSize = AudioRecord.getMinBufferSize(sampleRare,
				AudioFormat.CHANNEL_IN_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (inBufSize <0) {
			Log.e(TAG, "inBufSize是"+inBufSize);
			handler.sendEmptyMessage(5);
			return;
		} 
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRare,
				AudioFormat.CHANNEL_IN_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, inBufSize);
		final File desFile = new File(audioRootPath, currentAudio.getName()
				+ ".mp3");
		// Each read gives up to 16384 samples, and the count actually read goes to the native
		// encoder, which adds the MP3 data to desFile.
		short[] buffer = new short[16384];
		audioRecord.startRecording();
		int readSize;
		while (state == 1) {
			readSize = audioRecord.read(buffer, 0, buffer.length);
			JniUtils.transPcmToMp3(buffer, readSize, desFile.getPath(),
					sampleRare);
		}
		audioRecord.stop();
		audioRecord.release();
		audioRecord=null;
		// After the loop, state tells why it ended. A 0 finishes the MP3 and adds the recording; a
		// -1 deletes the file and resets to 0. A 2 only pauses the encoder, so continueRecord can
		// add more to the same file.
		if (state == 0) {// 停止录音
			JniUtils.stopRecord();
			currentAudio.setFileSize(desFile.length());
			application.addAudio(currentAudio);
			currentAudio = null;

		} else if (state == -1) {
			JniUtils.pauseRecord();
			desFile.delete();
			currentAudio = null;
			state=0;
			
		} else {// 暂停
			JniUtils.pauseRecord();
			
		}
	}

	/**
	 * Vibrates, then starts capture on the worker. If the AMR start fails, the recorder is
	 * released, state becomes paused and message 5 shows the toast.
	 */
	private void record() {
		vib.vibrate(200);
		mHandle.post(new Runnable() {

			@Override
			public void run() {
				if ("极简模式".equals(currentAudio.getAudioFormart())) {
					if (!initAMRRecorder()) {
						// Nothing is captured: the recording stays paused and the user hears why.
						amrRecorder.release();
						amrRecorder = null;
						state = 2;
						handler.sendEmptyMessage(5);
					}
				} else {
					recordAudio();
				}
			}
		});

	}

	/**
	 * Does nothing unless idle. The new description is written to tempFile before capture starts,
	 * so onCreate can recover it after a crash.
	 */
	private void startRecord() {
		if (state != 0) {// 当前已经在录音了
			return;
		}
		state = 1;// 处于录音状态
		currentAudio = new AudioDescribe(application);
		Utils.writeToFile(tempFile, currentAudio);
		record();

	}

	/**
	 * Setting state to 2 ends the MP3 worker loop, which pauses the encoder itself; an AMR
	 * recorder is stopped here, and the next segment goes into tempDir.
	 */
	private void pauseRecord() {
		state = 2;// 表示当前处于暂停录制状态

		// Adds the elapsed part to the stored duration: 5000 ms stored with the last start 10000
		// ms ago gives 15000.
		currentAudio.setDuration(currentAudio.getDuration()
				+ (System.currentTimeMillis() - currentAudio
						.getNearestBeginTime()));
		if (amrRecorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no audio was captured; it is
				// ignored so the recorder is still released.
				amrRecorder.stop();
			} catch (RuntimeException stopException) {

			}
			amrRecorder.reset();
			amrRecorder.release();
			amrRecorder = null;
		}
		if (mRecordWakeLock.isHeld()) {
			mRecordWakeLock.release();
		}
		if (isForeground) {
			stopForeground(true);
			isForeground = false;

		}
	}

	/**
	 * Ends the recording from either the recording or the paused state and adds it to the
	 * application's list.
	 */
	private void stopRecord() {
		if (this.state == 0) {
			return;
		}
		// preState is read before state is set to 0. Setting 0 ends the MP3 loop, and the worker
		// then finishes the file itself when preState was 1.
		int preState = this.state;
		// Taken before the worker, which nulls currentAudio once it has finished the MP3.
		final AudioDescribe audio = currentAudio;
		state = 0;
		vib.vibrate(new long[] { 0, 150, 400, 150 }, -1);
		if (amrRecorder != null) {
			try {
				amrRecorder.stop();
			} catch (RuntimeException stopException) {

			}
			amrRecorder.reset();
			amrRecorder.release();
			amrRecorder = null;
		}
		// Only a running recording still has time that is not yet counted; a paused one was
		// counted in pauseRecord.
		if (preState == 1) {
			audio.setDuration(audio.getDuration()
					+ (System.currentTimeMillis() - audio
							.getNearestBeginTime()));
		}
		if (audio != null) {

			if ("极简模式".equals(audio.getAudioFormart())) {
				mHandle.post(new Runnable() {
					@Override
					public void run() {
						// On a failed merge the segments and tempFile stay, and the next start
						// merges them again.
						if (mergeAmrFiles(audio)) {
							application.addAudio(audio);
							deleteTempFile();
							tempFile.delete();
						}
					}
				});
			} else {
				// When paused, the worker loop has already left, so the paused encoder is closed
				// here, and the size and list entry are set here.
				if (preState == 2) {
					// 如果之前是pause状态，则mp3编码还没有关闭，需要将其关闭
					final File desFile = new File(audioRootPath,
							currentAudio.getName() + ".mp3");
					JniUtils.pauseToStop(desFile.getPath(),
							getSampleRare(currentAudio));
					currentAudio.setFileSize(desFile.length());
					application.addAudio(currentAudio);
					currentAudio = null;
				}
				tempFile.delete();
			}
		}
		if (mRecordWakeLock.isHeld()) {
			mRecordWakeLock.release();
		}
		if (isForeground) {
			stopForeground(true);
			isForeground = false;

		}
	}

	/**
	 * Resumes only from a paused state with a current recording, and otherwise logs and returns.
	 */
	private void continueRecord() {
		if (state != 2 || currentAudio == null) {
			Log.e(TAG, "继续录音出现错误,返回");
			return;
		}
        state=1;
        // A new start time means the next duration sum counts only the time after the resume.
        currentAudio.setNearestBeginTime(System.currentTimeMillis());
        record();
	}

	/**
	 * Discards the current recording. AMR files and segments are deleted at once; an MP3 being
	 * recorded is left to the worker, which deletes it when it sees state -1.
	 */
	private void cancelRecord() {
		if (amrRecorder != null) {
			try {
				amrRecorder.stop();
			} catch (RuntimeException stopException) {

			}
			amrRecorder.reset();
			amrRecorder.release();
			amrRecorder = null;
		}
		if (currentAudio != null) {
			if ("极简模式".equals(currentAudio.getAudioFormart())) {
				String fileName = currentAudio.getName() + ".amr";
				new File(audioRootPath, fileName).delete();
				deleteTempFile();
				state = 0;
			} else {
				if (state == 1) {
					// 表示当前正在录音操作,设置状态,让线程停止
					state = -1;
				} else {
					String fileName = currentAudio.getName() + ".mp3";
					new File(audioRootPath, fileName).delete();
					currentAudio = null;
					state = 0;
				}
			}
			tempFile.delete();
		}
		if (mRecordWakeLock.isHeld()) {
			mRecordWakeLock.release();
		}
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}

	/**
	 * Appends every temp segment, in the order of its number (amr-1, amr-2, ...), to the root .amr
	 * file. The 6-byte AMR header of each segment is skipped so only the root file's header remains.
	 * Returns false, after printing it, when an exception stops the merge.
	 */
	private boolean mergeAmrFiles(AudioDescribe currentAudio) {
		// A File comparator on the number after '-' sorts numerically, so amr-10 follows amr-9; a
		// string sort would place it after amr-1.
		try {
			// 新建一个要合并的文件，以AMR的方式进行存储，在根目录下
			File amrFile = new File(audioRootPath, currentAudio.getName()
					+ ".amr");
			File[] tempFiles = tempDir.listFiles();
			Arrays.sort(tempFiles, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return Integer.parseInt(a.getName().split("-")[1]) - Integer.parseInt(b.getName().split("-")[1]);
				}
			});

			// 输出流，文件以追加的方式输出
			FileOutputStream fout = new FileOutputStream(amrFile, true);
			RandomAccessFile ra = null;

			// 把temp里的分段文件跳过文件头后依次追加写入
			for (int i = 0; i < tempFiles.length; i++) {
				ra = new RandomAccessFile(tempFiles[i], "r");// 以只读的方式打开
				ra.seek(6);
				int len;
				byte[] buf = new byte[1024 * 8];
				while ((len = ra.read(buf)) != -1) {
					fout.write(buf, 0, len);
				}
				ra.close();

			}
			currentAudio.setFileSize(amrFile.length());

			if (ra != null) {
				ra.close();
			}
			fout.close();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 当返回上一界面的时候，服务转到前台运行
	 */
	private void becomeForgroud() {
		// Notification 101 opens RecorderActivity with CLEAR_TOP. The builder's build() exists
		// only from API 16, so older devices use getNotification().
		Intent intent = new Intent(this, RecorderActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Both notifications use request code 1; their intents differ by target activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.noty1);

		Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle("保益随心录").setContentText("正在录音")
				.setSmallIcon(R.drawable.noty1).setLargeIcon(largeIcon)
				.setAutoCancel(false).setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setContentIntent(pendingIntent);
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}

		isForeground = true;
		// isForeground tells pause, stop, cancel and playback completion that stopForeground is
		// needed.
		startForeground(101, notification);
	}

	private void becomePlayForgroud() {
		Intent intent = new Intent(this, PlayActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.noty1);

		Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle("保益随心录").setContentText("正在播放")
				.setSmallIcon(R.drawable.noty1).setLargeIcon(largeIcon)
				.setAutoCancel(false).setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setContentIntent(pendingIntent);
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}

		isForeground = true;
		// Playback uses notification id 110 and opens PlayActivity.
		startForeground(110, notification);
	}

	/**
	 * Adds a bookmark at the current offset in ms and saves the description again to tempFile, so
	 * bookmarks survive recovery. It returns false only when nothing is being recorded.
	 */
	private boolean bookMark() {
		if (currentAudio != null) {
			if (state == 1) {
				long time = currentAudio.getDuration()
						+ (System.currentTimeMillis() - currentAudio
								.getNearestBeginTime());
				// Example: 20000 ms stored with the last start 3000 ms ago gives a mark at 23000.
				// When paused, the stored duration alone is used.
				currentAudio.addBookMark((int) time);

			} else if (state == 2) {
				long time = currentAudio.getDuration();
				currentAudio.addBookMark((int) time);

			}
			Utils.writeToFile(tempFile, currentAudio);
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Acts only while actually playing, so a second pause sends no broadcast.
	 */
	private void playPause(){
		if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			playState=2;
			Intent intent = new Intent("PlayStateChanged");
			sendBroadcast(intent);
		}
	}
	/**
	 * Starts whenever a player exists, whatever playState was.
	 */
	private void playResume(){
		if(mediaPlayer!=null){
			mediaPlayer.start();
			playState=1;
			Intent intent = new Intent("PlayStateChanged");
			sendBroadcast(intent);
		}
		
	}

	private PlayAidlInterface.Stub playAidlInterface = new PlayAidlInterface.Stub() {

		@Override
		public void basicTypes(int anInt, long aLong, boolean aBoolean,
				float aFloat, double aDouble, String aString)
				throws RemoteException {

		}
		// Same item (same object) and paused: resume. Same item and playing: leave it. Same item
		// but stopped or finished: play again. A different item, or no player yet: select it and
		// play.
		@Override
		public boolean playItem(int pos) throws RemoteException {
			if (mediaPlayer == null) {
				if(currentPlayItem!=application.getAudios().get(pos)){
					currentPlayItem=application.getAudios().get(pos);
				}
			    return play();
			} else {
				if(currentPlayItem==application.getAudios().get(pos)){
					if(!mediaPlayer.isPlaying()){//当前的音频已经播放只是暂停了,此时继续播放
						if(playState==2){
							playResume();
							return true;
						}
						return play();
					}else{
					  return true;	
					}
				}
				    currentPlayItem=application.getAudios().get(pos);
					return play();
			}

	
		}

		@Override
		public int getPlayedTime() throws RemoteException {
			if(mediaPlayer!=null){
				return mediaPlayer.getCurrentPosition();
			}
			return -1;
		}

		// Duration is kept in ms but returned in whole seconds: 65432 gives 65; -1 when nothing is
		// selected.
		@Override
		public long getTotalTime() throws RemoteException {
			if(currentPlayItem!=null){
				return currentPlayItem.getDuration()/1000;
			}
			return -1;
		}

		@Override
		public String getTitle() throws RemoteException {
			if(currentPlayItem!=null){
				return currentPlayItem.getName();
			}
			return "播放";
		}

		// Pauses an active recording first. A missing or empty file is removed from the list and
		// gives false; otherwise the player is created or reused and started.
		@Override
		public boolean play() throws RemoteException {
			if(state==1){
				pauseRecord();
			}
			if(currentPlayItem==null){
				return false;
			}
			String musicTitle = currentPlayItem.getName();
			String musicName;
            if("极简模式".equals(currentPlayItem.getAudioFormart())){
            	musicName=musicTitle +".amr";
            }else{
            	musicName=musicTitle +".mp3";
            }
			Log.e(TAG, "播放的文件名字是：" + musicName);
			File audioFile = new File(audioRootPath, musicName);
			if (!audioFile.exists() || audioFile.length() == 0) {// 文件不存在或大小为0,从列表中移除
				application.removeAudio(currentPlayItem);
				currentPlayItem=null;
				return false;
			} else {
				// MediaPlayer.create returns a prepared player; a reused player must go through
				// reset, setDataSource and prepare before start.
				if (mediaPlayer == null) {	
					mediaPlayer=MediaPlayer.create(RecorderService.this, Uri
							.parse(audioFile.getPath()));				
					mediaPlayer.setWakeMode(RecorderService.this,
							PowerManager.PARTIAL_WAKE_LOCK);					
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setLooping(false);
					mediaPlayer.setOnCompletionListener(completionListener);
				} else {
                     
					try {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(RecorderService.this,
								Uri.parse(audioFile.getPath()));
						mediaPlayer.prepare();
					}  catch (IOException e) {
						e.printStackTrace();
					}

				}
			}
			mediaPlayer.start();
			playState=1;
			Intent intent = new Intent("PlayStateChanged");
			sendBroadcast(intent);
			// The shake listener is registered only when the "shake_pause" preference is true, and
			// only once until stop.
			boolean autoPause=PreferenceManager.getDefaultSharedPreferences(application).getBoolean("shake_pause", false);
				if(autoPause&&!hasRegisterShake){
					Sensor accelerometer = mSensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
					mSensorManager.registerListener(sensorEventListener,
							accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
					hasRegisterShake=true;
				}
			return true;
			
		}

		@Override
		public void pause() throws RemoteException {
			playPause();
		}

		@Override
		public void resume() throws RemoteException {
			playResume();
		}

		// Releases the player so the next play creates a new one, and unregisters the shake
		// listener.
		@Override
		public void stop() throws RemoteException {

			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				playState=0;
				Intent intent = new Intent("PlayStateChanged");
				sendBroadcast(intent);
			}
			if(hasRegisterShake){
				hasRegisterShake=false;
				mSensorManager.unregisterListener(sensorEventListener);
			}

		}

		// Moves the position by the "seek_time" preference: with "5秒钟" forward at 12000 ms the
		// player seeks to 17000.
		@Override
		public void seek(boolean isForward) throws RemoteException {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(application);
			String seekTimeValue=pref.getString("seek_time", "1秒钟");		
			int seekTime=0;
			if("1秒钟".equals(seekTimeValue)){
				seekTime=1000;
			}else if("5秒钟".equals(seekTimeValue)){
				seekTime=5000;
			}else if("10秒钟".equals(seekTimeValue)){
				seekTime=10000;
			}else if("1分钟".equals(seekTimeValue)){
				seekTime=60000;
			}else if("5分钟".equals(seekTimeValue)){
				seekTime=60000*5;
			}else if("10分钟".equals(seekTimeValue)){
				seekTime=600000;
			}else if("20分钟".equals(seekTimeValue)){
				seekTime=1200000;
			}else{
				// Any value not matched, including a missing preference, gives 30 minutes.
				seekTime=1800000;
			}
			int pos=mediaPlayer.getCurrentPosition();
			if(isForward){
				pos=pos+seekTime;
			}else{
				pos=pos-seekTime;
			}
			Log.e(TAG, "seek被调用");
			mediaPlayer.seekTo(pos);
		}

		// Returns the new index, or -1 with no player, -2 past the last item, -3 before the first.
		// Example: index 0 moving back gives -1, so -3 is returned.
		@Override
		public int playAudio(boolean isForward) throws RemoteException {
			if(mediaPlayer==null){
				return -1;
			}
			LinkedList<AudioDescribe> currentAudios = application.getAudios();
			int index=currentAudios.indexOf(currentPlayItem);
			if(isForward){
				index++;
				if(index>=currentAudios.size()){
					return -2;
				}
			   currentPlayItem=currentAudios.get(index);
				
			}else{
				index--;
				if(index<0){
					return -3;
				}
				currentPlayItem=currentAudios.get(index);
			}
			play();
			return index;
		}

		// Shows the playback notification only while playing.
		@Override
		public void activityOnPause() throws RemoteException {
			   if(playState==1){
				   becomePlayForgroud();
			   }
		}

		@Override
		public int getPlaystate() throws RemoteException {
		
			return playState;
		}

		// Unboxes the bookmark list in ms; with no selected item the array is empty.
		@Override
		public int[] getMarks() throws RemoteException {
			if(currentPlayItem!=null){
				ArrayList<Integer> list = currentPlayItem.getBookMarks();
				int[] marks=new int[list.size()];
				for (int i = 0; i < list.size(); i++) {
					marks[i]=list.get(i);
				}
				return marks;
			}
			return new int[]{};
		}

		// Makes sure playback is running, then seeks to the mark in ms; false only without a
		// selected item.
		@Override
		public boolean playMark(int mark) throws RemoteException {
			if(currentPlayItem!=null){
				if(mediaPlayer!=null){
				if(!mediaPlayer.isPlaying()){
					play();
				}
				mediaPlayer.seekTo(mark);
				playState=1;
				return true;
				}else{
					play();
					mediaPlayer.seekTo(mark);
					playState=1;
					return true;
				}
			}
			return false;
		}

		@Override
		public int getAudioSessionId() throws RemoteException {
			if(mediaPlayer!=null){
				return mediaPlayer.getAudioSessionId();
			}
			return -1;
		}
	};
	private RecordAidlInterface.Stub recordAidlInterface = new RecordAidlInterface.Stub() {
		@Override
		public void basicTypes(int anInt, long aLong, boolean aBoolean,
				float aFloat, double aDouble, String aString)
				throws RemoteException {

		}

		@Override
		public void beginRecord() throws RemoteException {
			startRecord();
		}

		@Override
		public void pauseRecord() throws RemoteException {
			RecorderService.this.pauseRecord();
		}

		@Override
		public void resumeRecord() throws RemoteException {
			continueRecord();
		}

		@Override
		public void cancel() throws RemoteException {
			cancelRecord();
		}

		@Override
		public void stopRecord() throws RemoteException {
			RecorderService.this.stopRecord();
		}

		@Override
		public boolean bookmark() throws RemoteException {
			return bookMark();
		}

		// Whole seconds: 30000 ms stored plus 4500 ms since the last start gives 34; idle or
		// cancelling gives 0.
		@Override
		public long getTotalTime() throws RemoteException {
			if(currentAudio!=null){
              if(state==1){//当前还在录音
            	  return (currentAudio.getDuration()+(System.currentTimeMillis()-currentAudio.getNearestBeginTime()))/1000;
              }else if(state==2){//当前已经暂停
            	  return currentAudio.getDuration()/1000;
              }
			}
			return 0;
		}

		@Override
		public int getRecordState() throws RemoteException {
			return state;
		}

		// Goes to the foreground only while recording and not already there.
		@Override
		public void activityOnPause() throws RemoteException {	
			if (state == 1 && !isForeground) {
				becomeForgroud();
			}
		
		}

	};

	/**
	 * Keeps the CPU awake when the screen turns off during recording, and pauses playback on an
	 * outgoing call or when a call rings or is answered. Recording is not touched by calls.
	 */
	public class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					if (state == 1) {
						if(!mRecordWakeLock.isHeld()){
							mRecordWakeLock.acquire();
						}
						
						
					}
				}
				if (Intent.ACTION_NEW_OUTGOING_CALL
						.equals(intent.getAction())) {
					// 去电,暂停播放
			        if(playState==1){
			        	playPause();
			        }
					
				}
				if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent
						.getAction())) {

					TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Service.TELEPHONY_SERVICE);
					// The broadcast gives no reason, so the current call state is read from
					// TelephonyManager; an idle state does nothing.
					switch (tm.getCallState()) {
					case TelephonyManager.CALL_STATE_IDLE:// 电话处于空闲状态
						
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK: // 摘机状态
						
				         if(playState==1){
				       		  playPause();
				          }

						break;
					case TelephonyManager.CALL_STATE_RINGING: // 来电状态
						
				         if(playState==1){
				       		  playPause();
				          }
						break;
					}

				}
			}

		}
	}

}
