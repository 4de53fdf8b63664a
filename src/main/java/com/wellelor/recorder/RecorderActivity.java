/*
 * Screen that binds to RecorderService and drives it through RecordAidlInterface calls. When the
 * binding connects, the callback may start a recording, then starts a once-per-second handler loop
 * that reads state and total time into the views; the buttons pause or resume, bookmark, stop or
 * cancel. Every remote call is skipped while service is null, and a RemoteException is only
 * printed. onDestroy stops the loop before unbinding.
 */
package com.wellelor.recorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 录音界面. Opened with action "record" it begins a recording when the service is idle; opened
 * from the notification (no action) it only shows the recording that runs.
 */
public class RecorderActivity extends BaseActivity {

	/**
	 * Null until the binding connects, and null again after the connection to the service is lost;
	 * each user checks it first.
	 */
	private RecordAidlInterface service = null;
	private TextView stateText = null;
	private TextView timeText = null;
	private Button pauseButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorder);

		stateText = (TextView) findViewById(R.id.record_state);
		timeText = (TextView) findViewById(R.id.record_time);
		pauseButton = (Button) findViewById(R.id.record_pause);
		pauseButton.setOnClickListener(listener);
		findViewById(R.id.record_bookmark).setOnClickListener(listener);
		findViewById(R.id.record_stop).setOnClickListener(listener);
		findViewById(R.id.record_cancel).setOnClickListener(listener);

		Intent intent = new Intent(this, RecorderService.class);
		intent.setAction("Recordaudio");
		bindService(intent, con, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection con = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			service = RecordAidlInterface.Stub.asInterface(binder);
			try {

				if ("record".equals(getIntent().getAction()) && service.getRecordState() == 0) {

					service.beginRecord();
				}
			} catch (RemoteException e) {

				e.printStackTrace();
			}
			// Starts the refresh loop only once the binder exists, so the first tick already shows
			// real values.
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			service = null;
		}
	};

	// 1: 每秒刷新录音状态和时长
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 1) {

				updateUi();
				// Re-posts itself, so a single message keeps the UI ticking until onDestroy clears
				// the queue.
				sendEmptyMessageDelayed(1, 1000);
			} else {

				super.handleMessage(msg);
			}
		}
	};

	private void updateUi() {

		if (service == null) {

			return;
		}
		try {

			int state = service.getRecordState();
			// Codes read as 0 idle, 1 recording, 2 paused; any other value shows as not recording.
			stateText.setText(state == 1 ? "正在录音" : (state == 2 ? "暂停录音" : "未录音"));
			pauseButton.setText(state == 2 ? "继续" : "暂停");
			long time = service.getTotalTime();
			// getTotalTime is taken as seconds: 3725 formats as 01:02:05.
			timeText.setText(String.format("录音时间:%02d:%02d:%02d", time / 3600, time / 60 % 60, time % 60));
		} catch (RemoteException e) {

			e.printStackTrace();
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (service == null) {

				return;
			}
			try {

				switch (view.getId()) {
					case R.id.record_pause:

						// In state 0 the button does nothing except refresh the labels.
						if (service.getRecordState() == 1) {

							service.pauseRecord();
						} else if (service.getRecordState() == 2) {

							service.resumeRecord();
						}
						updateUi();
						break;
					case R.id.record_bookmark:

						Toast.makeText(RecorderActivity.this, service.bookmark() ? "已添加标记" : "没有正在进行的录音", Toast.LENGTH_SHORT).show();
						break;
					case R.id.record_stop:

						service.stopRecord();
						finish();
						break;
					case R.id.record_cancel:

						service.cancel();
						finish();
						break;
				}
			} catch (RemoteException e) {

				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		if (service != null) {

			try {

				service.activityOnPause();
			} catch (RemoteException e) {

				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {

		// Removing pending ticks first keeps updateUi from calling the binder after unbinding.
		handler.removeCallbacksAndMessages(null);
		unbindService(con);
		super.onDestroy();
	}
}
