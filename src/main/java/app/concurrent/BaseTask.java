/*
 * Abstract Runnable base that carries a time value and an owner for each task.
 */
package app.concurrent;

public abstract class BaseTask implements Runnable {

	public long time;
	public Object owner;

	public BaseTask(long time, Object owner) {
		this.time = time; this.owner = owner;
	}

}
