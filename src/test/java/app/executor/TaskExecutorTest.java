/*
 * Tests TaskExecutor with a single worker. Each test first blocks the worker on a latch so later
 * tasks pile up in the queue, then cancels tasks and releases the latch. The first test checks
 * that queued tasks run highest priority first, in enqueue order on ties, and that cancelling by
 * tag calls cancel on the tagged task and keeps it from running. The second test checks that
 * cancelAllCancelable stops both queued Jobs, tagged or untagged.
 */
package app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorTest {
	/**
	 * Logs its name when run. cancel only sets a flag, so a cancelled Job appears in the log only
	 * if the executor still ran it.
	 */
	static class Job implements CancelableTask {
		final String name;
		final List<String> log;
		volatile boolean cancelled;

		Job(String name, List<String> log) {
			this.name = name;
			this.log = log;
		}

		public void run() {
			log.add(name);
		}

		public boolean isCancelable() {
			return true;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	@Test
	public void runsByPriorityAndCancelsByTag() throws Exception {
		TaskExecutor executor = new TaskExecutor(1);
		List<String> log = new CopyOnWriteArrayList<>();
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		// Hold the single worker so the queue fills before anything else runs.
		executor.execute(() -> {
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, 100);
		// Waits until the worker is inside the blocker, so no Job can start before all of them are
		// queued.
		assertTrue(started.await(5, TimeUnit.SECONDS));

		Job low = new Job("low", log);
		Job highA = new Job("highA", log);
		Job highB = new Job("highB", log);
		Job tagged = new Job("tagged", log);
		executor.enqueue(low, 1, null);
		executor.enqueue(highA, 5, null);
		executor.enqueue(tagged, 9, "layer");
		executor.enqueue(highB, 5, null);
		// Priority 0 is below every queued Job, so this task runs last, and its latch shows that
		// everything before it has finished.
		executor.execute(done::countDown, 0);

		executor.cancelCancelableByTag(Collections.singleton("layer"));
		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));

		assertTrue(tagged.cancelled);
		// tagged, at priority 9, would have run first had it not been dropped; highA and highB tie
		// at 5 and keep their enqueue order.
		assertEquals(List.of("highA", "highB", "low"), log);
	}

	@Test
	public void cancelAllDropsEveryCancelableTask() throws Exception {
		TaskExecutor executor = new TaskExecutor(1);
		List<String> log = new CopyOnWriteArrayList<>();
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		executor.execute(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, 100);
		Job a = new Job("a", log);
		executor.enqueue(a, 1, "x");
		executor.enqueue(new Job("b", log), 1, null);
		// Unlike the Jobs, this plain Runnable survives cancelAllCancelable, so its latch still
		// opens.
		executor.execute(done::countDown, 0);
		executor.cancelAllCancelable();
		release.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(a.cancelled);
		assertTrue(log.isEmpty());
	}
}
