/*
 * Turns AudioCacheService broadcasts into updates on the episode screen that created this
 * receiver. Except for LOADED, which checks the cache file name, each branch acts only when the
 * broadcast's URL equals the shown track's URL, so events about other episodes are ignored. The
 * receiver refreshes the status label and the menu items, hides the download bar when a file
 * arrives, and starts playback of a finished download when the broadcast asks for autoplay. It
 * reads and writes the episode's fields directly; the episode registers it in onStart and
 * unregisters it in onStop.
 */
package com.elritec.hawssi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast13960_Episode_AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		final Podcast13960_Episode episode;

		public Podcast13960_Episode_AudioCacheServiceReceiver(Podcast13960_Episode episode)
		{
			this.episode = episode;
		}

		/**
		 * Clears the status line. It is posted 4500 ms after a delete message, so the message goes
		 * away by itself.
		 */
		class ClearStatusTask implements Runnable
		{
			public void run()
			{
				episode.setStatusMessage("");
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.elritec.hawssi.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.elritec.hawssi.extra.FILENAME");
				if (filename != null)
				{
					// Only the episode's own cache file counts, the name its cache connection asks
					// to load.
					if (filename.equals("Podcast13960_cache.dat"))
					{
						episode.updateMenuItems();
					}
				}
			}
			else if ("com.elritec.hawssi.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl()))
				{
					episode.updateMenuItems();
				}				
			}
			else if ("com.elritec.hawssi.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.elritec.hawssi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(episode.getCurrentUrl()))
				{
					if (episode.downloadProgress == null)
					{
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null)
					{
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					episode.updateMenuItems();
					
					// AUTOPLAY mirrors the last argument of download: true for download-and-play.
					boolean autoPlay = intent.getBooleanExtra("com.elritec.hawssi.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						Intent playIntent = new Intent("com.elritec.hawssi.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
						episode.updateStatusText(CacheStatus.PLAYING);

						if (fromUri != null)
						{
							if (episode.cacheService != null && episode.playlist != null)
							{
								// -1 marks that no audio service is bound; in that case only the
								// status is written.
								int position = -1;
								if (episode.audioService != null)
								{
									position = episode.audioService.getPosition();
								}
								if (position != -1)
								{
									episode.cacheService.setProgressWithStatus(fromUri, position, CacheStatus.PLAYING);
								}
								else
								{
									episode.cacheService.setStatus(fromUri, CacheStatus.PLAYING);
								}
							}
						}

						// The PLAY intent carries the shown index and the same player type as the
						// episode's other PLAY intents. startAudioService binds if no bind has
						// completed.
						playIntent.putExtra("com.elritec.hawssi.extra.TRACK_INDEX", episode.currentTrackIndex);
						playIntent.putExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 2);
						episode.startAudioService(playIntent);
					}
					else
					{
						episode.updateStatusText(CacheStatus.DOWNLOADED);

						if (fromUri != null)
						{
							if (episode.cacheService != null && episode.playlist != null)
							{
								int position = -1;
								if (episode.audioService != null)
								{
									position = episode.audioService.getPosition();
								}
								if (position != -1)
								{
									episode.cacheService.setProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
								}
								else
								{
									episode.cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}				
			}
			else if ("com.elritec.hawssi.AudioCache.broadcast.DELETED".equals(action))
			{
				String url = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl()))
				{
					episode.setStatusMessage(context.getString(R.string.status_deleted));
					if (episode.handler != null)
					{
						episode.handler.postDelayed(new ClearStatusTask(), 4500);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}				
			}
			else if ("com.elritec.hawssi.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl()))
				{
					episode.updateStatusText(CacheStatus.CANCELLED);
					episode.updateMenuItems();
				}				
			}
			else if ("com.elritec.hawssi.AudioCache.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.elritec.hawssi.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("com.elritec.hawssi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));						
					}
					else
					{
						episode.updateStatusText(CacheStatus.ERROR);
					}
					episode.updateMenuItems();
				}				
			}
			else if ("com.elritec.hawssi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE gives its URL in FILE rather than FROM_URI. Its STATUS extra must
				// be a CacheStatus constant name, because valueOf throws for any other string.
				String url = intent.getStringExtra("com.elritec.hawssi.extra.FILE");
				if (url != null && url.length() > 0 && url.equals(episode.getCurrentUrl()))
				{
					String statusName = intent.getStringExtra("com.elritec.hawssi.extra.STATUS");
					if (statusName != null)
					{
						CacheStatus status = CacheStatus.valueOf(statusName);
						episode.updateStatusText(status);
						episode.updateMenuItems();
					}
				}				
			}
		}
	}
