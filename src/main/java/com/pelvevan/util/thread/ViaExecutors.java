package com.pelvevan.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pools shared by the whole program.
 */
public class ViaExecutors {

	private static final ExecutorService CACHED_THREAD_POOL = Executors.newCachedThreadPool();

	public static ExecutorService getCachedThreadPool() {
		return CACHED_THREAD_POOL;
	}
}
