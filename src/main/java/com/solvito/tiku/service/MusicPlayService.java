/*
 * Plays one audio file or stream in a background service that is controlled only through
 * broadcasts and reports its state the same way. InnerReceiver maps the PLAY, PAUSE, STOP, SEEKTO
 * and PLAY_STOP_SERVICE actions to play, pause, stop and seekTo, all of which drive a single
 * MediaPlayer. A worker thread broadcasts the playback position once a second while the player is
 * playing, and otherwise waits on its own monitor. play, seekTo, onPrepared and onDestroy notify
 * that monitor, either to resume the broadcasts or to let the thread exit. MediaPlayer listeners
 * broadcast buffering percent, the prepared state with its duration, and completion.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service {
	private MediaPlayer player;

	private Thread workThread;

	/**
	 * Set to false in onDestroy to end the worker's outer loop; it is volatile because the main
	 * thread writes it and the worker reads it.
	 */
	private volatile boolean isLooper;

	/**
	 * Becomes true only when pause() actually paused a playing player; in that state play(false)
	 * resumes playback instead of reloading the source.
	 */
	private boolean isPause;

	private volatile boolean needUpdate;

	private InnerReceiver receiver;

	/**
	 * Last buffering percent (0 to 100), reset to 0 on each new load; seekTo uses it to keep
	 * streamed seeks inside the buffered range.
	 */
	private int currentPercent = 0;
	private String currentPath = "";

	/**
	 * Read from the player in onPrepared for normal sources; for isFromAnaly sources it comes from
	 * the "playduration" extra, and the player's own duration is never read.
	 */
	private int totalDuration = 0;

	private boolean isFromAnaly = false;

	/**
	 * Start offset for isFromAnaly sources; onPrepared seeks to it, and seekTo adds it to
	 * totalDuration to get the seekable length.
	 */
	private int startMills = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void play(boolean newplay) {
		// Playback resumes in place only when paused and no new track is requested; otherwise the
		// player is reset and reloaded from currentPath.
		if (isPause && !newplay) {
			player.start();
		} else {
			try {
				player.reset();
				// With an empty path the player is left reset, and the method returns before
				// clearing isPause or waking the worker.
				if (currentPath.equals("")) {
					return;
				}
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Remote URLs are prepared asynchronously and started in onPrepared; local paths
				// are prepared and started here, so onPrepared's duration broadcast does not run
				// for them.
				if (currentPath.contains("http:") || currentPath.contains("https:")) {
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		// notify needs the worker's monitor, which is the same object the worker waits on as
		// "this" inside run.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Example: totalDuration 60000 and currentPercent 40 give buffered 24000, so a seek to
		// 30000 is ignored and a seek to 20000 is accepted. With isFromAnaly and startMills 10000,
		// length becomes 70000 and buffered 28000.
		int buffered = totalDuration * currentPercent / 100;

		int length = totalDuration;
		if (isFromAnaly) {
			buffered = (totalDuration + startMills) * currentPercent / 100;
			length = totalDuration + startMills;
		}

		// A path without "http" counts as fully buffered, so any time inside the length is
		// accepted.
		if (!currentPath.contains("http")) {
			buffered = length;
		}

		if (time >= 0 && time < length && time < buffered) {
			player.seekTo(time);
			// Seeking while paused also resumes playback and wakes the worker so position
			// broadcasts start again.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent i = new Intent("com.solvito.WNKzhengquan.tiku.action.PLAY_STATE");
				// Completion changes no internal flags; it only broadcasts playState 4.
				i.putExtra("playState", 4);
				sendBroadcast(i);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@SuppressWarnings("unused")
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					break;
				case MediaPlayer.MEDIA_ERROR_IO:
					break;
				default:
					break;
				}
				// Returning false for every error code makes MediaPlayer call the completion
				// listener afterwards, so listeners see playState 4 after an error as well.
				return false;
			}
		});
		// called when load is completed.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// isFromAnaly sources keep the duration taken from the intent and jump to
				// startMills; all other sources store the player's duration and send it as
				// "playduration".
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent i = new Intent("com.solvito.WNKzhengquan.tiku.action.PLAY_STATE");
				i.putExtra("playState", 1);
				if (!isFromAnaly) {
					i.putExtra("playduration", totalDuration);
				}
				sendBroadcast(i);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPercent = percent;
				Intent intent = new Intent(
						"com.solvito.WNKzhengquan.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress",
						percent);
				sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// The inner loop sends a position broadcast each second while the player is
					// playing; once playback pauses or stops, the thread drops to wait() until it
					// is notified.
					while (needUpdate && player.isPlaying()) {
						// send the current progress to others by broadcast.
						Intent intent = new Intent(
								"com.solvito.WNKzhengquan.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}// when paused, wait.
					synchronized (this) {
						try {
							// isLooper is checked inside the lock, so a worker woken or reaching
							// this point after onDestroy exits instead of blocking forever.
							if (isLooper) wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.WNKzhengquan.tiku.action.PAUSE");
		filter.addAction("com.solvito.WNKzhengquan.tiku.action.STOP");
		filter.addAction("com.solvito.WNKzhengquan.tiku.action.PLAY");
		filter.addAction("com.solvito.WNKzhengquan.tiku.action.SEEKTO");
		filter.addAction("com.solvito.WNKzhengquan.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.WNKzhengquan.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.WNKzhengquan.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before the notify, so the woken worker leaves both loops; after
		// that the player is released and the receiver is unregistered.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.WNKzhengquan.tiku.action.PLAY".equals(action)) {
				// "newmedia" defaults to true, so a PLAY with no extras loads "newmediapath" from
				// scratch; for isFromAnaly sources the duration and start offset also come from
				// extras, each defaulting to 0.
				boolean newPlay = intent.getBooleanExtra("newmedia", true);
				if (newPlay) {
					player.reset();
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly) {
						totalDuration = intent.getIntExtra("playduration", 0);

						startMills = intent.getIntExtra("playstartmills", 0);

					}

				}
				play(newPlay);
			} else if ("com.solvito.WNKzhengquan.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.WNKzhengquan.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.WNKzhengquan.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra(
						"currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.WNKzhengquan.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Progress broadcasts are stopped before stopSelf, so the worker sends no
				// positions while the service shuts down.
				needUpdate = false;
				stopSelf();
			}
		}

	}

}
