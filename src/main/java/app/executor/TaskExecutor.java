/*
 * Runs queued Runnables on a set of minimum-priority worker threads, highest priority first and,
 * within one priority, in the order they were enqueued. The queue, running count, pause flag and
 * worker set are all guarded by the executor's own monitor, which the workers also wait on.
 * Workers count themselves as running while they can take work. The listener hears onBusy when
 * that count rises from zero and onIdle when it falls to zero. Queued tasks that implement
 * CancelableTask can be cancelled and removed before they run, either all at once or by the tag
 * they were enqueued with.
 */
package app.executor;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Set;

public class TaskExecutor {
	/**
	 * Pool listener notified when the pool turns busy or becomes idle.
	 */
	public interface PoolListener {
		public void onIdle();
		public void onBusy();
	}
	
	private static class PendingTask {
		public final Runnable task;
		public final int priority;
		public final long sequence;
		public final Object tag;
		
		public PendingTask(Runnable task, int priority, long sequence, Object tag) {
			this.task     = task;
			this.priority = priority;
			this.sequence = sequence;
			this.tag      = tag;
		}
	}
	
	private static class Worker extends Thread {
		TaskExecutor pool;
		
		public Worker(TaskExecutor pool) {
			this.pool   = pool;
		}
		
		@Override
		public void run() {
			// Each worker starts counted as running, and the first one to start fires onBusy;
			// listener calls happen while the pool's monitor is held.
			synchronized (pool) {
				pool.runningCount += 1;
				
				if (pool.runningCount == 1) {
					PoolListener listener = pool.listener;
					
					if (listener != null) {
						listener.onBusy();
					}
				}
			}
			
			try {
				while (true) {
					synchronized (pool) {
						// Before waiting, the worker stops counting as running, so the last worker
						// to sleep reports idle. The loop rechecks the condition after every
						// wake-up, since another worker may have taken the task.
						while (pool.queue.size() == 0 || pool.paused) {
							pool.runningCount -= 1;
							
							if (pool.runningCount == 0) {
								PoolListener listener = pool.listener;
								
								if (listener != null) {
									listener.onIdle();
								}
							}
							
							try {
								// Interruption while waiting ends the worker; the count lowered
								// before waiting is raised back, as the finally block lowers it.
								pool.wait();
							} catch (InterruptedException ex) {
								pool.runningCount += 1;
								return;
							}
							
							pool.runningCount += 1;
							
							if (pool.runningCount == 1) {
								PoolListener listener = pool.listener;
								
								if (listener != null) {
									listener.onBusy();
								}
							}
						}
					}
			
					Runnable task;
					
					// Tasks run outside the monitor, so enqueue and cancel stay usable while a
					// task runs. pollTask returns null once the queue is empty or the pool is
					// paused, which sends the worker back to waiting.
					while ((task = pool.pollTask()) != null) {
						task.run();
						
						// After setPoolSize lowers the size, each worker that finishes a task
						// leaves while the set is still larger than the size.
						if (pool.retireWorker(this)) {
							return;
						}
						
						Thread.yield();
						
						if (interrupted()) {
							return;
						}
					}
				}
			} finally {
				// Runs on every exit, whether by retirement, interruption or an exception thrown
				// by a task, so the running count stays balanced.
				synchronized (pool) {
					pool.runningCount -= 1;
					
					if (pool.runningCount == 0) {
						PoolListener listener = pool.listener;
						
						if (listener != null) {
							listener.onIdle();
						}
					}
				}
			}
		}
	}
	
	private PoolListener listener;
	
	private Set<Worker> workers = new HashSet<>();
	/**
	 * Number of workers not parked in wait; changed only under the monitor.
	 */
	private int runningCount;
	private int poolSize;
	
	private PriorityQueue<PendingTask> queue = new PriorityQueue<>(1, new Comparator<PendingTask>() {
		@Override
		public int compare(PendingTask lhs, PendingTask rhs) {
			if (lhs.priority == rhs.priority) {
				// Equal priorities fall back to enqueue order: sequences 3 and 7 give a negative
				// result, so 3 runs first.
				return (int) (lhs.sequence - rhs.sequence);
			}
			
			// Reversed subtraction puts the larger priority at the head: priorities 5 and 2 give 2
			// - 5 = -3, so 5 comes first.
			return rhs.priority - lhs.priority;
		}
	});
	
	private long sequence;
	private boolean paused;

	/** Workers finish the task they run and take no other until resume. */
	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}

	public TaskExecutor(int poolSize) {
		this.poolSize = poolSize;

		for (int i = 0; i < poolSize; ++i) {
			Worker worker = new Worker(this);

			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
			workers.add(worker);
		}
	}

	private synchronized Runnable pollTask() {
		if (!paused && queue.size() > 0) {
			PendingTask pendingTask = queue.poll();

			return pendingTask.task;
		} else {
			return null;
		}
	}

	/**
	 * Removes the worker while the pool holds more workers than its size.
	 */
	private synchronized boolean retireWorker(Worker worker) {
		if (poolSize < workers.size()) {
			workers.remove(worker);

			return true;
		}

		return false;
	}

	/**
	 * Only tasks still in the queue are affected, and a task already taken by a worker keeps
	 * running. Each removed task gets cancel() before removal.
	 */
	public synchronized void cancelAllCancelable() {
		Iterator<PendingTask> it = queue.iterator();

		while (it.hasNext()) {
			PendingTask pendingTask = it.next();

			if (pendingTask.task instanceof CancelableTask) {
				CancelableTask cancelable = (CancelableTask) pendingTask.task;
				if (cancelable.isCancelable()) {
					cancelable.cancel();
					it.remove();
				}
			}
		}
	}

	/**
	 * Like cancelAllCancelable, but limited to tasks whose enqueue tag is in tags; tasks queued
	 * through execute carry a null tag.
	 */
	public synchronized void cancelCancelableByTag(Collection<? extends Object> tags) {
		Iterator<PendingTask> it = queue.iterator();

		while (it.hasNext()) {
			PendingTask pendingTask = it.next();

			if (!tags.contains(pendingTask.tag)) {
				continue;
			}

			if (pendingTask.task instanceof CancelableTask) {
				CancelableTask cancelable = (CancelableTask) pendingTask.task;
				if (cancelable.isCancelable()) {
					cancelable.cancel();
					it.remove();
				}
			}
		}
	}

	public void execute(Runnable task, int priority) {
		enqueue(task, priority, null);
	}

	public synchronized void enqueue(Runnable task, int priority, Object tag) {
		queue.add(new PendingTask(task, priority, sequence++, tag));
		// notify wakes one waiting worker, which is enough for the one new task.
		notify();
	}

	public synchronized void setPoolSize(int poolSize) {
		// Starting from the current worker count means a size equal or smaller starts no threads;
		// extra workers leave in Worker.run after their next task.
		for (int i = workers.size(); i < poolSize; ++i) {
			Worker worker = new Worker(this);

			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
			workers.add(worker);
		}

		this.poolSize = poolSize;
	}

	public synchronized void setListener(PoolListener listener) {
		// Swapping listeners while work is running closes the busy state on the old listener and
		// opens it on the new one, so each sees matched onBusy and onIdle calls.
		if ((runningCount != 0) && (this.listener != null)) {
			this.listener.onIdle();
		}

		this.listener = listener;

		if ((runningCount != 0) && (listener != null)) {
			listener.onBusy();
		}
	}
}
