/*
 * Shows one podcast episode from the current playlist and drives its playback and download through
 * two bound services: AudioService plays audio, and AudioCacheService downloads files and keeps a
 * status and a saved position for each URL. onStart loads the track, binds both services and
 * registers three broadcast receivers, and onStop saves the cache, unbinds and unregisters them,
 * so the service fields are non-null only between a completed bind and the next onStop or
 * disconnect. The shown track is playlist.getItem(currentTrackIndex); loadTrack changes it, and
 * getCurrentUrl gives the key for cache calls about it. Player state reaches the screen through
 * onServiceConnected, the receivers and loadTrack, which share one mapping from state to buttons
 * and status. The seek bar works in milliseconds and is refreshed by syncSeekBar and by a
 * SeekBarUpdater that reposts itself.
 */
package com.elritec.hawssi;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast13960_Episode extends SherlockActivity {

	/**
	 * Ids of the context-menu entries. onContextItemSelected switches on them, and addMenuItem
	 * uses them to keep each entry in the menu at most once, so they must stay distinct.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_ITEM_ID = 11;
	private static final int CONTEXT_DOWNLOAD_ITEM_ID = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD_ITEM_ID = 13;
	private static final int CONTEXT_STREAM_ITEM_ID = 14;
	private static final int CONTEXT_PLAY_ITEM_ID = 15;
	private static final int CONTEXT_PAUSE_ITEM_ID = 16;
	private static final int CONTEXT_STOP_ITEM_ID = 17;
	private static final int CONTEXT_REWIND_ITEM_ID = 18;
	private static final int CONTEXT_DELETE_ITEM_ID = 19;
	
	/**
	 * Id passed to onCreateDialog for the about dialog built by DialogFactory.
	 */
	private static final int DIALOG_ABOUT = 0;
	
	/**
	 * Static, so every instance of this activity shares it. When false, onPrepareOptionsMenu hides
	 * the download, cancel and delete items, and the context menu leaves out its two download
	 * entries.
	 */
	private static boolean downloadsAllowed = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * Index of the podcast title from UiHelper.findTitleIndex. -1 means it has not been looked up
	 * yet, and a negative result makes the action bar fall back to the app name.
	 */
	int titleIndex = -1;
		
	/**
	 * Position in the playlist of the episode on screen, -1 before any track is shown. It is saved
	 * under the key "Track" in onSaveInstanceState and read back in onCreate. loadTrack changes it
	 * only when the playlist has an item at the new index.
	 */
	int currentTrackIndex = -1;
	Playlist playlist;
	AudioService audioService;
	boolean audioServiceBound;
	/**
	 * The binding flags cover the gap between bindService and onServiceConnected. They keep
	 * onStart from binding twice and let onStop unbind a connection that has not connected yet.
	 */
	private boolean audioServiceBinding;
	boolean cacheReady;
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	
	private ImageView backgroundImage;	
	private MenuItem gotoCurrentTrackItem;
	TextView currentTimeText;
	private TextView totalTimeText;
	ProgressBar downloadProgress;
	private TextView statusText;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private Podcast13960_Episode_AudioServiceReceiver audioReceiver;
	private Podcast13960_Episode_FileDownloaderReceiver downloadReceiver;
	private Podcast13960_Episode_AudioCacheServiceReceiver cacheReceiver;
	
	private boolean shareEnabled = false;
	
	/**
	 * Replaced in onStart by the user's default play mode. The play button and the plain play menu
	 * entry use it, while the stream entry forces STREAM.
	 */
	PlaybackSource playbackSource = PlaybackSource.STREAM;
		
	/**
	 * Created when the activity is constructed, which Android does on the main thread, so it posts
	 * to the main looper. ProgressTickTask and the cache receiver's status-clearing task run
	 * through it.
	 */
	final Handler handler = new Handler();
	
	private class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{
			startPlayback(playbackSource);
		}
	}

	private class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{
			pausePlayback();
		}
	}
		
	/**
	 * Task run by ProgressUpdater. It reposts the refresh through handler so that syncSeekBar,
	 * which touches views, runs on the handler's thread.
	 */
	private class ProgressTickTask implements Runnable 
	{
		public void run() 
		{
			handler.post(new Runnable()
			{
				public void run() 
				{
					syncSeekBar();
				}				
			});
		}
	}

	/**
	 * Refreshes the seek bar and the time labels. While the service is playing the shown track it
	 * reposts itself on the seek bar every 1000 ms. syncSeekBar posts the first run.
	 */
	private class SeekBarUpdater implements Runnable
	{
		public void run() 
		{
			// With no audio service but a seek bar present, pending copies of this task are
			// removed and the method returns without reposting, which ends the loop.
			if (seekBar != null && audioService == null)
			{
				seekBar.removeCallbacks(seekUpdater);
				return;
			}
			if (audioService != null)
			{
				// The service's position belongs to this screen only when the service holds the
				// same playlist and its track index equals the shown one. Otherwise the cache's
				// saved position for the shown track is displayed.
				boolean isCurrent = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex;

				if (audioService.isPrepared() && isCurrent)
				{
					seekBar.setMax(audioService.getDuration());
					int pos = audioService.getPosition();
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					if (dur > 0)
					{
						setTotalTimeText(TimeFormatter.formatMillis(dur));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// The task reposts only while playing, so a pause or stop ends the loop; the
					// next syncSeekBar starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					// The service is not prepared or is on another track. The bar shows the
					// cache's saved position for the shown track, or 0 when none is saved.
					AudioItem currentItem = null;
					if (playlist != null)
					{
						currentItem = playlist.getItem(currentTrackIndex);
					}
					if (cacheService != null && currentItem != null)
					{
						int savedProgress = cacheService.getProgress(currentItem.getUri());
						if (savedProgress > 0)
						{
							seekBar.setProgress(savedProgress);
							setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}
			}
			else
			{
				// No audio service and no bar yet: the bar is looked up, then the saved position
				// is shown in the same way. If the layout has no bar, only the time label is set.
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (cacheService != null)
				{
					AudioItem currentItem = null;
					if (playlist != null)
					{
						currentItem = playlist.getItem(currentTrackIndex);
					}
					if (currentItem != null)
					{
						int savedProgress = cacheService.getProgress(currentItem.getUri());
						if (savedProgress > 0)
						{
							if (seekBar != null)
							{
								seekBar.setProgress(savedProgress);
							}
							setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
						}
						else
						{
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
						}
					}
					else
					{
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				}
			}
		}
	}

	/**
	 * Listener that syncSeekBar installs on the seek bar; only the release of a drag does
	 * anything.
	 */
	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		/**
		 * Applied only when the user lets go, so a drag does not issue a seek per step. The service
		 * seeks only when it is on the shown track. The position is also stored in the cache, so
		 * otherwise the next play of this track still starts here.
		 */
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			if (isServiceOnCurrentTrack())
			{
				audioService.seekTo(seekBar.getProgress());
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(currentTrackIndex);
					if (track != null)
					{
						cacheService.setProgress(track.getUri(), seekBar.getProgress());
					}
				}
			}
			else
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(currentTrackIndex);
					if (track != null)
					{
						cacheService.setProgress(track.getUri(), seekBar.getProgress());
					}
				}
			}
			
			setCurrentTimeText(TimeFormatter.formatMillis(seekBar.getProgress()));
		}
	}
	
	/**
	 * Receives AudioService's local binder. The cast needs the service to return an
	 * AudioService.LocalBinder, which works only for a service in this process.
	 */
	private class AudioServiceConnection implements ServiceConnection
	{
		public void onServiceDisconnected(ComponentName name) 
		{
			// Clearing all three fields lets the next onStart bind again.
			audioService = null;
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			AudioService.LocalBinder binder = (AudioService.LocalBinder)service;
			audioService = binder.getService();
			audioServiceBound = true;
			audioServiceBinding = false;
			
			if (audioService != null)
			{
				// Brings the screen in line with what the service was already doing before this
				// bind. Playing hands the bar to SeekBarUpdater through syncSeekBar and stops
				// ProgressUpdater. Paused starts ProgressUpdater. Stopped zeroes the bar.
				// Preparing shows buffering only for a remote track that is not yet in the cache.
				updatePlayPauseButtons(audioService.isPlaying());
				
				PlayerState state = audioService.getPlayerState();
				if (state == PlayerState.Playing)
				{
					syncSeekBar();
					stopPositionUpdates();
					
					CacheStatus status = resolveStatus(getCurrentUrl(), CacheStatus.PLAYING);
					updateStatusText(status);
				}
				else if (state == PlayerState.Paused)
				{
					startPositionUpdates();
					
					CacheStatus status = CacheStatus.PAUSED;
					updateStatusText(status);
				}
				else if (state == PlayerState.Stopped)
				{
					resetProgress();
					stopPositionUpdates();
					
					CacheStatus status = resolveStatus(getCurrentUrl(), CacheStatus.STOPPED);
					updateStatusText(status);
				}
				else if (state == PlayerState.Preparing)
				{
					stopPositionUpdates();
					
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(currentTrackIndex);
						if (track != null)
						{
							if (track.isRemote())
							{
								if (cacheService == null || !cacheService.isDownloaded(track.getUri()))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Receives the AudioCacheService binder and asks the service to load the saved cache file. The
	 * LOADED broadcast for the same file name makes the cache receiver refresh the menu items.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection
	{
		public void onServiceDisconnected(ComponentName name) 
		{
			cacheService = null;
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			AudioCacheService.LocalBinder binder = (AudioCacheService.LocalBinder)service;
			cacheService = binder.getService();
			cacheServiceBound = true;
			cacheServiceBinding = false;
			
			if (cacheService != null)
			{
				// Same file name that onStop saves to and that the cache receiver checks on
				// LOADED.
				String filename = "Podcast13960_cache.dat";
				cacheService.queueLoad(filename);
			}
		}		
	}
	
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private ProgressUpdater progressUpdater;
	Runnable seekUpdater;
	
	/**
	 * The helpers are built once per instance. The two connections must stay the same objects for
	 * the life of the activity, because unbindService needs the connection that was passed to
	 * bindService.
	 */
	public Podcast13960_Episode()
	{
		playClickListener = new Podcast13960_Episode.PlayClickListener();
		pauseClickListener = new Podcast13960_Episode.PauseClickListener();
		audioConnection = new Podcast13960_Episode.AudioServiceConnection();
		cacheConnection = new Podcast13960_Episode.AudioCacheServiceConnection();
		progressUpdater = new ProgressUpdater(new Podcast13960_Episode.ProgressTickTask());
		seekUpdater = new Podcast13960_Episode.SeekBarUpdater();
	}
	
	/**
	 * Runs the lifecycle hook, then finishes the activity directly instead of calling the
	 * superclass.
	 */
	@Override
    public void onBackPressed()
	{
		LifecycleHooks.onBackPressed(this);
		
		finish();
	}

	/**
	 * Context-menu actions apply to the shown track through getCurrentUrl. Cache actions go
	 * through the bound cache service when there is one, and otherwise as a start intent with the
	 * URL in FROM_URI. Cancel has no intent form, so it does nothing until the bind completes. Ids
	 * not handled here go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch (id)
		{
			case CONTEXT_STREAM_ITEM_ID:
			{
				startPlayback(PlaybackSource.STREAM);
				break;
			}
			case CONTEXT_PLAY_ITEM_ID:
			{
				startPlayback(playbackSource);
				break;
			}
			case CONTEXT_PAUSE_ITEM_ID:
			{
				// Pause acts only when the service is on the shown track.
				if (isServiceOnCurrentTrack())
				{
					pausePlayback();
				}
				break;
			}
			// Stop needs the service to hold this playlist, not to be on this track, and is sent
			// as a STOP intent.
			case CONTEXT_STOP_ITEM_ID:
			{
				if (isServiceOnPlaylist())
				{
					Intent intent = new Intent("com.elritec.hawssi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case CONTEXT_REWIND_ITEM_ID:
			{
				if (isServiceOnPlaylist())
				{
					// isServiceOnPlaylist has already proved audioService non-null.
					audioService.seekTo(0);
					// Rewind acts on the service's track, which may not be the one shown. The
					// progress cleared belongs to playlist.getCurrentItem(), and the shown bar is
					// zeroed only when the service is on the shown track.
					if (cacheService != null && playlist != null)
					{
						AudioItem track = playlist.getCurrentItem();
						if (track != null)
						{
							cacheService.setProgress(track.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isServiceOnCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			}
			// The last argument of download matches the AUTOPLAY extra of the intent form. Here it
			// is false; download-and-play passes true, and the cache receiver reads that flag to
			// start playback once the file arrives.
			case CONTEXT_DOWNLOAD_ITEM_ID:
			{
				if (cacheService != null)
				{
					cacheService.download(getCurrentUrl(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.elritec.hawssi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.elritec.hawssi.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.elritec.hawssi.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case CONTEXT_DOWNLOAD_AND_PLAY_ITEM_ID:
			{
				if (cacheService != null)
				{
					cacheService.download(getCurrentUrl(), false, true);
				}
				else
				{
					Intent intent = new Intent("com.elritec.hawssi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.elritec.hawssi.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.elritec.hawssi.extra.AUTOPLAY", true);
					startService(intent);
				}
				break;
			}
			case CONTEXT_DELETE_ITEM_ID:
			{
				if (cacheService != null)
				{
					cacheService.deleteCached(getCurrentUrl());
				}
				else
				{
					Intent intent = new Intent("com.elritec.hawssi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.elritec.hawssi.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				break;
			}
			case CONTEXT_CANCEL_DOWNLOAD_ITEM_ID:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUrl());
				}
				break;
			}
			default:
			{
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		
		return handled;
	}

	/**
	 * Builds the views and hooks the play and pause buttons, and the area holding them, to the
	 * click listeners and the context menu. It also sets the action bar title and the background.
	 * The playlist and the services are set up later, in onStart.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast13960);

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
	        try
	        {
	        	String settingsColor = "#bebebe";
	        	if (settingsColor.charAt(0) == '#')
	        	{
		            // Expand the short #rgb and #argb forms by doubling each digit
		            switch (settingsColor.length()) 
		            {
		                case 4: 
		                case 5:
		                {
		                    String newSettingsColor = "#";
		                    // Example: "#abc" becomes "#aabbcc" and "#8abc" becomes "#88aabbcc".
		                    // Strings of any other length pass through unchanged.
		                    for (int i=1; i<settingsColor.length(); i++) 
		                    {
		                    	char c = settingsColor.charAt(i);
		                    	newSettingsColor += c;
		                    	newSettingsColor += c;
		                    }
		                    settingsColor = newSettingsColor;		                    
		                    break;
		                }
		            }
	        	}
	        	// Color.parseColor throws IllegalArgumentException on a malformed color. The catch
	        	// swallows it, so the label keeps the color from the layout.
	        	statusText.setTextColor(Color.parseColor(settingsColor));
	        }		
	        catch (IllegalArgumentException e)
	        {
	        }
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for the context menu makes a long press open
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Looked up only while still -1, so once per instance.
		if (titleIndex == -1)
		{
			titleIndex = UiHelper.findTitleIndex(this, "com.elritec.hawssi.Podcast13960");
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			UiHelper.setupActionBar(actionBar, true, themeHelper.getStyle(this, "classic"));
			
			if (titleIndex >= 0)
			{
				UiHelper.setTitle(actionBar, UiHelper.getPodcastTitle(this, titleIndex));
			}
			else
			{
				UiHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast13960_background_image);
		}
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
		{
			frostingView.setBackgroundColor(0x7F333333);
		}
		
		if (savedInstanceState != null)
		{
			currentTrackIndex = savedInstanceState.getInt("Track");

			if (playlist != null)
			{
				if (currentTrackIndex != -1)
				{
					loadTrack(currentTrackIndex);
				}
			}
		}
		
		if (playlist != null)
		{
			if (currentTrackIndex == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					playlist = Podcast13960_PlaylistManager.getCurrentPlaylist();
					
					loadTrack(trackIndex);
				}
			}
		}
		
		LifecycleHooks.onCreate(this);

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Builds the long-press menu for the shown track from its cache state and player state. Only
	 * the header title is set until both the cache service and a playlist are present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
		    if (cacheService != null && playlist != null)
		    {
		        AudioItem track = playlist.getItem(currentTrackIndex);
		        // A remote track that is not cached gets download, cancel, stream, pause and stop
		        // entries, each as its state allows. Any other track gets the play entries in the
		        // branches below.
		        if (track != null && track.isRemote() && !cacheService.isDownloaded(getCurrentUrl()))
		        {
        	        if (downloadsAllowed && isDownloadable(getCurrentUrl()))
        	        {
        	        	addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY_ITEM_ID, R.string.audio_context_menu_download_and_play);
        	        	addMenuItem(menu, CONTEXT_DOWNLOAD_ITEM_ID, R.string.audio_context_menu_download);
        	        }
                    if (isInProgress(getCurrentUrl()))
                    {
        	        	addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD_ITEM_ID, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the cache already reports the URL as streaming,
                    // downloading, downloaded, playing or paused.
                    boolean canStream = false;
                    if (cacheService != null)
                    {
                    	CacheStatus status = cacheService.getStatus(getCurrentUrl());
                    	canStream = status != CacheStatus.STREAMING
                    			&& status != CacheStatus.DOWNLOADING
                    			&& status != CacheStatus.DOWNLOADED
                    			&& status != CacheStatus.PLAYING
                    			&& status != CacheStatus.PAUSED;
                    }
                    if (canStream)
                    {
        	        	addMenuItem(menu, CONTEXT_STREAM_ITEM_ID, R.string.audio_context_menu_stream);
                    }
                    if (isServiceOnCurrentTrack() && audioService.isPlaying())
                    {
        	        	addMenuItem(menu, CONTEXT_PAUSE_ITEM_ID, R.string.audio_context_menu_pause);
                    }
                    if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
        	        	addMenuItem(menu, CONTEXT_STOP_ITEM_ID, R.string.audio_context_menu_stop);
                    }
        	    }
				else if (audioService != null)
				{
                    if (!isServiceOnCurrentTrack() || !audioService.isPlaying())
                    {
		        	    addMenuItem(menu, CONTEXT_PLAY_ITEM_ID, R.string.audio_context_menu_play);
                    }
                    if (isServiceOnCurrentTrack() && audioService.isPlaying())
                    {
		        	    addMenuItem(menu, CONTEXT_PAUSE_ITEM_ID, R.string.audio_context_menu_pause);
                    }
                    if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
		        	    addMenuItem(menu, CONTEXT_STOP_ITEM_ID, R.string.audio_context_menu_stop);
                    }
        	    }
				else
				{
					// In this branch audioService is null, so isServiceOnCurrentTrack is false and
					// play is always added.
					if (!isServiceOnCurrentTrack() || !audioService.isPlaying())
					{
			    	    addMenuItem(menu, CONTEXT_PLAY_ITEM_ID, R.string.audio_context_menu_play);
					}
				}
    	        // Rewind and delete are added after any of the three branches: rewind when the bar
    	        // is past zero, delete when the file is in the cache.
    	        if (seekBar != null && seekBar.getProgress() > 0)
    	        {
    	    	    addMenuItem(menu, CONTEXT_REWIND_ITEM_ID, R.string.audio_context_menu_rewind);
    	        }
    	        if (cacheService.isDownloaded(getCurrentUrl()))
    	        {
    	    	    addMenuItem(menu, CONTEXT_DELETE_ITEM_ID, R.string.audio_context_menu_delete);
    	        }
		    }
		}
	}

	/**
	 * Skips an id that is already in the menu, so an entry is never listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
        if (menu.findItem(id) == null)
        {
        	menu.add(0, id, 0, titleId);
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    
	    switch(id) 
	    {
            case DIALOG_ABOUT:
                dialog = DialogFactory.createAboutDialog(this);
	            break;
	        default:
	            dialog = super.onCreateDialog(id);
	    }
	    
	    return dialog;
	}

	/**
	 * Inflates the options menu and keeps the items whose visibility onPrepareOptionsMenu,
	 * updateGotoItem and updateMenuItems change later. With sharing enabled it attaches a
	 * plain-text send intent that describes the shown track; otherwise the share item is removed.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider shareActions = (ShareActionProvider)item.getActionProvider();
				if (shareActions != null)
				{
					shareActions.setShareHistoryFileName("share_history.xml");
					
					String text = "";

					String title = getTitle().toString();
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(currentTrackIndex);
						if (track != null)
						{
							title = track.getTitle();
							
							String author = track.getAuthor();
							String performers = track.getPerformers();
							String pubDate = track.getDate();

							boolean hasAuthor = (author != null && author.length() > 0);
							boolean hasPerformers = (performers != null && performers.length() > 0);
							boolean hasDate = (pubDate != null && pubDate.length() > 0);
							
							// Example: title "Ep 5", author "A", no performers and a parseable
							// date give "Ep 5 (A, date)". With only performers "P", the result is
							// "Ep 5 (P)". Dates are abbreviated by DateUtils.
							if (hasAuthor || hasPerformers || hasDate)
							{
								title += " (";
								
								if (hasAuthor)
								{
									title += author;
									if (hasPerformers)
									{
										title += ", " + performers;
									}
									if (hasDate)
									{
										Date parsedDate = DateParser.parse(pubDate);
										if (parsedDate != null)
										{
											title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (hasPerformers)
								{
									title += performers;
									if (hasDate)
									{
										Date parsedDate = DateParser.parse(pubDate);
										if (parsedDate != null)
										{
											title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (hasDate)
								{
	        						Date parsedDate = DateParser.parse(pubDate);
	        						if (parsedDate != null)
	        						{
										title += DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	        						}
								}

								title += ")";
							}
							
							// The shared text is the decorated title, a space, then the track's
							// URI. Without a playlist it is just the activity title.
							text = title + " " + track.getUri();
						}
					}
					else
					{
						text = title;
					}

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
					
					shareActions.setShareIntent(sendIntent);   
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		UiHelper.addMenuItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
    }

	/**
	 * After the superclass, the background view's drawables are cleared so the view no longer
	 * holds the loaded image.
	 */
	@Override
	protected void onDestroy() 
	{
        LifecycleHooks.onDestroy(this);
        
		super.onDestroy();
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			
			backgroundImage = null;
		}
	}

	/**
	 * Handles a new launch while the activity already exists. It adopts the manager's current
	 * playlist when there is one and loads TRACK_INDEX. When the extra is absent (-1), the shown
	 * track stays as it is.
	 */
	@Override
	protected void onNewIntent (Intent intent) {
		if (intent != null)
		{
			// The previous intent is still stored (and returned) by
			// getIntent() - setIntent updates it
			setIntent(intent);
			
			Playlist playlist = Podcast13960_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				this.playlist = playlist;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}
	
	/**
	 * Handled ids fall through to return true. Other ids go to UiHelper first, then to the
	 * superclass, and whatever they report is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		switch (id)
		{
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// Jumps the screen to the track the playlist marks as current. -1 means there
					// is none, and a toast says so.
					int trackIndex = playlist.getCurrentTrackIndex();
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.delete:
			{
				if (cacheService != null)
				{
					cacheService.deleteCached(getCurrentUrl());
				}
				else
				{
					Intent intent = new Intent("com.elritec.hawssi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.elritec.hawssi.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				break;
			}
			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUrl());
				}
				break;
			}
			case R.id.download:
			{
				if (cacheService != null)
				{
					cacheService.download(getCurrentUrl(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.elritec.hawssi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.elritec.hawssi.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.elritec.hawssi.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case R.id.rewind:
			{
				if (isServiceOnPlaylist())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem track = playlist.getCurrentItem();
						if (track != null)
						{
							cacheService.setProgress(track.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isServiceOnCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;
			}
			case R.id.stop:
			{
				if (isServiceOnPlaylist())
				{
					Intent intent = new Intent("com.elritec.hawssi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
            case R.id.preferences:
            {
                    Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                    startActivity(settingsActivity);
                    break;
            }		
            default:
            {
            	// The superclass is asked only when UiHelper did not handle the item.
            	boolean handled = UiHelper.handleOptionsItem(this, item);
            	if (!handled)
            	{
                    handled = super.onOptionsItemSelected(item);
            	}
            	return handled;
            }
		}
		return true;
	}
	
	@Override
	protected void onPause() 
	{
        LifecycleHooks.onPause(this);

        super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		switch(id) 
		{
	        default:
			{
	            super.onPrepareDialog(id, dialog);
			}
		}
    }

	/**
	 * Recomputes item visibility before the menu is shown or after invalidateOptionsMenu.
	 * Go-to-current shows only when the service holds this playlist, the playlist has a current
	 * track, and that track is not the one shown. Download needs a remote, uncached, downloadable
	 * track, cancel needs a queued or running download, and delete needs the file in the cache.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean eligible = playlist.matches(audioService.getPlaylist());
				boolean current = playlist.getCurrentTrackIndex() != -1;
				gotoCurrentTrackItem.setVisible(eligible && current && playlist.getCurrentTrackIndex() != currentTrackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// Without downloadsAllowed, a bound cache service or a playlist, all three cache items are
		// hidden.
		if (downloadsAllowed && cacheService != null && playlist != null)
		{
			String url = getCurrentUrl();
			AudioItem track = playlist.getItem(currentTrackIndex);
	    	boolean isRemoteUncached = (track != null && track.isRemote() && !cacheService.isDownloaded(url));
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(isRemoteUncached && isDownloadable(url));
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isRemoteUncached && isInProgress(url));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(cacheService.isDownloaded(getCurrentUrl()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
    
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
    { 
        super.onRestoreInstanceState(savedInstanceState); 
    } 

	@Override
	protected void onResume() 
	{
        super.onResume();
        
		LifecycleHooks.onResume(this);
	}

  	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

  	/**
  	 * Saves the shown index, which onCreate reads back under the same key.
  	 */
  	@Override
    public void onSaveInstanceState(Bundle state)
    {
    	super.onSaveInstanceState(state);
    	
    	state.putInt("Track", currentTrackIndex);
    }

	/**
	 * Sets up everything that onStop tears down. The track is loaded before the services are
	 * bound. The binds complete later, in onServiceConnected, so the syncSeekBar at the end finds
	 * no audio service and only looks up the bar.
	 */
	@Override
	protected void onStart() 
	{
        super.onStart();
        
		LifecycleHooks.onStart(this);
		
		Intent intent; 

		// The playlist is taken from the manager only when this instance has none; onNewIntent can
		// replace it.
		if (playlist == null)
        {
			playlist = Podcast13960_PlaylistManager.getCurrentPlaylist();
        }		
		if (playlist != null)
		{
			// A shown index, from saved state or an earlier load, takes priority over the launch
			// intent's TRACK_INDEX.
			if (currentTrackIndex != -1)
			{
				loadTrack(currentTrackIndex);
			}
			else
			{
				intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}
		
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        
		// BIND_AUTO_CREATE creates the service if it is not running. The flag is set before the
		// call so the next check sees the pending bind.
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			intent = new Intent("com.elritec.hawssi.audio.action.START", null, getApplicationContext(), AudioService.class);
			// PLAYER_TYPE 2 is the same value that every PLAY intent here sends and that the audio
			// receiver requires on STATE_CHANGED.
			intent.putExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			intent = new Intent("com.elritec.hawssi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when the field is null. It stays registered until
		// onStop unregisters it and nulls the field.
		if (audioReceiver == null)
		{
        	IntentFilter filter = new IntentFilter("com.elritec.hawssi.broadcast.STATE_CHANGED");
        	filter.addAction("com.elritec.hawssi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.elritec.hawssi.broadcast.POSITION_CHANGED");
        	filter.addAction("com.elritec.hawssi.broadcast.TRACK_CHANGED");
        	filter.addAction("com.elritec.hawssi.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);

        	audioReceiver = new Podcast13960_Episode_AudioServiceReceiver(this);
        	if (audioReceiver != null)
        	{
        		registerReceiver(audioReceiver, filter); 
        	}
		}
		
		if (downloadReceiver == null)
		{
        	IntentFilter filter = new IntentFilter("com.elritec.hawssi.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.elritec.hawssi.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.elritec.hawssi.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.elritec.hawssi.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);

        	downloadReceiver = new Podcast13960_Episode_FileDownloaderReceiver(this);
        	if (downloadReceiver != null)
        	{
        		registerReceiver(downloadReceiver, filter); 
        	}
		}

		if (cacheReceiver == null)
		{
        	IntentFilter filter = new IntentFilter("com.elritec.hawssi.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.elritec.hawssi.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.elritec.hawssi.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.elritec.hawssi.AudioCache.broadcast.DELETED");
        	filter.addAction("com.elritec.hawssi.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.elritec.hawssi.AudioCache.broadcast.ERROR");
        	filter.addAction("com.elritec.hawssi.AudioCache.broadcast.LOADED");
        	filter.addAction("com.elritec.hawssi.AudioCache.broadcast.DOWNLOADING");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);

        	cacheReceiver = new Podcast13960_Episode_AudioCacheServiceReceiver(this);
        	if (cacheReceiver != null)
        	{
        		registerReceiver(cacheReceiver, filter); 
        	}
		}

		syncSeekBar();
	}
	
	/**
	 * Saves the cache to the file the cache connection loads from, then releases both binds and
	 * all three receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
    	// The save goes through the bound service when the bind has completed, and otherwise
    	// through a SAVE_CACHE intent that carries the same file name.
    	if (cacheService != null)
    	{
    		cacheService.startSave("Podcast13960_cache.dat");
    	}
    	else
    	{
    		Intent intent = new Intent("com.elritec.hawssi.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
    		intent.putExtra("com.elritec.hawssi.extra.FILENAME", "Podcast13960_cache.dat");
    		startService(intent);
    	}

		// Unbinds only when bound or binding, because unbindService throws IllegalArgumentException
		// for a connection that is not bound.
		if (audioServiceBound || audioServiceBinding)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloadReceiver != null)
		{
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these view references makes the next use look them up again.
		statusText = null;
		seekBar = null;
		
		LifecycleHooks.onStop(this);
	}

    /**
     * Returns the stored seek bar and looks it up first when the field is null, for example after
     * onStop. Callers then use the seekBar field directly.
     */
    final SeekBar getSeekBar()
    {
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
    }
    
    /**
     * Shows the track at trackIndex. If the playlist has no item there, nothing changes, including
     * currentTrackIndex.
     */
    void loadTrack(int trackIndex)
    {
    	if (playlist != null)
    	{
	        AudioItem track = playlist.getItem(trackIndex);
	        if (track != null)
	        {
	        	currentTrackIndex = trackIndex;
	
	        	final String title = track.getTitle();			
	        	String description = track.getDescription();				
				String date = "";
	        	// A parseable date is shown relative to now, with minute resolution and
	        	// abbreviated units. An unparseable date is shown as stored, and an empty date
	        	// hides the date line.
	        	if (track.getDate() != null && track.getDate().length() > 0)
	        	{
	        		Date parsedDate = DateParser.parse(track.getDate());
	        		Date now = new Date();
	        		if (parsedDate != null)
	        		{
	        			date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
	        					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	        		}
	        		else
	        		{
	        			date = track.getDate();
	        		}
	        	}
	        	
	        	String trackText = "";

	        	TextView textView = (TextView) findViewById(R.id.title_text);
	    		if (textView != null)
	    		{
	    			textView.setText(title);
	    		}
	        	
	    		TextView numberText = (TextView) findViewById(R.id.track_text);
	    		if (currentTrackIndex != -1 && playlist != null)
	    		{
	    			// The number is shown 1-based: index 0 in a 12-item playlist fills x_of_y with
	    			// 1 and 12.
	    			trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.getCount());
	    			if (numberText != null)
	    			{
	    				numberText.setText(trackText);
	    				numberText.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (numberText != null)
	    			{
	    				numberText.setVisibility(View.GONE);
	    			}
	    		}
	    		
	        	textView = (TextView) findViewById(R.id.date_text);
	    		if (date != null && date.length() > 0)
	    		{
	    			if (textView != null)
	    			{
	    				textView.setText(date);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		else
	    		{
	    			if (textView != null)
	    			{
	    				textView.setVisibility(View.GONE);
	    			}
	    		}

	    		textView = (TextView) findViewById(R.id.description_text);
	    		if (textView != null)
	    		{
	    			if (description != null)
        			{
	    				textView.setText(description);
        			}
	    			else
	    			{
	    				textView.setText(getString(R.string.no_description));
	    			}
	    		}

	    		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
	    		View artistLine = findViewById(R.id.artist_line);
	    		textView = (TextView) findViewById(R.id.artist_text);
	    		String artists = "";
	    		if (artists != null && artists.length() > 0)
	    		{
	    			if (artistHeading != null)
        			{
	    				artistHeading.setVisibility(View.VISIBLE);
        			}
	    			if (artistLine != null)
        			{
	    				artistLine.setVisibility(View.VISIBLE);
        			}
	    			if (textView != null)
        			{
	    				textView.setText(artists);
	    				textView.setVisibility(View.VISIBLE);
        			}
	    		}
	    		else
	    		{
		    		if (artistHeading != null)
					{
		    			artistHeading.setVisibility(View.GONE);
					}
		    		if (artistLine != null)
					{
		    			artistLine.setVisibility(View.GONE);
					}
	    			if (textView != null)
        			{
	    				textView.setVisibility(View.GONE);
        			}
	    		}	    		
	        	
				CacheStatus status = CacheStatus.NONE;

				// Shows the new track's cache status and saved position first; the player state
				// below can then override the status.
				updateStatusFor(track.getUri());		
				restoreProgressFor(track.getUri());
				
				// The duration is in seconds while the bar works in milliseconds, so 90 seconds
				// gives a maximum of 90000.
				if (track.getDuration() > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(track.getDuration()));		
					if (getSeekBar() != null)
					{
						seekBar.setMax(track.getDuration() * 1000);
					}
				}
	        	
				updateGotoItem();
				updateMenuItems();

				// Same mapping from state to screen as onServiceConnected and the audio receiver,
				// applied when the service is already bound.
				if (audioService != null)
	    		{
					updatePlayPauseButtons(audioService.isPlaying());
					
					PlayerState state = audioService.getPlayerState();
					if (state == PlayerState.Playing)
					{
						syncSeekBar();
						stopPositionUpdates();
						
		    			status = resolveStatus(getCurrentUrl(), CacheStatus.PLAYING);
		    			updateStatusText(status);
					}
					else if (state == PlayerState.Paused)
					{
						startPositionUpdates();
						
		    			status = CacheStatus.PAUSED;
		    			updateStatusText(status);
					}
					else if (state == PlayerState.Stopped)
					{
						resetProgress();
		    			stopPositionUpdates();
		    			
						status = resolveStatus(getCurrentUrl(), CacheStatus.STOPPED);
		    			updateStatusText(status);
					}
					else if (state == PlayerState.Preparing)
					{
						stopPositionUpdates();
						
						if (playlist != null)
						{
							AudioItem currentTrack = playlist.getItem(currentTrackIndex);
							if (currentTrack != null)
							{
								if (currentTrack.isRemote())
								{
									if ((cacheService == null) || (cacheService != null && !cacheService.isDownloaded(currentTrack.getUri())))
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
	    		}

	        }
    	}
    }
    
    /**
     * While playing, pause is shown and play is hidden; otherwise the reverse. A tap on the
     * surrounding buttons area runs the action of the visible button.
     */
    void updatePlayPauseButtons(boolean isCurrentTrackPlaying)
    {
    	if (playButton == null)
    	{
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}

    	if (buttonsView == null)
    	{
    		buttonsView = findViewById(R.id.buttons);
    	}
		if (buttonsView != null)
		{
			if (isCurrentTrackPlaying)
			{
				buttonsView.setOnClickListener(pauseClickListener);
			}
			else
			{
				buttonsView.setOnClickListener(playClickListener);
			}
		}

		if (playButton != null)
    	{
			if (isCurrentTrackPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
    	}

		if (pauseButton != null)
    	{
			if (isCurrentTrackPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
    	}
    }
    
    /**
     * Applies the go-to-current rule: the service holds this playlist, a track is shown, and it
     * differs from the playlist's current index. The menu is invalidated only when the visibility
     * flips, so repeated calls from the receivers cause no rebuild.
     */
    void updateGotoItem()
    {
		if (gotoCurrentTrackItem != null)
		{
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean isVisible = audioService != null && currentTrackIndex != -1;
			if (isVisible)
			{
				isVisible = isServiceOnPlaylist() && (playlist != null && playlist.getCurrentTrackIndex() != currentTrackIndex);
			}
			if (wasVisible != isVisible)
			{
				gotoCurrentTrackItem.setVisible(isVisible);
	            invalidateOptionsMenu();
			}
		}				    		
    }
    
	/**
	 * Called by the receivers on download and status events. Each item's visibility is compared
	 * with the new rule, and the menu is invalidated once, only if something changed. Here the
	 * cancel item needs a DOWNLOADING status.
	 */
	void updateMenuItems()
	{
		boolean menuChanged = false;
		if (cacheService != null && playlist != null)
		{
			String url = getCurrentUrl();
			AudioItem track = playlist.getItem(currentTrackIndex);
	    	boolean isRemoteUncached = (track != null && track.isRemote() && !cacheService.isDownloaded(url));
			
			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = isRemoteUncached && isDownloadable(url);
				if (wasVisible != isVisible)
				{
					menuChanged = true;
					downloadItem.setVisible(isVisible);
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = isRemoteUncached && (cacheService != null && cacheService.getStatus(url) == CacheStatus.DOWNLOADING);
				if (wasVisible != isVisible)
				{
					menuChanged = true;
					cancelDownloadItem.setVisible(isVisible);
				}
			}

			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = cacheService.isDownloaded(getCurrentUrl());
				if (wasVisible != isVisible)
				{
					menuChanged = true;
					deleteItem.setVisible(isVisible);
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				menuChanged = true;
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				menuChanged = true;
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				menuChanged = true;
				deleteItem.setVisible(false);
			}
		}
		
		if (menuChanged)
		{
            invalidateOptionsMenu();
		}
	}

    /**
     * Start playing, streaming if necessary
     */
    final void startPlayback(PlaybackSource playbackSource)
    {
		// Local files and assets play at once. A remote track needs the cache service: a cached
		// file plays from the cache, STREAM mode plays from the network, and otherwise a
		// downloadable track is downloaded with autoplay so the cache receiver starts it when
		// DOWNLOADED arrives. The paths store the bar's position as the track's saved progress,
		// and the PLAY paths also send it as SEEK_TO.
		if (playlist != null)
		{
			if (playlist.isValidIndex(currentTrackIndex))
			{
				// The playlist is handed to the service and the service is reset before any PLAY
				// intent, so the TRACK_INDEX sent below refers to this playlist's items.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.reset();
					audioService.setActive(true);
				}

				AudioItem track = playlist.getItem(currentTrackIndex);
				if (track != null)
				{
					if (!track.isLocal() && !track.isAsset())
					{
						if (!track.isLiveStream() && track.isRemote())
						{
							if (cacheService != null)
							{
								if (cacheService.isDownloaded(track.getUri()))
								{
									Intent intent = new Intent("com.elritec.hawssi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.elritec.hawssi.extra.TRACK_INDEX", currentTrackIndex);
									intent.putExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 2);
									int position = getSeekProgress();
									intent.putExtra("com.elritec.hawssi.extra.SEEK_TO", position);
									cacheService.setProgress(track.getUri(), position);
									// The label follows what the service reports for this URL. If
									// the service is still streaming this track, STREAMING is
									// shown even though a cached file exists.
									if (audioService != null && audioService.getCurrentItem() != null && isCurrentUrl(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
									{
										updateStatusText(CacheStatus.STREAMING);
									}
									else
									{
										updateStatusText(CacheStatus.PLAYING);
									}
									startAudioService(intent);
								}
								else if (playbackSource == PlaybackSource.STREAM)
								{
									Intent intent = new Intent("com.elritec.hawssi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.elritec.hawssi.extra.TRACK_INDEX", currentTrackIndex);
									intent.putExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 2);
									int position = getSeekProgress();
									intent.putExtra("com.elritec.hawssi.extra.SEEK_TO", position);
									cacheService.setProgress(track.getUri(), position);
									if (audioService != null && audioService.getCurrentItem() != null && isCurrentUrl(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache())
									{
										updateStatusText(CacheStatus.PLAYING);
									}
									else
									{
										updateStatusText(CacheStatus.STREAMING);
									}
									startAudioService(intent);
								}
								else if (isDownloadable(track.getUri()))
								{
									String url = track.getUri();
									if (url != null && url.length() > 0)
									{
										if (StorageHelper.isExternalStorageAvailable())
										{
											cacheService.setProgress(track.getUri(), getSeekProgress());
											// download returns false when it cannot start, and a
											// toast reports that.
											if (!cacheService.download(url, false, true))
											{
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
										{
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							}
						}
					}
					else
					{
						Intent intent = new Intent("com.elritec.hawssi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.elritec.hawssi.extra.TRACK_INDEX", currentTrackIndex);
						intent.putExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 2);
						int position = getSeekProgress();
						intent.putExtra("com.elritec.hawssi.extra.SEEK_TO", position);
						if (cacheService != null)
						{
							cacheService.setProgress(track.getUri(), position);
						}
						updateStatusText(CacheStatus.PLAYING);
						startAudioService(intent);
					}
				}
			}
		}
    }
	
    /**
     * Marks the cache status PAUSED, then sends PAUSE. Nothing happens unless the service holds
     * this playlist and is on the shown track.
     */
    final void pausePlayback()
    {
		if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex))
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
			}
				
			Intent intent = new Intent("com.elritec.hawssi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
    }
    
    /**
     * startService makes the service a started service, so it keeps running apart from the bind.
     * The same intent is then used to bind when no bind has completed.
     */
    void startAudioService(Intent intent)
    {
		startService(intent);
		if (!audioServiceBound)
		{
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Already bound: refresh the seek bar directly
			syncSeekBar();
		}
    }
    
    /**
     * Shows the cache's status for the URL. Without a bound cache service the label is left as it
     * is.
     */
    final void updateStatusFor(String url)
    {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null)
		{
			status = cacheService.getStatus(url);
	    	updateStatusText(status);
		}    	
    }
    
    /**
     * The cache's status wins unless it is NONE or there is no cache service. Example: a
     * DOWNLOADED file that starts playing still shows DOWNLOADED, while a URL the cache knows
     * nothing about shows the default.
     */
    final CacheStatus resolveStatus(String url, CacheStatus defaultStatus)
    {
    	CacheStatus status = CacheStatus.NONE;
    	if (cacheService != null)
    	{
    		status = cacheService.getStatus(url);
    	}
    	if (status == CacheStatus.NONE)
    	{
    		status = defaultStatus;
    	}
    	return status;
    }
    
    /**
     * STOPPED and READY blank the label; every other status shows its display text.
     */
    final void updateStatusText(CacheStatus status)
    {
    	if (statusText == null)
    	{
    		statusText = (TextView) findViewById(R.id.status_text);
    	}
    	if (statusText != null)
    	{
    		if (status == CacheStatus.STOPPED
    				|| status == CacheStatus.READY)
    		{
    			statusText.setText("");
    		}
    		else
    		{
    			statusText.setText(status.getDisplayText(this));
    		}
    	}
    }
    
    /**
     * Free-text form of the status label, used for buffering, errors and byte progress.
     */
    final void setStatusMessage(String message)
    {
    	if (statusText == null)
    	{
    		statusText = (TextView) findViewById(R.id.status_text);
    	}
    	if (statusText != null)
    	{
    		statusText.setText(message);
    	}
    }
    
    /**
     * Puts a saved position greater than zero from the cache on the bar and the time label.
     */
    final void restoreProgressFor(String url)
    {
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(url);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
		}    	
    }
    
	private void setTotalTimeText(String value) 
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(value);
		}
	}

	final void setCurrentTimeText(String value) 
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(value);
		}
	}

	/**
	 * Bar position in milliseconds, or 0 when the layout has no seek bar. It becomes SEEK_TO and
	 * the saved progress.
	 */
	private int getSeekProgress()
	{
		int progress = 0;
		if (getSeekBar() != null)
		{
			progress = seekBar.getProgress();
		}
		
		return progress;
	}

	/**
	 * Main refresh of the seek bar. It shows the service's live position when the service is
	 * prepared on the shown track, and otherwise the cache's saved position. It also installs the
	 * drag listener and sets the buttons. The bar is looked up again on each call, and with no
	 * audio service nothing more is done.
	 */
	final void syncSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isCurrent = (playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.getTrackIndex() == currentTrackIndex;

			if (audioService.isPrepared() && isCurrent)
			{
				seekBar.setMax(audioService.getDuration());

				int seekPos = audioService.getPosition();
				int duration = audioService.getDuration();
				
				if (seekPos > 0)
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				if (duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Starts the SeekBarUpdater loop; the Playing handlers stop ProgressUpdater
					// right after this call.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else
			{
				AudioItem currentItem = null;
				if (playlist != null)
				{
					currentItem = playlist.getItem(currentTrackIndex);
				}
				if (cacheService != null)
				{
					if (currentItem != null)
					{
						int savedProgress = cacheService.getProgress(currentItem.getUri());
						if (savedProgress > 0)
						{
							seekBar.setProgress(savedProgress);
							setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}
				else
				{
					seekBar.setProgress(0);			
				}
			}
			seekBar.setOnSeekBarChangeListener(new Podcast13960_Episode.SeekBarChangeListener());
			
			// The buttons show pause only when the service is playing the shown track; playing
			// another track shows play.
			boolean isCurrentTrackPlaying = audioService.isPlaying() && isCurrent;
			
			updatePlayPauseButtons(isCurrentTrackPlaying);
		}
	}
	
    /**
     * Posts the updater's task once after its delay and marks it running, so repeated calls while
     * Paused queue no extra tasks.
     */
    final void startPositionUpdates()
    {
    	if (progressUpdater != null)
    	{
    		ProgressUpdater updater = progressUpdater;
    		if (!updater.running)
    		{
    			updater.handler.postDelayed(updater.task, updater.delay);
    			updater.running = true;
    		}
    	}
    }
    
    /**
     * Removes pending ticks, clears the running flag and makes the current time label visible. It
     * takes effect only once currentTimeText has been looked up.
     */
    final void stopPositionUpdates()
    {
    	if (progressUpdater != null && currentTimeText != null)
    	{
    		ProgressUpdater updater = progressUpdater;
    		updater.handler.removeCallbacks(updater.task);
    		updater.running = false;

			currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Zeroes the bar and the time label when the player stops or another track takes over. The
     * saved progress in the cache is not touched.
     */
    final void resetProgress()
    {
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
    }
    
    /**
     * True when the service holds the same playlist, whatever track it is on; stop and rewind need
     * only this.
     */
    private boolean isServiceOnPlaylist()
    {
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * True when the audio service holds this playlist and is positioned on the shown track.
     */
    private boolean isServiceOnCurrentTrack()
    {
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex;
    }
    
    /**
     * A null or empty url never matches.
     */
    final boolean isCurrentUrl(String url)
    {
    	return (url != null && url.length() > 0) && url.equals(getCurrentUrl());
    }
    
    /**
     * Empty string when no playlist is loaded or it has no item at the shown index.
     */
    final String getCurrentUrl()
    {
    	AudioItem track = playlist != null ? playlist.getItem(currentTrackIndex) : null;
    	return track != null ? track.getUri() : "";
    }
    
    /**
     * False without a cache service. Otherwise true unless the URL is queued, downloading,
     * downloaded or playing.
     */
    final boolean isDownloadable(String url)
    {
    	boolean isDownloadable = false;
		if (cacheService != null)
		{
	    	CacheStatus status = cacheService.getStatus(url);
    		isDownloadable = status != CacheStatus.QUEUED
    				&& status != CacheStatus.DOWNLOADING
    				&& status != CacheStatus.DOWNLOADED
    				&& status != CacheStatus.PLAYING;
		}
		return isDownloadable;
    }
    
    /**
     * True for a queued or running download; it decides whether the cancel entries appear.
     */
    private boolean isInProgress(String url)
    {
    	boolean isInProgress = false;
		if (cacheService != null)
		{
			CacheStatus status = cacheService.getStatus(url);
			isInProgress = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		return isInProgress;
    }
}
