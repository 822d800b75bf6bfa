/*
 * A Future that can also run a command on a given Executor.
 */
package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ExecutableFuture<V> extends Future<V> {
	public void execute(Runnable command, Executor executor);
}
