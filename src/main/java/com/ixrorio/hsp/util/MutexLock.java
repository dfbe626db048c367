/*
 * Hands data from one thread to another once. One thread waits in lock(), while another stores
 * results with setData() and calls unlock(); lock() then returns and getData() reads the results.
 */
package com.ixrorio.hsp.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Lets a worker thread wait for an answer given on another thread: lock() blocks until unlock().
 */
public final class MutexLock {

	/**
	 * The count is one, so after the first unlock() every lock() returns at once and the lock
	 * cannot be reused.
	 */
	private final CountDownLatch mLatch = new CountDownLatch(1);
	private final Map<String, Object> mData = new HashMap<String, Object>();

	private MutexLock() {}

	public static MutexLock createLock() {
		return new MutexLock();
	}

	public void lock() {
		try {
			mLatch.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and lock() returns before any unlock() has happened.
			Thread.currentThread().interrupt();
		}
	}

	public void unlock() {
		mLatch.countDown();
	}

	public synchronized void setData(String key, Object value) {
		mData.put(key, value);
	}

	public synchronized Object getData(String key) {
		return mData.get(key);
	}
}
