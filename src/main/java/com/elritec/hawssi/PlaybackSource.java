package com.elritec.hawssi;

/**
 * Where the episode screen's play button takes a track from. The names are the entryValues of
 * the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackSource
{
	/** Play from the network while it arrives. */
	STREAM,
	/** Download to the cache first, then play the file. */
	DOWNLOAD
}
