package com.elritec.hawssi;

/**
 * The list screen's periodic tick, run by ProgressUpdater.
 */
class ProgressTimer extends ProgressUpdater
{
	ProgressTimer(ProgressTimerCallback callback)
	{
		super(callback);
	}
}
