package com.elritec.hawssi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;

/**
 * Plays the tracks of a playlist, one at a time, for the podcast screens. A track is played from
 * its downloaded file when the audio cache holds one, else streamed from its URL. The service
 * broadcasts its state, position, track and errors, and records each track's position and status
 * in the audio cache so a later play resumes where this one left off.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
	private static final String ACTION_PREFIX = "com.elritec.hawssi.audio.action.";
	private static final String EXTRA_TRACK_INDEX = "com.elritec.hawssi.extra.TRACK_INDEX";
	private static final String EXTRA_SEEK_TO = "com.elritec.hawssi.extra.SEEK_TO";
	private static final String EXTRA_PLAYER_TYPE = "com.elritec.hawssi.extra.PLAYER_TYPE";
	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL = "com.elritec.hawssi.playback";

	/**
	 * Returned to every client; the screens cast it to reach the service.
	 */
	public class LocalBinder extends Binder
	{
		public AudioService getService()
		{
			return AudioService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	PlayerState state = PlayerState.Stopped;
	AudioPlayer player;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper audioFocusHelper;

	private Handler handler;
	private final Runnable positionTask = new PositionTask();

	private Playlist playlist;
	/**
	 * -1 when no playlist track is loaded: nothing has played yet, it is a URL request, or
	 * updatePlaylist didn't find the URL.
	 */
	private int trackIndex = -1;
	/** The track loaded: an item of the playlist, or null for a URL request. */
	private AudioItem currentItem;
	/** The loaded track's URL, the key of its cache entry. */
	private String currentUrl;
	private boolean streaming;
	/**
	 * Set on each load. isStreaming and isPlayingFromCache report these only while the state is
	 * not Stopped.
	 */
	private boolean fromCache;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/** Whether a prepared track starts at once, or waits paused. */
	private boolean autoPlay = true;
	private boolean active;
	/** Echoed back in STATE_CHANGED, so each screen follows the player it started. */
	private int playerType;
	private boolean pausedForFocusLoss;

	private AudioCacheService cacheService;
	private boolean cacheBinding;
	/**
	 * True from a successful bind until onServiceConnected. Play requests wait in the meantime.
	 */
	private boolean cacheConnecting;
	private final ServiceConnection cacheConnection = new CacheConnection();
	/** A PLAY that arrived before the cache was connected, run once it is. */
	private Intent pendingPlayIntent;

	private class CacheConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = ((AudioCacheService.LocalBinder) service).getService();
			cacheConnecting = false;
			if (pendingPlayIntent != null)
			{
				Intent intent = pendingPlayIntent;
				pendingPlayIntent = null;
				// Run again in full, so its index and the playlist are checked once more.
				processPlayRequest(intent);
			}
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// cacheBinding stays true, so no rebind follows. Later plays use the URL, and no
			// progress is saved.
			cacheService = null;
		}
	}

	private class PositionTask implements Runnable
	{
		public void run()
		{
			// Once the state isn't Playing, it doesn't post itself again, so a stale run after a
			// pause does nothing.
			if (state == PlayerState.Playing && player != null)
			{
				int position = player.getPosition();
				broadcastPosition(position);
				reportProgress(currentUrl, position);
				// The delay is read again on each tick, so a network change takes effect on the
				// next one.
				handler.postDelayed(this, getTickSeconds() * 1000L);
			}
		}
	}

	private class CompletionListener implements MediaPlayer.OnCompletionListener
	{
		public void onCompletion(MediaPlayer mp)
		{
			onTrackCompleted();
		}
	}

	private class ErrorListener implements MediaPlayer.OnErrorListener
	{
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			onPlaybackError();
			// Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion
			// afterwards.
			return true;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		audioFocusHelper = new AudioFocusHelper(this);
	}

	/**
	 * Binds the audio cache on the first play request; until it is connected, play requests wait.
	 */
	private void bindCache()
	{
		if (!cacheBinding)
		{
			// bindService returns false when the service can't be bound. cacheConnecting then
			// stays false, plays go ahead without the cache, and the next request tries to bind
			// again.
			cacheBinding = bindService(new Intent("com.elritec.hawssi.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
			cacheConnecting = cacheBinding;
		}
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
		{
			// Saved before release: once releasePlayer has run, player is null and no position is
			// left to read.
			reportProgress(currentUrl, player.getPosition());
			onPlaybackStopped();
			releasePlayer();
		}
		cancelNotification();
		giveUpAudioFocus();
		if (cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBinding = false;
		}
		cacheService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START is bind only; unknown actions and null intents are ignored.
		if (intent != null)
		{
			String action = intent.getAction();
			if (getActionPlay().equals(action))
			{
				processPlayRequest(intent);
			}
			else if (getActionPause().equals(action))
			{
				processPauseRequest(true);
			}
			else if (getActionSkip().equals(action))
			{
				processSkipRequest();
			}
			else if (getActionPrevious().equals(action))
			{
				processPreviousRequest();
			}
			else if (getActionStop().equals(action))
			{
				processStopRequest();
			}
			else if (getActionRewind().equals(action))
			{
				processRewindRequest();
			}
			else if ((ACTION_PREFIX + "URL").equals(action))
			{
				processUrlRequest(intent);
			}
			else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action))
			{
				processPauseIfPlayingRequest();
			}
			else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action))
			{
				processPlayIfPausedRequest(intent);
			}
		}
		// NOT_STICKY: a killed service isn't restarted with a null intent.
		return START_NOT_STICKY;
	}

	public String getActionPlay()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getActionPause()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getActionStop()
	{
		return ACTION_PREFIX + "STOP";
	}

	/** Next track. */
	public String getActionSkip()
	{
		return ACTION_PREFIX + "SKIP";
	}

	/** Back to the start of the track. */
	public String getActionRewind()
	{
		return ACTION_PREFIX + "REWIND";
	}

	/** Previous track. */
	public String getActionPrevious()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}

	/**
	 * Plays the playlist's track at TRACK_INDEX (the loaded track when absent) from SEEK_TO ms,
	 * or from the position saved in the cache when SEEK_TO is absent. The loaded track is
	 * resumed, not restarted. An index outside the playlist changes nothing.
	 */
	void processPlayRequest(Intent intent)
	{
		if (playlist == null)
		{
			playlist = Podcast13960_PlaylistManager.getCurrentPlaylist();
		}
		// If the intent has no index, the loaded track is used, which is -1 when nothing is
		// loaded.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		bindCache();
		if (cacheConnecting)
		{
			// Which source to play is known only once the cache is connected.
			pendingPlayIntent = intent;
			return;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// -1 means absent, and loadTrack then takes the saved position.
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		AudioItem item = playlist.getItem(index);
		active = true;
		pausedForFocusLoss = false;
		// The same index and URL mean the loaded track: it is sought or resumed, not reloaded.
		if (player != null && index == trackIndex && currentUrl != null && currentUrl.equals(item.getUri()))
		{
			if (seekTo >= 0)
			{
				seekTo(seekTo);
			}
			// Only Paused resumes; Preparing and Playing carry on as they are.
			if (state == PlayerState.Paused)
			{
				resume();
			}
		}
		else
		{
			playTrack(index, seekTo);
		}
	}

	/**
	 * @param userRequest false when the pause comes from losing the audio focus, so the track
	 *            resumes when the focus comes back
	 */
	void processPauseRequest(boolean userRequest)
	{
		if (state == PlayerState.Playing)
		{
			player.pause();
			stopPositionUpdates();
			setState(PlayerState.Paused);
			updateNotification(getTrackTitle() + " (" + getString(R.string.playback_paused) + ")");
			broadcastPosition(player.getPosition());
			onPlaybackPaused();
			// A pause by the user clears any resume that losing focus would have caused.
			pausedForFocusLoss = !userRequest;
		}
		else if (state == PlayerState.Preparing)
		{
			// Stays paused once prepared.
			setState(PlayerState.Paused);
			pausedForFocusLoss = !userRequest;
		}
	}

	void processPauseIfPlayingRequest()
	{
		if (state == PlayerState.Playing)
		{
			processPauseRequest(true);
		}
	}

	void processPlayIfPausedRequest(Intent intent)
	{
		if (state == PlayerState.Paused)
		{
			processPlayRequest(intent);
		}
	}

	/**
	 * Stops and goes back to the start of the track.
	 */
	void processStopRequest()
	{
		pausedForFocusLoss = false;
		// Nothing is loaded and the state is already Stopped, so there is no broadcast and no
		// stopSelf.
		if (player == null && state == PlayerState.Stopped)
		{
			return;
		}
		releasePlayer();
		// A stop resets the saved position to 0. A pause or track change keeps it.
		reportProgress(currentUrl, 0);
		onPlaybackStopped();
		setState(PlayerState.Stopped);
		active = false;
		cancelNotification();
		giveUpAudioFocus();
		broadcast(new Intent("com.elritec.hawssi.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		// This ends the started service; it lives on while clients stay bound.
		stopSelf();
	}

	/**
	 * The next track of the playlist, in the playlist's own order.
	 */
	void processSkipRequest()
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The playlist is pointed at the loaded track first, so next() steps from that track.
			playlist.setCurrentTrack(trackIndex);
			playlist.next(Direction.MANUAL);
			// If next() leaves the index unchanged, changeTrack does nothing.
			changeTrack(playlist.getCurrentTrackIndex());
		}
	}

	void processPreviousRequest()
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			playlist.setCurrentTrack(trackIndex);
			playlist.previous();
			changeTrack(playlist.getCurrentTrackIndex());
		}
	}

	/**
	 * Back to the start of the loaded track.
	 */
	void processRewindRequest()
	{
		if (player != null)
		{
			seekTo(0);
		}
		else
		{
			// With no player, only the saved position is reset, so the next play starts from 0.
			reportProgress(currentUrl, 0);
		}
	}

	/**
	 * Plays the URL in the intent's data, outside any playlist.
	 */
	void processUrlRequest(Intent intent)
	{
		String url = intent.getDataString();
		if (url != null && url.length() > 0)
		{
			// Unlike PLAY, this doesn't wait for the cache. While it is connecting, the URL plays
			// without cache lookups.
			bindCache();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			active = true;
			pausedForFocusLoss = false;
			loadTrack(-1, null, url, intent.getIntExtra(EXTRA_SEEK_TO, -1));
		}
	}

	void tryToGetAudioFocus()
	{
		// A service that already has the focus doesn't ask again.
		if (focusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
		{
			focusState = FocusState.Focused;
		}
	}

	private void giveUpAudioFocus()
	{
		if (focusState == FocusState.Focused && audioFocusHelper != null)
		{
			audioFocusHelper.abandonFocus();
		}
		// Reset even without a helper, so the next start asks again.
		focusState = FocusState.NoFocus;
	}

	void onLostAudioFocus()
	{
		focusState = FocusState.NoFocus;
		if (state == PlayerState.Playing)
		{
			processPauseRequest(false);
		}
	}

	void onGainedAudioFocus()
	{
		focusState = FocusState.Focused;
		// Only a pause caused by losing focus resumes here; a pause by the user stays paused.
		if (pausedForFocusLoss && state == PlayerState.Paused)
		{
			pausedForFocusLoss = false;
			resume();
		}
	}

	/**
	 * Starts a prepared track, unless it was paused (or is not to start on its own) while
	 * preparing: then it waits, paused, at its position.
	 */
	public void onPrepared(MediaPlayer mp)
	{
		if (state == PlayerState.Preparing && autoPlay)
		{
			setState(PlayerState.Playing);
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			startPlayer();
			reportPlaybackStarted(currentUrl);
		}
		else
		{
			setState(PlayerState.Paused);
			updateNotification(getTrackTitle() + " (" + getString(R.string.playback_paused) + ")");
			// Now that the player is prepared, this is its real position, after any held seek.
			broadcastPosition(player.getPosition());
		}
	}

	/**
	 * Starts the prepared player and the position updates.
	 */
	void startPlayer()
	{
		// Start goes ahead whether or not the focus is granted; focusState records the answer.
		tryToGetAudioFocus();
		player.start();
		startPositionUpdates();
	}

	private void resume()
	{
		if (player.isPrepared())
		{
			setState(PlayerState.Playing);
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			startPlayer();
			onPlaybackResumed();
		}
		else
		{
			// onPrepared starts it later, as long as autoPlay is on.
			setState(PlayerState.Preparing);
		}
	}

	private void changeTrack(int index)
	{
		// The same index does nothing, so a step that stays put doesn't restart the track.
		if (index != trackIndex && playlist.isValidIndex(index))
		{
			pausedForFocusLoss = false;
			playTrack(index, -1);
		}
	}

	private void playTrack(int index, int seekTo)
	{
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			playlist.setCurrentTrack(index);
			loadTrack(index, item, item.getUri(), seekTo);
		}
	}

	/**
	 * Releases the loaded track, keeping its position in the cache, and prepares the new one.
	 */
	private void loadTrack(int index, AudioItem item, String url, int seekTo)
	{
		if (player != null)
		{
			// The old track's position and status are saved under the old currentUrl before it is
			// replaced below.
			reportProgress(currentUrl, player.getPosition());
			onPlaybackStopped();
			releasePlayer();
		}
		// Compared before trackIndex is overwritten.
		boolean trackChanged = index != trackIndex;
		trackIndex = index;
		currentItem = item;
		currentUrl = url;

		String source = url;
		fromCache = false;
		// The cached file is used only if the store calls it downloaded and the file still exists;
		// otherwise the URL is streamed.
		if (cacheService != null && cacheService.isDownloaded(url))
		{
			String path = cacheService.getFilePath(url);
			if (path != null && path.length() > 0 && new File(path).exists())
			{
				source = path;
				fromCache = true;
			}
		}
		// A URL request (null item) counts as streaming unless it plays a cached file.
		streaming = !fromCache && (item == null || item.isRemote());
		if (seekTo < 0)
		{
			seekTo = 0;
			if (cacheService != null && cacheService.getProgress(url) > 0)
			{
				seekTo = cacheService.getProgress(url);
			}
		}

		// URL requests (index -1) send no TRACK_CHANGED.
		if (trackChanged && index != -1)
		{
			Intent intent = new Intent("com.elritec.hawssi.broadcast.TRACK_CHANGED");
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			broadcast(intent);
		}
		player = new AudioPlayer(this, new CompletionListener(), new ErrorListener());
		try
		{
			player.setDataSource(source);
		}
		catch (Exception e)
		{
			// The track isn't prepared. It is released, set to Stopped and ERROR is sent.
			onPlaybackError();
			return;
		}
		if (seekTo > 0)
		{
			// AudioPlayer holds this seek until prepared, and a live stream then drops it.
			player.seekTo(seekTo);
		}
		// Set before prepareAsync, because onPrepared starts a track on its own only when it is
		// Preparing.
		setState(PlayerState.Preparing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.buffering) + ")");
		broadcast(new Intent("com.elritec.hawssi.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		player.prepareAsync();
	}

	/**
	 * Moves on as the repeat mode says: OFF to the next track until the last, ONE_TRACK the same
	 * track again, ALL_TRACKS the next track and from the last back to the first.
	 */
	private void onTrackCompleted()
	{
		stopPositionUpdates();
		onPlaybackCompleted();
		releasePlayer();
		int next = -1;
		// ONE_TRACK replays even a URL request, whose trackIndex is -1.
		if (repeatMode == RepeatMode.ONE_TRACK)
		{
			next = trackIndex;
		}
		else if (playlist != null && trackIndex != -1)
		{
			next = trackIndex + 1;
			if (!playlist.isValidIndex(next))
			{
				// Example: with 3 tracks, index 2 finishes and next is 3. If that is invalid,
				// ALL_TRACKS gives 0 and OFF stops.
				next = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
			}
		}
		if (repeatMode == RepeatMode.ONE_TRACK && trackIndex == -1)
		{
			loadTrack(-1, null, currentUrl, 0);
		}
		else if (next != -1 && playlist != null && playlist.isValidIndex(next))
		{
			// The next track starts at 0, not at its saved position.
			playTrack(next, 0);
		}
		else
		{
			setState(PlayerState.Stopped);
			active = false;
			cancelNotification();
			giveUpAudioFocus();
			broadcast(new Intent("com.elritec.hawssi.broadcast.NOW_PLAYING_TEXT_CHANGED"));
			stopSelf();
		}
	}

	/**
	 * The player could not open or play the track: it is released and ERROR is broadcast with a
	 * message naming the track.
	 */
	private void onPlaybackError()
	{
		// Released without saving the position first, so the cache keeps the last tick's value.
		releasePlayer();
		onPlaybackStopped();
		setState(PlayerState.Stopped);
		active = false;
		cancelNotification();
		giveUpAudioFocus();
		Intent intent = new Intent("com.elritec.hawssi.broadcast.ERROR");
		intent.putExtra("com.elritec.hawssi.extra.ERROR_MESSAGE", getString(R.string.playback_error, getTrackTitle()));
		broadcast(intent);
	}

	private void releasePlayer()
	{
		stopPositionUpdates();
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void startPositionUpdates()
	{
		// Removed first, so two starts never leave two ticks running.
		handler.removeCallbacks(positionTask);
		handler.postDelayed(positionTask, getTickSeconds() * 1000L);
	}

	private void stopPositionUpdates()
	{
		if (handler != null)
		{
			handler.removeCallbacks(positionTask);
		}
	}

	/**
	 * Seconds between position updates: the Wi-Fi or the mobile delay, by the active network.
	 */
	private int getTickSeconds()
	{
		boolean wifi = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo info = cm.getActiveNetworkInfo();
			wifi = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		}
		// At least 1 s, so an override returning 0 or less can't make the tick spin.
		return Math.max(1, wifi ? getWifiDelay() : getMobileDelay());
	}

	int getWifiDelay()
	{
		return 1;
	}

	int getMobileDelay()
	{
		return 2;
	}

	// Hooks: where the episode's position and status are recorded in the audio cache.

	protected void reportPlaybackStarted(String url)
	{
		if (cacheService != null && url != null)
		{
			cacheService.setStatus(url, streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
		}
	}

	protected void reportProgress(String url, long progress)
	{
		if (cacheService != null && url != null)
		{
			// Positions are stored as int, so anything past Integer.MAX_VALUE ms (about 24.8 days)
			// would wrap.
			cacheService.setProgress(url, (int) progress);
		}
	}

	protected void onPlaybackPaused()
	{
		if (cacheService != null && currentUrl != null)
		{
			cacheService.setProgressWithStatus(currentUrl, getPosition(), CacheStatus.PAUSED);
		}
	}

	protected void onPlaybackResumed()
	{
		reportPlaybackStarted(currentUrl);
	}

	protected void onPlaybackStopped()
	{
		if (cacheService != null && currentUrl != null)
		{
			// A stopped track whose file is cached goes back to DOWNLOADED, so the list still
			// shows the file as present.
			cacheService.setStatus(currentUrl, cacheService.isDownloaded(currentUrl) ? CacheStatus.DOWNLOADED : CacheStatus.STOPPED);
		}
	}

	/**
	 * The finished track starts from the beginning next time.
	 */
	protected void onPlaybackCompleted()
	{
		reportProgress(currentUrl, 0);
		onPlaybackStopped();
	}

	void setState(PlayerState newState)
	{
		state = newState;
		// The playlist's state is set only for playlist tracks, not for URL requests.
		if (playlist != null && trackIndex != -1)
		{
			playlist.setPlayerState(newState);
		}
		Intent intent = new Intent("com.elritec.hawssi.broadcast.STATE_CHANGED");
		intent.putExtra("com.elritec.hawssi.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// Null for a URL request.
		intent.putExtra("com.elritec.hawssi.extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	private void broadcastPosition(int position)
	{
		Intent intent = new Intent("com.elritec.hawssi.broadcast.POSITION_CHANGED");
		intent.putExtra("com.elritec.hawssi.extra.SEEK_POSITION", position);
		intent.putExtra("com.elritec.hawssi.extra.FILE", currentUrl);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	void updateNotification(String text)
	{
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
		{
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// Created once on Android O and later; an existing channel is reused.
				if (nm.getNotificationChannel(NOTIFICATION_CHANNEL) == null)
				{
					nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
							getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
				}
				builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
			}
			else
			{
				builder = new Notification.Builder(this);
			}
			builder.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(text)
					.setOngoing(state == PlayerState.Playing);
			nm.notify(NOTIFICATION_ID, builder.getNotification());
		}
	}

	private void cancelNotification()
	{
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
		{
			nm.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * The loaded track's title; for a URL request, the URL's last path segment.
	 */
	String getTrackTitle()
	{
		String title = null;
		if (currentItem != null)
		{
			title = currentItem.getTitle();
		}
		else if (currentUrl != null)
		{
			// For a URL request, the URL's last path segment; "" when it has none.
			title = Uri.parse(currentUrl).getLastPathSegment();
		}
		return title != null ? title : "";
	}

	public String getNowPlayingText()
	{
		String title = getTrackTitle();
		if (state == PlayerState.Stopped || title.length() == 0)
		{
			title = getString(R.string.no_track);
		}
		return title;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * Finds the loaded track in the (new) playlist, so the track index refers to it.
	 */
	public void updatePlaylist()
	{
		if (playlist != null && currentUrl != null)
		{
			int index = -1;
			// The first match wins, and the index is -1 when the loaded URL isn't in the playlist.
			for (int i = 0; i < playlist.getCount() && index == -1; i++)
			{
				AudioItem item = playlist.getItem(i);
				if (item != null && currentUrl.equals(item.getUri()))
				{
					index = i;
				}
			}
			trackIndex = index;
			if (index != -1)
			{
				// currentItem keeps the old item when the URL isn't found.
				currentItem = playlist.getItem(index);
				playlist.setCurrentTrack(index);
				playlist.setPlayerState(state);
			}
		}
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
	}

	public PlaylistOrder getPlaylistOrder()
	{
		return playlist != null ? playlist.getOrder() : PlaylistOrder.SEQUENTIAL;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * Stops the loaded track, keeping its position in the cache, before another play request.
	 */
	public void reset()
	{
		if (player != null)
		{
			reportProgress(currentUrl, player.getPosition());
			onPlaybackStopped();
			releasePlayer();
			// This broadcasts Stopped but, unlike STOP, keeps the notification and doesn't end the
			// service.
			setState(PlayerState.Stopped);
		}
		pausedForFocusLoss = false;
	}

	public PlayerState getPlayerState()
	{
		return state;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPrepared()
	{
		return player != null && player.isPrepared();
	}

	public boolean isStreaming()
	{
		// streaming keeps its last value after a stop, so the state check decides.
		return state != PlayerState.Stopped && streaming;
	}

	public boolean isPlayingFromCache()
	{
		return state != PlayerState.Stopped && fromCache;
	}

	/**
	 * The loaded track, null before any is loaded or for a URL request.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	/**
	 * Milliseconds; the loaded track's position, -1 when none is loaded.
	 */
	public int getPosition()
	{
		return player != null ? player.getPosition() : -1;
	}

	/**
	 * Milliseconds, 0 until prepared.
	 */
	public int getDuration()
	{
		return player != null ? player.getDuration() : 0;
	}

	public void seekTo(int ms)
	{
		// Before preparing, supports() is true and the seek is held. After preparing, a live
		// stream refuses it.
		if (player != null && player.supports(PlayerAction.SEEK_TO))
		{
			player.seekTo(ms);
			// A held seek isn't broadcast yet; a prepared track that doesn't start on its own
			// broadcasts its position from onPrepared.
			if (player.isPrepared())
			{
				broadcastPosition(ms);
			}
			// Saved even for a held seek, so a failed prepare still leaves the new position in the
			// cache.
			reportProgress(currentUrl, ms);
		}
	}
}
