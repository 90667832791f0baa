package com.elritec.hawssi;

/** What comes after the last track; stored by name. */
public enum RepeatMode {
	/**
	 * Constants are stored by name. Renaming one leaves earlier stored values without a match.
	 */
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
