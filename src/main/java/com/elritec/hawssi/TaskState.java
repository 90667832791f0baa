package com.elritec.hawssi;

/** The state of a playlist load, save or expansion. */
public enum TaskState {
	PENDING,
	RUNNING,
	CANCELLED,
	ERROR,
	DONE
}
