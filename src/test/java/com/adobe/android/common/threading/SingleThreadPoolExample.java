/*
 * Submits four words to a SingleThreadPool, printing each uppercased result or error, and waits
 * until every word has produced one printed line.
 */
package com.adobe.android.common.threading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A caller of SingleThreadPool: mvn -q test -Dtest=SingleThreadPoolExample
@RunWith(RobolectricTestRunner.class)
public class SingleThreadPoolExample {

	private int arrived = 0;

	private void print(String line) {
		System.out.println(line);
		arrived++;
	}

	@Test
	public void run() throws Exception {
		SingleThreadPool pool = new SingleThreadPool();
		for (String word : new String[] { "one", "two", null, "four" }) {
			// The null word makes toUpperCase throw, so that entry is expected to arrive through
			// the error callback instead.
			pool.submit(() -> word.toUpperCase(), result -> print("result: " + result), e -> print("error: " + e));
		}
		// The count includes errors as well as results, so all four submissions must report back.
		SingleThreadPoolTest.await(() -> arrived == 4);
		pool.shutdownNow();
	}
}
