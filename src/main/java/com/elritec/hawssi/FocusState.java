package com.elritec.hawssi;

/**
 * Whether AudioService holds the audio focus.
 */
public enum FocusState
{
	/**
	 * Only two states are kept, so a short and a lasting loss of focus look the same.
	 */
	NoFocus,
	Focused
}
