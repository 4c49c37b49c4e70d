/*
 * Singleton dispatcher that ignores the context argument and passes every command to the IO pool
 * of Dispatchers.
 */
package app.concurrent;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class TaskDispatcher extends CoroutineDispatcher {

	public static final TaskDispatcher instance = new TaskDispatcher();

	@Override
	public final void dispatch(CoroutineContext ctx, Runnable cmd) {
		Dispatchers.getIO().dispatch(EmptyCoroutineContext.INSTANCE, cmd);
	}

}
