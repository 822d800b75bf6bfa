/*
 * A Runnable that reports whether it may be cancelled and can be cancelled.
 */
package app.executor;

public interface CancelableTask extends Runnable {
	public boolean isCancelable();
	public void cancel();
}
