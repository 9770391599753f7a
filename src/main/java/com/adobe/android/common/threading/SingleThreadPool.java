/*
 * Runs submitted tasks one at a time on a single background thread and reports each result or
 * failure on the Android main thread. Each submit wraps the task in a FutureWorker whose done hook
 * reads the result and posts either the completion or the error callback through a main-looper
 * Handler. Cancelled tasks post nothing, and once the executor is shut down, submit returns null
 * and no further callbacks are posted.
 */
package com.adobe.android.common.threading;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import proguard.annotation.Keep;

@Keep
public class SingleThreadPool {

    private static final String TAG = "SingleThreadPool";

	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread finished the
	 * task.
	 */
	private static final Handler CALLBACK_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * One worker thread, so tasks run strictly in submission order, never concurrently.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	// Source of the sequential ids given to each FutureWorker
	private static long idCount = 0;

	public void shutdownNow() {
        Log.e(TAG, "shutDownNow");
		executor.shutdownNow();
	}

	public boolean isShutdown() {
		return executor.isShutdown();
	}

	public boolean isTerminated() {
		return executor.isTerminated();
	}

	@Nullable
	public <O> FutureWorker<O> submit(final Callable<O> worker, final CompleteCallback<O> completeCallback,
			final ErrorCallback errorCallback) {
		FutureWorker<O> futureWorker = new FutureWorker<O>(worker) {

			@Override
			protected void done() {
				Log.v(TAG, "[" + getId() + "] done. isCancelled:" + isCancelled() + ", isDone: " + isDone());
				super.done();

				// Skipping cancelled tasks matters because get() on a cancelled FutureTask throws
				// CancellationException, which is not caught here.
				if (!isCancelled()) {
					try {
						// The task has finished by the time done runs, so get() does not block; an
						// exception from the callable arrives wrapped in ExecutionException.
						fireOnCompletion(get(), completeCallback);
					} catch (InterruptedException e) {
						fireOnError(e, errorCallback);
					} catch (ExecutionException e) {
						fireOnError(e, errorCallback);
					}
				}
			}
		};
		// After shutdown the worker is built but never run, and the caller gets null.
		if (!executor.isShutdown()) {
			executor.submit(futureWorker);
			return futureWorker;
		} else {
			return null;
		}
	}

	@Nullable
    public <O> FutureWorker<O> submit(final Runnable worker, final CompleteCallback<O> completeCallback,
			final ErrorCallback errorCallback, @Nullable final O value) {
		// The Runnable form has no return value, so get() yields the given value on success.
		FutureWorker<O> futureWorker = new FutureWorker<O>(worker, value) {

			@Override
			protected void done() {
				Log.v(TAG, "[" + getId() + "] done. isCancelled:" + isCancelled() + ", isDone: " + isDone());
				super.done();
				if (!isCancelled()) {
					try {
						fireOnCompletion(get(), completeCallback);
					} catch (InterruptedException e) {
						fireOnError(e, errorCallback);
					} catch (ExecutionException e) {
						fireOnError(e, errorCallback);
					}
				}
			}
		};
		if (!executor.isShutdown()) {
			executor.submit(futureWorker);
			return futureWorker;
		} else {
			return null;
		}
	}

	private <O> void fireOnCompletion(final O result, @Nullable final CompleteCallback<O> completeCallback) {
		// Shutdown is checked when the result arrives, not at submit time.
		if (completeCallback != null && !executor.isShutdown()) {
			CALLBACK_HANDLER.post(() -> completeCallback.onComplete(result));
		}
	}

	private void fireOnError(final Exception e, @Nullable final ErrorCallback errorCallback) {
		if (errorCallback != null && !executor.isShutdown()) {
			CALLBACK_HANDLER.post(() -> errorCallback.onError(e));
		}
	}

	public abstract static class FutureWorker<O> extends FutureTask<O> implements Runnable {

		public static final String TAG = "FutureWorker";

		/**
		 * Drawn from one static counter shared by every pool, so the first worker gets 0, the next
		 * 1, and so on.
		 */
		private final long id = idCount++;

		public FutureWorker(Callable<O> callable) {
			super(callable);
		}

		public FutureWorker(Runnable runnable, O result) {
			super(runnable, result);
		}

		public final long getId() {
			return id;
		}
	}

	public interface CompleteCallback<O> {
		void onComplete(O result);
	}

	public interface ErrorCallback {
		void onError(Exception e);
	}
}
