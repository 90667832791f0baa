package com.elritec.hawssi;

/**
 * State of AudioService's player. Broadcast and parsed by name, so the spelling matters.
 */
public enum PlayerState
{
	/**
	 * Renaming a constant breaks the parsing of broadcast state names.
	 */
	Stopped,
	Preparing,
	Playing,
	Paused
}
