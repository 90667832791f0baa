package com.elritec.hawssi;

/** The order in which a playlist's tracks follow each other; stored by name. */
public enum PlaylistOrder {
	/**
	 * Stored by name, so renaming a constant makes saved playlists unreadable.
	 */
	SEQUENTIAL,
	SHUFFLE
}
