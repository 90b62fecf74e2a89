/*
 * A thread pool that can be paused: while paused, each worker blocks in beforeExecute before
 * running its next task, and resume wakes all of them. Tasks already running keep going, so
 * pausing holds back only tasks that have not started yet.
 */
package com.braveto.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/** A ThreadPoolExecutor whose workers wait before starting a task while the pool is paused. */
public class PauseableThreadPoolExecutor extends ThreadPoolExecutor {
	/**
	 * Guarded by pauseLock; every read and write of the flag takes the lock.
	 */
	private boolean isPaused;
	private final ReentrantLock pauseLock = new ReentrantLock();
	private final Condition unpaused = pauseLock.newCondition();

	public PauseableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		pauseLock.lock();
		try {
			// The flag is checked again after each wake-up, so a spurious wake-up or a fresh pause
			// keeps the worker waiting.
			while (isPaused) {
				unpaused.await();
			}
		} catch (InterruptedException ie) {
			// Sets the worker's interrupt flag again and leaves the wait, so the task starts even
			// if the pool is still paused.
			t.interrupt();
		} finally {
			pauseLock.unlock();
		}
	}

	public void pause() {
		pauseLock.lock();
		try {
			isPaused = true;
		} finally {
			pauseLock.unlock();
		}
	}

	public void resume() {
		pauseLock.lock();
		try {
			isPaused = false;
			unpaused.signalAll();
		} finally {
			pauseLock.unlock();
		}
	}

	/** True while paused. */
	public boolean getStatus() {
		pauseLock.lock();
		try {
			return isPaused;
		} finally {
			pauseLock.unlock();
		}
	}
}
