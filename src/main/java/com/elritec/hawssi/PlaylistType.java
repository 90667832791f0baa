package com.elritec.hawssi;

/** How a playlist came to be; stored by name. */
public enum PlaylistType {
	/**
	 * The only type, and the one Playlist.getDefaultType gives.
	 */
	MANUAL
}
