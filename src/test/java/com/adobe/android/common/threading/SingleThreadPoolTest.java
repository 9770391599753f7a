/*
 * Tests SingleThreadPool under Robolectric. Each test submits work with success and error
 * callbacks, then await pumps the main Looper until the callbacks have put their values into got.
 * Meanwhile ran records what the submitted work itself executed, so a test can compare the order
 * the work ran in with the order the callbacks arrived in.
 */
package com.adobe.android.common.threading;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleThreadPoolTest {

	private final SingleThreadPool pool = new SingleThreadPool();
	/**
	 * Copy-on-write lists are used because the submitted work adds to ran on another thread while
	 * the test thread reads it.
	 */
	private final List<Object> ran = new CopyOnWriteArrayList<>();
	private final List<Object> got = new CopyOnWriteArrayList<>();

	// Runs the main Looper until done holds (five seconds at most), then once more
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This last idle delivers callbacks posted after the final check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	private void callback(Object value) {
		assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		got.add(value);
	}

	@Test
	public void callablesRunInOrder() throws Exception {
		for (int i = 0; i < 3; i++) {
			int n = i;
			pool.submit(() -> { ran.add(n); return n; }, this::callback, this::callback);
		}
		await(() -> got.size() == 3);
		assertEquals(List.of(0, 1, 2), ran);
		assertEquals(ran, got);
	}

	@Test
	public void failureReachesOnErrorOnly() throws Exception {
		Exception cause = new Exception();
		pool.submit(() -> { throw cause; }, r -> fail(), this::callback);
		await(() -> got.size() == 1);
		// The error callback is expected to get an ExecutionException that wraps the thrown
		// exception.
		assertSame(cause, ((ExecutionException) got.get(0)).getCause());
	}

	@Test
	public void runnableCompletesWithValue() throws Exception {
		pool.submit(() -> ran.add(1), null, null, null);
		pool.submit(() -> ran.add(2), this::callback, this::callback, "value");
		await(() -> got.size() == 1);
		assertEquals(List.of(1, 2), ran);
		assertEquals(List.of("value"), got);
	}

	@Test
	public void cancelledWorkerNeverRuns() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		pool.submit(() -> release.await(5, TimeUnit.SECONDS), this::callback, this::callback);
		// The first task is still blocked on release, so this one stays queued and cancel(false)
		// succeeds. The first task's await then returns true, which becomes got's first value.
		assertTrue(pool.submit(() -> ran.add(2), this::callback, this::callback).cancel(false));
		release.countDown();
		pool.submit(() -> 3, this::callback, this::callback);
		await(() -> got.size() == 2);
		assertEquals(List.of(true, 3), got);
		assertTrue(ran.isEmpty());
	}

	@Test
	public void shutdownNowInterruptsAndStopsCallbacks() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		pool.submit(() -> {
			started.countDown();
			return new CountDownLatch(1).await(10, TimeUnit.SECONDS);
		}, this::callback, this::callback);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		pool.shutdownNow();
		assertTrue(pool.isShutdown());
		await(pool::isTerminated); // before the ten seconds: interrupted
		// The interrupted task reports nothing, not even through onError.
		assertTrue(got.isEmpty());
		// After shutdown, both submit forms return null instead of a Future.
		assertNull(pool.submit(() -> 1, this::callback, this::callback));
		assertNull(pool.submit(() -> { }, this::callback, this::callback, 1));
	}
}
