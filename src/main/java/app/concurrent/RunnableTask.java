/*
 * Wraps a plain Runnable as a BaseTask. run delegates to it, and toString reports the wrapped
 * class name, the task's identity hash in hex, the time and the owner.
 */
package app.concurrent;

public final class RunnableTask extends BaseTask {

	public final Runnable task;
	
	public RunnableTask(Runnable task, long time, Object owner) { super(time, owner); this.task = task; }
	
	@Override
	public final void run() {
		try { task.run(); } finally {
			// Runs in finally even when the task throws, and throws NullPointerException when
			// owner is null.
			owner.getClass();
		}
	}
	
	@Override
	public final String toString() { return "Task[" + task.getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(task)) + ", " + time + ", " + owner + "]"; }

}
