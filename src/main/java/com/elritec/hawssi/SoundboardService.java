/*
 * Runs as an AudioService for soundboard sounds, mapping its own action strings onto the base
 * class's request handlers. Unknown actions are ignored. It returns START_NOT_STICKY, so the
 * system does not recreate it after killing it. Playback callbacks and progress reports do
 * nothing, and its action strings are exposed through getters.
 */
package com.elritec.hawssi;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalBinder.
		return new LocalBinder();
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.elritec.hawssi.soundboard.action.PLAY".equals(action))
			{
				processPlayRequest(intent);
			}
			else if ("com.elritec.hawssi.soundboard.action.PAUSE".equals(action))
			{
				processPauseRequest(true);
			}
			else if ("com.elritec.hawssi.soundboard.action.SKIP".equals(action))
			{
				processSkipRequest();
			}
			else if ("com.elritec.hawssi.soundboard.action.STOP".equals(action))
			{
				processStopRequest();
			}
			else if ("com.elritec.hawssi.soundboard.action.REWIND".equals(action))
			{
				processRewindRequest();
			}
			else if ("com.elritec.hawssi.soundboard.action.URL".equals(action))
			{
				processUrlRequest(intent);
			}
			else if ("com.elritec.hawssi.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				processPauseIfPlayingRequest();
			}
			else if ("com.elritec.hawssi.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				processPlayIfPausedRequest(intent);
			}
		}
		
		// Returned for every intent, including null and unknown actions.
		return START_NOT_STICKY;
	}

	@Override
	protected final void onPlaybackCompleted()
	{
		
	}

	@Override
	protected final void reportPlaybackStarted(String url)
	{
		
	}

	@Override
	protected final void onPlaybackPaused()
	{}

	@Override
	protected final void onPlaybackStopped()
	{
	}

	@Override
	protected final void onPlaybackResumed()
	{
	}

	@Override
	protected final void reportProgress(String url, long progress)
	{
	}

	@Override
	final int getWifiDelay()
	{
		return 2;
	}

	@Override
	final int getMobileDelay()
	{
		return 1;
	}
	

	@Override
	public final String getActionPlay()
	{
		return "com.elritec.hawssi.soundboard.action.PLAY";
	}

	@Override
	public final String getActionPause()
	{
		return "com.elritec.hawssi.soundboard.action.PAUSE";
	}

	@Override
	public final String getActionStop()
	{
		return "com.elritec.hawssi.soundboard.action.STOP";
	}

	@Override
	public final String getActionSkip()
	{
		return "com.elritec.hawssi.soundboard.action.SKIP";
	}

	@Override
	public final String getActionRewind()
	{
		return "com.elritec.hawssi.soundboard.action.REWIND";
	}
	

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The state is Playing before the notification is updated and the player starts, so the
		// notification and state agree.
		setState(PlayerState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}
	
	// Restarts the current sound from the beginning when play is requested while it is already playing.
	@Override
	final void processPlayRequest(Intent intent)
	{
		if (this.state == PlayerState.Playing && this.player != null && this.player.supports(PlayerAction.SEEK_TO))
		{
			this.player.seekTo(0);
		}
		super.processPlayRequest(intent);
	}

	@Override
	final void tryToGetAudioFocus()
	{
		// Focus is requested only when not already focused and a helper exists. focusState becomes
		// Focused only when the request succeeds and is otherwise left unchanged.
		if (this.focusState == FocusState.Focused || this.audioFocusHelper == null || this.audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC) == false)
		{
		}
		else
		{
			this.focusState = FocusState.Focused;
		}
	}
}
