/*
 * Singleton dispatcher that ignores the context argument and passes every command to o2.d_2.m.l.c
 * together with o2.j_2.h.
 */
package app.concurrent;

import R1.i_2;

import h2.s;

public final class TaskDispatcher extends s {

	public static final TaskDispatcher instance = new TaskDispatcher();

	@Override
	public final void r(i_2 ctx, Runnable cmd) {
		o2.d_2.m.l.c(cmd, o2.j_2.h);
	}

}
