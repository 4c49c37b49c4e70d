/*
 * Abstract Runnable base that carries a time value and an owner for each task.
 */
package app.concurrent;

import L.J_2;

public abstract class BaseTask implements Runnable {

	public long time;
	public J_2 owner;

	public BaseTask(long time, J_2 owner) {
		this.time = time; this.owner = owner;
	}

}
