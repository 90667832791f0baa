package com.elritec.hawssi;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * AudioService's player: one MediaPlayer for one data source. It knows whether it is prepared,
 * so callers can ask what it supports, and it holds a seek made before preparing until it is
 * ready.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener
{
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final MediaPlayer.OnPreparedListener preparedListener;
	private boolean prepared;
	/**
	 * Milliseconds to seek to once prepared; 0 means no seek.
	 */
	private int pendingSeek;

	AudioPlayer(MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener)
	{
		this.preparedListener = preparedListener;
		// Set before any data source, since the stream type has to be known before preparing.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);
	}

	/**
	 * A file path or a stream URL.
	 */
	final void setDataSource(String source) throws IOException
	{
		mediaPlayer.setDataSource(source);
	}

	final void prepareAsync()
	{
		mediaPlayer.prepareAsync();
	}

	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// prepared is already true here, so supports() checks the duration, and a live stream
		// drops the held seek.
		if (pendingSeek > 0 && supports(PlayerAction.SEEK_TO))
		{
			mediaPlayer.seekTo(pendingSeek);
		}
		pendingSeek = 0;
		// The owner is told only after the held seek has been issued.
		preparedListener.onPrepared(mp);
	}

	final boolean isPrepared()
	{
		return prepared;
	}

	/**
	 * Pausing needs a prepared player. Seeking is held until prepared, and then needs a known
	 * duration: a live stream has none.
	 */
	final boolean supports(PlayerAction action)
	{
		boolean supported = false;
		if (action == PlayerAction.PAUSE)
		{
			supported = prepared;
		}
		else if (action == PlayerAction.SEEK_TO)
		{
			// A live stream reports no positive duration, which turns seeking off.
			supported = !prepared || mediaPlayer.getDuration() > 0;
		}
		return supported;
	}

	final void seekTo(int ms)
	{
		if (!prepared)
		{
			// The last seek made before preparing wins, and a seek to 0 cancels an earlier one.
			pendingSeek = ms;
		}
		else if (supports(PlayerAction.SEEK_TO))
		{
			mediaPlayer.seekTo(ms);
		}
	}

	final void start()
	{
		// A start before preparing is ignored. AudioService starts the player from its own
		// onPrepared.
		if (prepared)
		{
			mediaPlayer.start();
		}
	}

	final void pause()
	{
		if (supports(PlayerAction.PAUSE) && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
		}
	}

	/**
	 * Milliseconds; before preparing, the position it will start from.
	 */
	final int getPosition()
	{
		return prepared ? mediaPlayer.getCurrentPosition() : pendingSeek;
	}

	/**
	 * Milliseconds, 0 when unknown.
	 */
	final int getDuration()
	{
		return prepared ? Math.max(0, mediaPlayer.getDuration()) : 0;
	}

	final void release()
	{
		// Cleared first, so start, pause, getPosition and getDuration never reach the released
		// MediaPlayer.
		prepared = false;
		mediaPlayer.release();
	}
}
