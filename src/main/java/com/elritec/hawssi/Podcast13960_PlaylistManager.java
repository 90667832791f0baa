/*
 * Runs as an IntentService that loads, expands and saves one podcast playlist on its worker thread
 * and reports each outcome by broadcast. Progress is kept as a PlaylistStatus name in a private
 * SharedPreferences file, so the static queries can answer from any component. The playlist itself
 * lives in a static field shared across the process. LOAD reads a file through PlaylistCache and
 * checks its age. EXPAND rebuilds the current playlist with PlaylistExpander from four
 * string-array resources and can then save it, while SAVE writes the current playlist. CANCEL is
 * handled on the main thread in onStartCommand, which flags the worker and any active cache or
 * expander.
 */
package com.elritec.hawssi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast13960_PlaylistManager extends IntentService {
	/**
	 * Process-wide playlist: replaced only by a successful LOAD or EXPAND, and read by the static
	 * queries.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
	 * volatile makes each new instance visible there.
	 */
	private volatile PlaylistCache playlistCache;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Once set by CANCEL it stays true for this service instance, so a later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written, used for the STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast13960_PlaylistManager()
	{
		super("Podcast13960_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when nothing has been stored; the stored string must be a
		// PlaylistStatus name, which setStatus guarantees.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.elritec.hawssi.Podcast13960.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Whether this process holds the playlist: one that was loaded, is being or was expanded, or saved.
	 */
	static boolean hasPlaylist(ContextWrapper context)
	{
		// Both checks are needed: while a new LOAD runs, the field may still hold an earlier
		// playlist even though the status reads LOADING.
		PlaylistStatus playlistStatus = getStatus(context);
		return currentPlaylist != null && (playlistStatus == PlaylistStatus.FRESH || playlistStatus == PlaylistStatus.EXPANDING
				|| playlistStatus == PlaylistStatus.EXPANDED || playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.SAVED || playlistStatus == PlaylistStatus.ERROR_SAVING);
	}
	
	static boolean isSaved(ContextWrapper context)
	{
		return currentPlaylist != null && getStatus(context) == PlaylistStatus.SAVED;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Unlike hasPlaylist, these queries look only at the persisted status and ignore
		// currentPlaylist.
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A cache that is being written is left alone so the save can finish; the expander is
		// cancelled in every status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistCache != null)
			{
				if (playlistCache.state == TaskState.PENDING || playlistCache.state == TaskState.RUNNING)
		        {
					playlistCache.state = TaskState.CANCELLED;
		        }
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because queued intents run one at a time,
			// so a CANCEL there would only run after the job it should stop. The intent still goes
			// to super below, so it is queued and later reaches the empty CANCEL branch.
			if ("com.elritec.hawssi.Podcast13960.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistCache != null)
				{
					playlistCache.state = TaskState.CANCELLED;				
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();				
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.elritec.hawssi.Podcast13960.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.elritec.hawssi.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				long maxAgeMilliseconds = intent.getLongExtra("com.elritec.hawssi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				Playlist loadedPlaylist = null;
				
				// A missing or empty filename gives ERROR_LOADING without touching the cache.
				if (filename != null && !"".equals(filename))
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// A cancel that arrives during loadPlaylist discards any result and overwrites
					// whatever status loadPlaylist set with CANCELLED_LOADING.
					if (!cancelled && (playlistCache == null || playlistCache.isCancelled() == false) && (playlistExpander == null || playlistExpander.isCancelled() == false))
					{
						if (loadedPlaylist != null)
						{
							if (loadedPlaylist != null)
							{
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only here; on failure the previous
								// playlist stays in place.
								currentPlaylist = loadedPlaylist;
								playlistLoadedIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedIntent);
							}
						}
						else
						{
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.elritec.hawssi.Podcast13960.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Resources resources;
				String[] trackFilenames, trackTypes, trackTitles, trackDescriptions;
				String saveFilename;
				
				boolean saveAfterExpanding = false;
				
				Playlist expandedPlaylist = null;
				
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.getId();
					
					// All four ids must be supplied, because each one is passed to getStringArray
					// and 0 is not a resource id.
					int filesResId = intent.getIntExtra("com.elritec.hawssi.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.elritec.hawssi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionResId = intent.getIntExtra("com.elritec.hawssi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.elritec.hawssi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFilename = intent.getStringExtra("com.elritec.hawssi.PlaylistManager.extra.FILENAME");
					
					// A null filename also passes this check: with the flag set, saving is enabled
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveFilename) && intent.getBooleanExtra("com.elritec.hawssi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					{
						saveAfterExpanding = true;
					}
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
					}
					else
					{
						if (currentPlaylist != null)
						{
							resources = getResources();
							if (resources != null)
							{
								// A new expander is made for each request and stored in the field,
								// so CANCEL and onDestroy can reach the one that is running.
								playlistExpander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());
								if (playlistExpander != null)
								{
									trackFilenames = resources.getStringArray(filesResId);
									trackTitles = resources.getStringArray(titlesResId);
									trackDescriptions = resources.getStringArray(descriptionResId);
									trackTypes = resources.getStringArray(trackTypesResId);
								
									// The expanded playlist copies the current playlist's metadata
									// and takes its tracks from the four arrays.
									expandedPlaylist = playlistExpander
										.setDescription(currentPlaylist.getDescription())
										.setLink(currentPlaylist.getLink())
										.setPublishedDate(currentPlaylist.getPublishedDate())
										.setImage(currentPlaylist.getImage())
										.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes)
										.build();
								}
							}
						}
					}
					
					// Cancellation is checked after build, so a cancel during expansion discards
					// the result even when build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// The status goes to EXPANDED and the broadcast is sent before any
							// save, so listeners see the expansion first and a save status
							// afterwards.
							setStatus(PlaylistStatus.EXPANDED);
							
							if (expandedPlaylist != null)
							{
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								playlistExpandedIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
								sendBroadcast(playlistExpandedIntent);
							}
							
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, saveFilename);
							}
						}
						else if (!cancelled)
						{
							// The !cancelled guard stops a request cancelled before expansion from
							// sending a second error after its cancellation broadcast.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);							
						}
					}
				}
				else
				{
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.elritec.hawssi.Podcast13960.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				String saveFilename = intent.getStringExtra("com.elritec.hawssi.PlaylistManager.extra.FILENAME");
				// With no current playlist or no filename, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFilename);
			}
			else if ("com.elritec.hawssi.Podcast13960.PlaylistManager.action.CANCEL".equals(action))
			{
				
			}
		}
	}
		
	/**
	 * Returns a playlist only when the file loads and is fresh, and records a status for every
	 * outcome except a cancelled load, which leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;
		// Stored in the field before load so CANCEL or onDestroy can mark it cancelled while it
		// reads.
		playlistCache = new PlaylistCache();
		if (playlistCache != null)
		{
			try
			{
				// Taken before loading, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.playlistCache.load(this, filename);
				
				boolean loadError = this.playlistCache.isCancelled() || this.playlistCache.state == TaskState.ERROR;
				
				if (loadError)
				{
					result = null;
					if (this.playlistCache.state == TaskState.ERROR)
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long playlistAge = now - this.playlistCache.timestamp;
					
					// A maxAge of zero or less turns the check off. A negative age, meaning a
					// timestamp in the future, counts as stale. Example: maxAge 86,400,000 and a
					// file written 25 hours ago gives an age of 90,000,000, so the file is STALE
					// and null is returned.
					boolean staleFile = (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds));
					
					if (staleFile)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = new Playlist(this.playlistCache, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}				
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so it must be caught first to get
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean nothingToSave = playlist == null || filename == null || "".equals(filename);
		boolean success = false;
		
		try
		{
			if (nothingToSave == false)
			{
				setStatus(PlaylistStatus.SAVING);
				// Replaces the field so that onDestroy, seeing status SAVING, leaves this cache to
				// finish.
				this.playlistCache = new PlaylistCache(playlist);
				success = doSavePlaylist(this.playlistCache, filename);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// Every failure, including a null playlist or an empty filename, broadcasts an error with
		// status ERROR_SAVING.
		if (success)
		{
			setStatus(PlaylistStatus.SAVED);

			Intent playlistIntent = new Intent();
			playlistIntent.setAction("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);		
			playlistIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(playlistIntent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}
	
	/**
	 * Returns true only when the write completes without exception, and false for a null cache.
	 * The cache state moves RUNNING then DONE, or ERROR before the exception is rethrown.
	 */
	private boolean doSavePlaylist(PlaylistCache playlistCache, String filename) throws IOException {
		boolean success = false;
		
	    if(playlistCache != null)
	    {
			playlistCache.state = TaskState.RUNNING;
		    DataOutputStream out = null;
		    
		    try
		    {
		    	// MODE_PRIVATE replaces any existing file of that name in the app's private
		    	// storage.
		    	out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
		    	playlistCache.write(out);
		    	playlistCache.state = TaskState.DONE;	
		    }
		    catch(IOException e)
		    {
		    	playlistCache.state = TaskState.ERROR;
		    	throw e;
		    }
		    finally
		    {
		    	if (out != null)
		    	{
		    		try
		    		{
		    			// Close runs even if flush throws; an exception from either one propagates
		    			// to the caller.
		    			out.flush();
		    		}
		    		finally
		    		{
		    			out.close();
		    		}
		    	}
		    }

			success = true;
	    }
		return success;
	}
	
	private void setStatus(PlaylistStatus s)
	{
		// Set before every broadcast, so receivers that call getStatus see the new value.
		status = s;
		SharedPreferences pref = getSharedPreferences("com.elritec.hawssi.Podcast13960.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null)
			{
				edit.putString("STATUS", s.name());
				// commit writes synchronously, so other components reading the file right away get
				// this status.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent playlistIntent = new Intent();
		playlistIntent.setAction("com.elritec.hawssi.Podcast13960.PlaylistManager.broadcast.ERROR");
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so each caller sets the status before calling
		// this.
		playlistIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			playlistIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			playlistIntent.putExtra("com.elritec.hawssi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(playlistIntent);
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

}
