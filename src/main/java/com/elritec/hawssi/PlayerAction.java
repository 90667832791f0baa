package com.elritec.hawssi;

/**
 * Player actions whose support depends on what the player holds (see AudioPlayer.supports).
 */
public enum PlayerAction
{
	/**
	 * The enum only names the actions; AudioPlayer.supports decides which apply.
	 */
	PAUSE,
	SEEK_TO
}
