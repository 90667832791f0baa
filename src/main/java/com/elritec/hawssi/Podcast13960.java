/*
 * Shows one podcast's playlist as a scrolling list and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built here
 * with PlaylistExpander or requested from Podcast13960_PlaylistManager, and the manager's answer
 * comes back as a broadcast. onStart binds both services and registers four receivers that read
 * and write this activity's package-visible fields; onStop undoes all of it. Track actions start
 * from a per-row context menu whose item id carries the list position and whose group id carries
 * the action. List scroll position, repeat mode and the track info dialog's contents survive
 * recreation through preferences or the saved instance state.
 */
package com.elritec.hawssi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast13960 extends SherlockListActivity implements View.OnClickListener {

	/** The theme ID. */
	int themeId = -1;

	/** The theme helper. */
	private static ThemeHelper themeHelper = new ThemeHelper();

	/** Whether to allow downloading music. */
	private static boolean canDownload = true;
	
	/**
	 * Set when refresh progress is requested before onCreateOptionsMenu has created
	 * refreshMenuItem; onCreateOptionsMenu shows the progress once the item exists. It is kept
	 * across recreation through the saved state.
	 */
	private boolean startProgressWhenActionReady;

	/**
	 * When false, onCreateOptionsMenu removes the refresh item and leaves refreshMenuItem null, so
	 * any refresh progress request is only remembered.
	 */
	private boolean needRefreshAction;

	/**
	 * Gates the manager round trips: onRestart reloads or re-expands only when true, and onStop
	 * saves the playlist only when true.
	 */
	private boolean playlistIsExpandable;

	private ImageView backgroundImage;

	private MenuItem refreshMenuItem;

	/** Menu IDs for context menu. */
	private static final int ID_SET_RINGTONE = 1;

	private static final int ID_SET_NOTIFICATION_SOUND = 2;

	private static final int ID_SET_ALARM_SOUND = 3;

	private static final int ID_SHARE = 4;

	private static final int ID_TRACK_INFO = 6;

	private static final int ID_DOWNLOAD_AND_PLAY = 11;

	private static final int ID_DOWNLOAD = 12;

	private static final int ID_CANCEL_DOWNLOAD = 13;

	private static final int ID_STREAM = 14;

	private static final int ID_PLAYLIST_PLAY = 15;

	private static final int ID_PLAYLIST_PAUSE = 16;

	private static final int ID_PLAYLIST_STOP = 17;

	private static final int ID_PLAYLIST_REWIND = 18;

	private static final int ID_DELETE = 19;

	/** Dialog IDs. */
	private static final int DIALOG_ABOUT = 0;

	private static final int DIALOG_TRACK_INFO = 2;
	
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Last text written to the track_title view, kept so onCreate can put it back after
	 * recreation.
	 */
	private String statusText;
	
	AudioCacheStore audioCacheStore;

	AudioService audioService;

	AudioCacheService audioCacheService;

	Playlist playlist;

	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	private Toast toast = null;

	/**
	 * True from bindService until onStop; onStop unbinds when either this or audioServiceBound is
	 * set, so a bind still in progress is also released.
	 */
	private boolean audioServiceBinding = false;

	/**
	 * Same role as audioServiceBinding, for the cache service connection.
	 */
	private boolean audioCacheBinding;

	boolean audioCacheBound;

	private boolean shareActionEnabled = false;

	/** Whether the ringtone, notification sound and alarm sound items are offered. */
	private boolean canSetRingtone = false;

	private boolean canSetNotificationSound = false;

	private boolean canSetAlarmSound = false;

	/** Whether the share item is offered. */
	private boolean canShare = true;

	boolean updatePending = false;

	private Parcelable listState;

	/**
	 * Cleared in onCreate. When true, the next updateListAdapter call that has both a playlist and
	 * a service may start track 0 and then clears it.
	 */
	boolean playbackSyncPending;

	CacheLoadTask cacheLoadTask;

	/** The track info dialog contents. */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog's scroll view, read in onSaveInstanceState and read
	 * back in onCreate with 0 as default.
	 */
	int trackInfoScrollY;

	/**
	 * This field and the five after it hold the track info dialog text; onPrepareDialog hides a
	 * row when its value is null or empty.
	 */
	String trackTitle;

	String trackAlbum;

	String trackArtist;

	String trackYear;

	String trackShoutcast;

	String trackDescription;

	/**
	 * onPrepareDialog fills DIALOG_TRACK_INFO only while this is true.
	 */
	boolean showingTrackInfo;

	/** The item whose track info is being read. */
	AudioItem trackInfoItem;

	TrackInfoTask trackInfoTask;

	/** Offset added to list positions to get playlist indexes. */
	private int playlistOffset;

	/**
	 * Receives audio cache broadcasts.
	 */
	private Podcast13960_AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Receives audio service broadcasts.
	 */
	private Podcast13960_AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receives ringtone service broadcasts.
	 */
	private Podcast13960_SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives playlist manager broadcasts.
	 */
	private Podcast13960_PlaylistManagerReceiver playlistManagerReceiver;

	private TextView trackTitleView;
	
	TextView currentTimeView;

	SeekBar seekBar;

	/** Persists the list state. */
	private static final String LIST_STATE_KEY = "listState";

	/** Whether the service is bound. */
	boolean audioServiceBound = false;

	/** Handler for updating UI. */
	private final Handler handler = new Handler();

	/** The previous selected rotation */
	private int lastRotation = -1;

	/**
	 * The connection objects keep a reference to this activity, so the service callbacks can set
	 * audioService and audioCacheService on it.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	private ProgressUpdater progressTimer = new ProgressUpdater(new ProgressTimerCallback(this));

	@Override
	protected void onResume() {
		super.onResume();
		// The list state comes from onRestoreInstanceState. It is nulled after use so a later
		// resume does not jump back to a stale scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHooks.onResume(this);
	}

	/**
	 * The view lookup is cached. playTrack and onStop clear trackTitleView, so the next call finds
	 * the view again. If the layout has no such view, only statusText is updated.
	 */
	void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/** Updates UI on a timer. */
	Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * Gets the now playing text.
	 * 
	 * @return the now playing text
	 */
	private String buildNowPlayingText(AudioItem ai) {

		String nowPlaying = "";
		if (ai != null) {
			String title = ai.getTitle();
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				String artist = ai.getArtist();
				String album = ai.getAlbum();
				String year = ai.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						nowPlaying += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlaying += ")";
				}
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += ai.getUri();
			} else {
				String filename = ai.getUri();
				if (filename != null && filename.length() > 0) {
					nowPlaying = ai.getUri();
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}

		// Initialize action bar
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "classic"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		/* Initialize background and frosting. */
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast13960_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}

		// When a track info request was in progress before recreation, the playlist load below
		// passes 0 instead of 86400000 ms as the maximum age.
		boolean restoredTrackInfoRequest = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoredTrackInfoRequest = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playbackSyncPending = false;

		// If the manager holds no playlist, an expandable playlist is requested through
		// loadPlaylistIfStale and arrives later through Podcast13960_PlaylistManagerReceiver;
		// otherwise it is built here straight away. If the manager already holds one it is reused,
		// and expandability is recomputed only on a fresh start, not on recreation.
		if (!Podcast13960_PlaylistManager.hasPlaylist(this)) {
			playlistIsExpandable = Playlist.isExpandable(this);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				long expiryMillis = ((!showingTrackInfo && !restoredTrackInfoRequest) ? 86400000L : 0L);
				loadPlaylistIfStale(expiryMillis);
			} else {
				playlist = new PlaylistExpander(this).setPath("Podcast13960/podcast_playlist_494316_408968_13960")
						.setContext(this).setType(PlaylistType.MANUAL).setOrder(getPlaylistOrder())
						.setRepeatMode(RepeatMode.OFF)
						.setItemActivity("com.elritec.hawssi.Podcast13960_Episode").build();
				updateListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
			}
			playlist = Podcast13960_PlaylistManager.getCurrentPlaylist();
			updateListAdapter(listView);
			// The manager is still working from an earlier request, so the spinner is shown (or
			// deferred until the menu exists) to match.
			if (Podcast13960_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshProgress();
			}
		}

		/* Set the volume buttons to control the music. */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/* Set up the layout. */
		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHooks.setupLayout(this, rootLayout);

		ScreenHelper.init(this);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * 
	 * @param maxAgeMillis
	 *            The maximum age of the saved playlist in milliseconds.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.elritec.hawssi.Podcast13960.PlaylistManager.action.LOAD", null, this,
				Podcast13960_PlaylistManager.class);
		loadIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.FILENAME", "Podcast13960_playlist.json");
		loadIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Updates the list adapter.
	 * 
	 * @param listView
	 *            The list view
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				ListAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter pa = (PlaylistAdapter) getListAdapter();
				if (pa != null) {
					pa.setPlaylist(playlist);
					if (audioCacheService != null) {
						pa.setCacheStore(audioCacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int topOffset = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, topOffset);
			}
			// The sync plays track 0 when the service is stopped, or when it is paused on a
			// different playlist. A service paused on this same playlist is left as it is.
			if (playbackSyncPending && playlist != null && audioService != null) {
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(0);
				}
				playbackSyncPending = false;
			}
		}
	}

	/**
	 * Sets the repeat mode.
	 * 
	 * @param rm
	 *            The repeat mode
	 */
	private void setRepeatMode(RepeatMode rm, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(rm);
		}
		if (playlist != null) {
			playlist.setRepeatMode(rm);
		}
		SharedPreferences prefs = getSharedPreferences("com.elritec.hawssi.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rm.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Whether the cached file of the given track exists.
	 */
	boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track that is being played.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getDefaultType();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the item the
					// service is playing. If not, the item is searched for in the new playlist,
					// first by identity and then by URI. An index of -1 fails isValidIndex, so the
					// new playlist's current track stays unchanged.
					int idx = servicePlaylist.getCurrentTrackIndex();
					if (idx == -1 || !AudioItem.isSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							idx = newPlaylist.indexOf(currentItem);
							if (idx == -1) {
								idx = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							idx = -1;
						}
					}
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentTrack(idx);
					}
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * The id is used both as the playlist index and as the adapter position. The service receives
	 * the whole playlist before the PLAY intent. Saved cache progress, if it is 0 or more, is sent
	 * as SEEK_TO so playback resumes where it stopped. If the service is unbound nothing plays,
	 * because the intent is built from the bound instance.
	 */
	final void playTrack(int id) {
		if (playlist != null) {
			playlist.setCurrentTrack(id);
		}
		AudioItem ai = (AudioItem) getListAdapter().getItem(id);
		if (ai != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				audioService.setAutoPlay(true);
				Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				playIntent.putExtra("com.elritec.hawssi.extra.TRACK_INDEX", id);
				playIntent.putExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 2);
				if (audioCacheService != null) {
					int seekTo = audioCacheService.getProgress(ai.getUri());
					if (seekTo >= 0) {
						playIntent.putExtra("com.elritec.hawssi.extra.SEEK_TO", seekTo);
					}
				}
				startService(playIntent);
				trackTitleView = null;
				// startService has already been called here; binding as well lets the activity
				// reach the service object once it connects.
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Play, pause and stop act only when the service is bound. Previous and next are sent to the
	 * service only while it holds this playlist; otherwise they just move the local playlist's
	 * pointer and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					intent.putExtra("com.elritec.hawssi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrackIndex() : 0);
					intent.putExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServiceOnPlaylist()) {
					Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter ad = (BaseAdapter) getListAdapter();
					if (ad != null) {
						ad.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServiceOnPlaylist()) {
					Intent intent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Direction.MANUAL);
					BaseAdapter ad = (BaseAdapter) getListAdapter();
					if (ad != null) {
						ad.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				String message;
				if (getPlaylistOrder() == PlaylistOrder.SEQUENTIAL) {
					PlaylistOrder order = PlaylistOrder.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF. With no playlist the cycle starts from OFF, so the first tap selects
				// ONE_TRACK.
				RepeatMode rm = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (rm) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		Intent shareIntent = null;
		boolean handled;
		int itemId = item.getItemId();
		if (itemId != -1) {
			int adjustedId = itemId + playlistOffset;
			switch (item.getGroupId()) {
			case ID_SET_RINGTONE:
				if (canSetRingtone) {
					setAsRingtone(adjustedId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ID_SET_NOTIFICATION_SOUND:
				if (canSetNotificationSound) {
					setAsRingtone(adjustedId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ID_SET_ALARM_SOUND:
				if (canSetAlarmSound) {
					setAsRingtone(adjustedId, RingtoneManager.TYPE_ALARM);
				}
				break;
			case ID_SHARE:
				if (canShare) {
					if (playlist != null) {
						AudioItem ai = playlist.getItem(adjustedId);
						if (ai != null) {
							String message = buildNowPlayingText(ai);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, UiHelper.getAppName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(adjustedId);
					if (ai != null) {
						ai.getTrackType().isStream();
						trackInfoItem = ai;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Only remote, non-stream items are downloaded. A bound cache service is called
			// directly and the break skips the intent path. Otherwise a DOWNLOAD intent with
			// AUTOPLAY true is sent, and the DOWNLOADED broadcast later starts playback in
			// Podcast13960_AudioCacheServiceReceiver.
			case ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(adjustedId);
					if (ai != null && ai.isRemote() && !ai.getTrackType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(ai.getUri(), false, true);
							break;
						}
						Intent downloadIntent = new Intent("com.elritec.hawssi.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.elritec.hawssi.extra.FROM_URI", ai.getUri());
						downloadIntent.putExtra("com.elritec.hawssi.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
				}
				break;
			// Same as download-and-play, but with autoplay false, so the file is only cached.
			case ID_DOWNLOAD:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(adjustedId);
					if (ai != null && ai.isRemote() && !ai.getTrackType().isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(ai.getUri(), false, false);
							break;
						}
						Intent downloadIntent = new Intent("com.elritec.hawssi.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.elritec.hawssi.extra.FROM_URI", ai.getUri());
						downloadIntent.putExtra("com.elritec.hawssi.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			case ID_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(adjustedId);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.getUri());
					}
				}
				break;
			case ID_STREAM:
				playTrack(adjustedId);
				break;
			case ID_PLAYLIST_PLAY:
				playTrack(adjustedId);
				break;
			// Pause and stop are sent only when the service holds this playlist and the chosen row
			// is its current track, so another playlist's playback is never interrupted.
			case ID_PLAYLIST_PAUSE:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentTrack(adjustedId)) {
					audioService.updatePlaylist();
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
				}
				break;
			case ID_PLAYLIST_STOP:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentTrack(adjustedId)) {
					audioService.updatePlaylist();
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
				break;
			// For the service's current track this seeks to 0 and clears the saved progress. For
			// any other track it only clears the saved progress, which needs the cache service.
			// With neither, nothing changes and the list is not redrawn.
			case ID_PLAYLIST_REWIND:
				if (audioService != null && playlist != null) {
					boolean rewound;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(adjustedId)) {
						audioService.updatePlaylist();
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(adjustedId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(adjustedId), 0);
						rewound = true;
					} else {
						rewound = false;
					}
					if (rewound) {
						BaseAdapter ad = (BaseAdapter) getListAdapter();
						if (ad != null) {
							ad.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound cache service when available, otherwise through a DELETE
			// intent. The DELETED broadcast then shows a toast if the URI is in this playlist.
			case ID_DELETE:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(adjustedId);
					if (ai != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(ai.getUri());
							break;
						}
						Intent deleteIntent = new Intent("com.elritec.hawssi.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.elritec.hawssi.extra.FROM_URI", ai.getUri());
						startService(deleteIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		int adjustedId = playlistOffset + position;
		if (playlist != null && playlist.isValidIndex(adjustedId)) {
			AudioItem ai = playlist.getItem(adjustedId);
			if (ai != null) {
				menu.setHeaderTitle(ai.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (ai != null && ai.isRemote() && !ai.isLocal() && !audioCacheService.isDownloaded(ai.getUri())) {
					if (canDownload) {
						// For example, status DOWNLOADING offers neither download item and no
						// stream item, but does offer cancel. STREAMING offers download but not
						// download-and-play.
						CacheStatus state = audioCacheService.getStatus(ai.getUri());
						if (state != CacheStatus.QUEUED && state != CacheStatus.DOWNLOADING && state != CacheStatus.DOWNLOADED
								&& state != CacheStatus.PLAYING) {
							if (audioCacheService.getStatus(ai.getUri()) != CacheStatus.STREAMING) {
								menu.add(ID_DOWNLOAD_AND_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(ID_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(ai.getUri()) == CacheStatus.DOWNLOADING) {
						menu.add(ID_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheStatus streamState = audioCacheService.getStatus(ai.getUri());
					if (streamState != CacheStatus.STREAMING && streamState != CacheStatus.DOWNLOADING
							&& streamState != CacheStatus.DOWNLOADED && streamState != CacheStatus.PLAYING) {
						menu.add(ID_STREAM, info.position, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent means the service holds this playlist and this row is its current
					// track; pause needs actual playback, while stop also accepts a paused state.
					boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentTrack(adjustedId);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(ID_PLAYLIST_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(ID_PLAYLIST_STOP, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(ID_PLAYLIST_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(ai.getUri()) > 0) {
						menu.add(ID_PLAYLIST_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Play is hidden only when this row is current and the playlist state is
					// Playing. Pause is shown for Playing or Preparing, and stop for any state
					// except Stopped.
					boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentTrack(adjustedId);
					PlayerState state = playlist.getPlayerState();
					if (!isCurrent || state != PlayerState.Playing) {
						menu.add(ID_PLAYLIST_PLAY, info.position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == PlayerState.Playing || state == PlayerState.Preparing) {
							menu.add(ID_PLAYLIST_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (state != PlayerState.Stopped) {
							menu.add(ID_PLAYLIST_STOP, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(ID_PLAYLIST_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(ai.getUri()) > 0) {
						menu.add(ID_PLAYLIST_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
					if (ai != null && audioCacheService.isDownloaded(ai.getUri())) {
						menu.add(ID_DELETE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (canShare) {
				menu.add(ID_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int adjustedId = position + playlistOffset;
		if (adjustedId >= 0) {
			Intent intent = new Intent(this, Podcast13960_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", adjustedId);
			Podcast13960_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHooks.runAction(this, new OpenEpisodeAction(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so updateListAdapter can restore it
			// when the expanded playlist arrives.
			saveListState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on: {
			PlaylistOrder order = PlaylistOrder.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Opens the episode screen only when the service holds this playlist and it has a current
		// track; onPrepareOptionsMenu hides the item in the same cases.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentTrackIndex();
				if (playlistIsPlaying && trackIndex != -1) {
					Intent intent = new Intent(this, Podcast13960_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast13960_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHooks.onPause(this);
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * If the refresh item does not exist yet, the request is stored in
	 * startProgressWhenActionReady and onCreateOptionsMenu applies it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Expands the playlist.
	 */
	final void expandPlaylist() {
		Intent serviceIntent = new Intent("com.elritec.hawssi.Podcast13960.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast13960_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist playlist = expander.setPath("Podcast13960/podcast_playlist_494316_408968_13960")
				.setType(PlaylistType.MANUAL).setOrder(getPlaylistOrder()).setRepeatMode(RepeatMode.OFF)
				.setItemActivity("com.elritec.hawssi.Podcast13960_Episode")
				.build();
		if (playlist != null) {
			Podcast13960_PlaylistManager.setCurrentPlaylist(playlist);
			serviceIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast13960_track_files);
			serviceIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast13960_track_titles);
			serviceIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast13960_track_descriptions);
			serviceIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast13960_track_types);
			serviceIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.FILENAME", "Podcast13960_playlist.json");
			serviceIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			showRefreshProgress();
		} else {
			// If the build fails, the current playlist stays and the adapter is refreshed with it.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Gets the playlist order.
	 * 
	 * @return the playlist order
	 */
	final PlaylistOrder getPlaylistOrder() {
		PlaylistOrder order;
		order = PlaylistOrder.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.getOrder();
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/** Saves the list's scroll position. */
	private void saveListState() {
		ListView listView = getListView();
		int index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Whether the audio service holds this playlist, playing or not.
	 * 
	 * @return whether the audio service holds this playlist
	 */
	final boolean isServiceOnPlaylist() {
		boolean onPlaylist = false;
		if (audioService != null && playlist != null) {
			onPlaylist = playlist.matches(audioService.getPlaylist());
		}
		return onPlaylist;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this)).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					shareActionProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		UiHelper.addMenuItems(inflater, menu, true);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Creates an intent to send the receiver something to listen to.
	 * 
	 * @return the intent
	 */
	private Intent createShareIntent() {
		String message = "";
		if (audioService != null && audioService.isActive()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem ai = audioService.getCurrentItem();
			if (ai != null) {
				if (message.length() > 0) {
					message += " ";
				}
				message += ai.getUri();
			}
		} else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
			message = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (message.length() == 0) {
			String appName = UiHelper.getAppName(this, themeId);
			message = getString(R.string.listening_to, appName);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		return shareIntent;
	}

	@Override
	protected void onDestroy() {
		LifecycleHooks.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						tv.setText(trackTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted rather than run at once, so it runs after the dialog's views
							// have been laid out.
							sv.post(new ScrollTrackInfoRunnable(this, sv));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		// The reader depends on the item: streams are read from their URL, assets by descriptor
		// with the playlist's asset folder prefixed, and anything else by its URI as a file. The
		// task is kept in trackInfoTask so onDestroy can cancel it.
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem ai = trackInfoItem;
			if (ai != null) {
				if (ai.getTrackType().isStream()) {
					StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, ai);
					StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callback);
					trackInfoTask = streamTrackInfoTask;
					String url = ai.getUri();
					streamTrackInfoTask.execute(url);
				} else {
					TrackInfoCallback callback = new TrackInfoCallback(this, ai);
					if (ai.isAsset()) {
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String filename = ai.getUri();
							String assetFolder = playlist.getAssetFolder();
							if (assetFolder != null && !"".equals(assetFolder)) {
								filename = assetFolder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoErrorRunnable(this, ai));
							}
						}
					} else {
						FileTrackInfoTask fileInfoTask = new FileTrackInfoTask(callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(ai.getUri());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new ResetTrackInfoRunnable(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentTrackIndex();
				item.setVisible(playlistIsPlaying && trackIndex != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Whether a configuration change is in progress. */
	private boolean configChanging;

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			LifecycleHooks.onRestart();
			PlaylistStatus status = Podcast13960_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long expiryMillis = 86400000L;
				loadPlaylistIfStale(expiryMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		/* The activity is going to be recreated. */
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		/* Save the list state so the list can be restored. */
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable(LIST_STATE_KEY, listState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHooks.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		/* Bind to the audio cache service. */
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent startIntent = new Intent("com.elritec.hawssi.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elritec.hawssi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.elritec.hawssi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.elritec.hawssi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.elritec.hawssi.AudioCache.broadcast.DELETED");
			filter.addAction("com.elritec.hawssi.AudioCache.broadcast.LOADED");
			filter.addAction("com.elritec.hawssi.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.elritec.hawssi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast13960_AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elritec.hawssi.broadcast.STATE_CHANGED");
			filter.addAction("com.elritec.hawssi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elritec.hawssi.broadcast.POSITION_CHANGED");
			filter.addAction("com.elritec.hawssi.broadcast.TRACK_CHANGED");
			filter.addAction("com.elritec.hawssi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast13960_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elritec.hawssi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elritec.hawssi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast13960_SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast13960_PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable) {
			if (!Podcast13960_PlaylistManager.isSaved(this)) {
				savePlaylist();
			}

		}
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		PlaylistAdapter pa = (PlaylistAdapter) getListAdapter();
		if (pa != null) {
			pa.setCacheStore(null);
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Refuses the request with a toast when external storage is not mounted, there is no playlist,
	 * the index is invalid, or the item is a live stream. TYPE_RINGTONE is also refused when the
	 * device reports no phone radio, while notification and alarm sounds are still allowed there.
	 * Otherwise SetRingtoneService receives the item, the asset folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(trackIndex)) {
					ai = playlist.getItem(trackIndex);
				}
				if (ai != null) {
					if (ai.getTrackType().isStream()) {
						String typeString = getTypeLabel(type);
						String message = getString(R.string.unable_to_set_live_stream, typeString);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						boolean isPhone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.elritec.hawssi.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra("com.elritec.hawssi.SetRingtoneService.AUDIO_FOLDER", playlist.getAssetFolder());
							intent.putExtra("com.elritec.hawssi.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeString = getTypeLabel(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeString);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
	 * setAsRingtone passes only those.
	 */
	private String getTypeLabel(int type) {
		String typeString;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}

	/**
	 * Saves the playlist.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.elritec.hawssi.Podcast13960.PlaylistManager.action.SAVE", null, this,
				Podcast13960_PlaylistManager.class);
		saveIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.FILENAME", "Podcast13960_playlist.json");
		Podcast13960_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Both flags are checked, so calls from onStart and from the cache receiver after an auto-play
	 * download never bind twice.
	 */
	final void bindAudioService() {
		if (!audioServiceBound) {
			if (!audioServiceBinding) {
				audioServiceBinding = true;
				Intent startIntent = new Intent("com.elritec.hawssi.audio.action.START", null, this,
						AudioService.class);
				startIntent.putExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 2);
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

}
