/*
 * Wraps a plain Runnable as a BaseTask. run delegates to it, and toString reports the wrapped
 * class name, v_2.b of the task, the time and the owner.
 */
package app.concurrent;

import L.J_2;

import h2.v_2;

public final class RunnableTask extends BaseTask {

	public final Runnable task;
	
	public RunnableTask(Runnable task, long time, J_2 owner) { super(time, owner); this.task = task; }
	
	@Override
	public final void run() {
		try { task.run(); } finally {
			// Runs in finally even when the task throws, and throws NullPointerException when
			// owner is null.
			owner.getClass();
		}
	}
	
	@Override
	public final String toString() { return "Task[" + task.getClass().getSimpleName() + '@' + v_2.b(task) + ", " + time + ", " + owner + "]"; }

}
