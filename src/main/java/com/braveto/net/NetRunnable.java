package com.braveto.net;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A transfer task that can be paused, resumed and stopped from outside. Subclasses wait with
 * {@code while (isPaused) mUnpaused.await();} under mPauseLock and check isStop() between chunks.
 */
public abstract class NetRunnable implements Runnable {
	protected volatile boolean isPaused;
	protected final ReentrantLock mPauseLock = new ReentrantLock();
	protected final Condition mUnpaused = mPauseLock.newCondition();
	private volatile boolean mStop;

	public void pause() {
		mPauseLock.lock();
		try {
			isPaused = true;
		} finally {
			mPauseLock.unlock();
		}
	}

	public void resume() {
		mPauseLock.lock();
		try {
			isPaused = false;
			mUnpaused.signalAll();
		} finally {
			mPauseLock.unlock();
		}
	}

	/** Stopping also wakes a paused task so it can see the flag. */
	public void setStop(boolean stop) {
		mStop = stop;
		if (stop) {
			resume();
		}
	}

	public boolean isStop() {
		return mStop;
	}

	abstract long getRunnableId();
}
