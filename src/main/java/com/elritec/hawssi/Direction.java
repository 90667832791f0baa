package com.elritec.hawssi;

/** Why a playlist moves to another track. */
public enum Direction {
	/**
	 * Currently the only value, so every move carries the same reason.
	 */
	MANUAL
}
