package com.elritec.hawssi;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up the audio focus for AudioService, and tells it when another app takes
 * the focus or gives it back.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service)
	{
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * @param streamType an AudioManager.STREAM_* value
	 * @return whether the focus was granted
	 */
	final boolean requestFocus(int streamType)
	{
		// A missing AudioManager counts as a refusal, so the service stays in NoFocus.
		return audioManager != null
				&& audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	final boolean abandonFocus()
	{
		return audioManager != null
				&& audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public void onAudioFocusChange(int focusChange)
	{
		// Only a full GAIN is passed on. Other kinds of gain are ignored.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			service.onGainedAudioFocus();
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
		{
			// A transient or duckable loss pauses just like a permanent one. On GAIN the service
			// resumes only a pause that losing focus caused.
			service.onLostAudioFocus();
		}
	}
}
