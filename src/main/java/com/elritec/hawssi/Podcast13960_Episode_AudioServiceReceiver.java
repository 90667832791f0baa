/*
 * Turns AudioService broadcasts into updates on the episode screen. A state change updates the
 * buttons, seek bar and status only when it comes from player type 2 for the playlist's current
 * item and that item is the one shown; any other state change resets the screen to a non-playing
 * look. Position changes for the shown URL move the bar and save the position in the cache. A
 * track change loads the new index.
 */
package com.elritec.hawssi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast13960_Episode_AudioServiceReceiver extends BroadcastReceiver
	{
		final Podcast13960_Episode episode;

		public Podcast13960_Episode_AudioServiceReceiver(Podcast13960_Episode episode)
		{
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.elritec.hawssi.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.elritec.hawssi.extra.STATE");
				int playerType = intent.getIntExtra("com.elritec.hawssi.extra.PLAYER_TYPE", 0);
				AudioItem track = intent.getParcelableExtra("com.elritec.hawssi.extra.CURRENT_ITEM");
				
				// Both the index and the item must match, so a broadcast about another entry of
				// the same playlist goes to the reset branch.
				if (playerType == 2
						&& episode.playlist != null && track != null && (episode.playlist.getCurrentTrackIndex() == episode.currentTrackIndex && AudioItem.isSame(track, episode.playlist.getCurrentItem())))
				{
	        		// STATE must hold a PlayerState constant name. The states map to the screen as
	        		// in the episode's onServiceConnected.
	        		PlayerState musicPlayerState = PlayerState.valueOf(state);
					episode.updatePlayPauseButtons(musicPlayerState == PlayerState.Playing);

					if (musicPlayerState == PlayerState.Playing)
					{
						episode.syncSeekBar();
						episode.stopPositionUpdates();

	        			CacheStatus status = episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.PLAYING);
	        			episode.updateStatusText(status);		
					}
					else if (musicPlayerState == PlayerState.Paused)
					{
						episode.startPositionUpdates();
						
	        			CacheStatus status = CacheStatus.PAUSED;
	        			episode.updateStatusText(status);
					}
					else if (musicPlayerState == PlayerState.Stopped)
					{
						episode.resetProgress();
	        			episode.stopPositionUpdates();	    				

						CacheStatus status = episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.STOPPED);
	        			episode.updateStatusText(status);
					}
					else if (musicPlayerState == PlayerState.Preparing)
					{
						episode.stopPositionUpdates();

						if (episode.playlist != null)
						{
							AudioItem currentTrack = episode.playlist.getItem(episode.currentTrackIndex);
							if (currentTrack != null)
							{
								if (currentTrack.isRemote())
								{
									if (episode.cacheService == null || !episode.cacheService.isDownloaded(currentTrack.getUri()))
									{
										episode.setStatusMessage(episode.getString(R.string.buffering));
									}
								}
							}
						}
					}

					// The go-to-current item is rechecked only when the new state is Playing.
					if (PlayerState.valueOf(state) == PlayerState.Playing)
					{
						episode.updateGotoItem();
					}
				}
				else
				{
					// Another track has taken control
					episode.resetProgress();
					episode.updatePlayPauseButtons(false);
					episode.stopPositionUpdates();
				}
			}
			else if ("com.elritec.hawssi.broadcast.POSITION_CHANGED".equals(action))
			{
				String url = intent.getStringExtra("com.elritec.hawssi.extra.FILE");
				if (episode.isCurrentUrl(url))
				{
					// Positions are in milliseconds, the seek bar's unit. Each one is also stored
					// so the track resumes there.
					int position = intent.getIntExtra("com.elritec.hawssi.extra.SEEK_POSITION", 0);
						
					if (episode.getSeekBar() != null)
					{
						episode.seekBar.setProgress(position);
						episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (episode.cacheService != null)
					{
						episode.cacheService.setProgress(url, position);        			
					}
				}
			}
			else if ("com.elritec.hawssi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.elritec.hawssi.broadcast.TRACK_CHANGED".equals(action))
			{
				int newIndex = intent.getIntExtra("com.elritec.hawssi.extra.TRACK_INDEX", -1);
				// A new index is loaded only if it differs from the shown one. loadTrack ignores
				// an index with no playlist item, such as the -1 default.
				if (newIndex != episode.currentTrackIndex)
				{
					episode.loadTrack(newIndex);
				}
			}
			else if ("com.elritec.hawssi.broadcast.ERROR".equals(action))
			{
				if (episode.audioService != null)
				{
					episode.updateStatusText(CacheStatus.ERROR);
				}				
			}
		} 
	}
