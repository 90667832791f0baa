package com.elritec.hawssi;

/**
 * One tick of the list screen: moves its seek bar to the service's position while the service is
 * prepared on this screen's playlist.
 */
class ProgressTimerCallback implements Runnable
{
	final Podcast13960 activity;

	ProgressTimerCallback(Podcast13960 activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		AudioService service = activity.audioService;
		if (service != null && activity.seekBar != null && activity.isServiceOnPlaylist() && service.isPrepared())
		{
			// Max is set first, so the position is not clamped to an older, shorter duration.
			activity.seekBar.setMax(service.getDuration());
			activity.seekBar.setProgress(service.getPosition());
		}
	}
}
