/*
 * Tests background plumbing. A TaskRunner given a CallableTask, a ResultHolder and a main-looper
 * Handler is run on a TaskDispatcher thread, and its reply reaches the Result only when the main
 * looper runs. A RunnableTask runs its runnable, renders its fields in toString and fails after
 * running when its last argument is null. A DispatchFunction built with 2 renders its own
 * collection as a marker.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.concurrent.RunnableTask;
import app.concurrent.TaskDispatcher;
import app.media.cache.UrlList;
import io.flutter.plugin.common.MethodChannel;
import com.example.shortplay.MainActivity;
import work.CallableTask;
import work.ResultHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
/** The IO dispatcher, the task runner's callable job, the scheduler task and the collection text step. */
public class BackgroundWorkTest {
    @Test
    public void dispatchedCallableRunsOffTheCallerAndItsResultArrivesOnTheMainLooper() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File image = new File(activity.getCacheDir(), "a.png");
        // A small file for the saveImage job to copy.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        List<Object> replies = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                replies.add(value);
                // Records the calling thread so the test can check that the reply came on the main
                // looper's thread.
                replies.add(Thread.currentThread());
            }

            @Override
            public void error(String code, String message, Object details) {
                replies.add(code);
            }

            @Override
            public void notImplemented() {
            }
        };
        TaskRunner task = new TaskRunner();
        task.input = new CallableTask(new ApkInstaller(activity, 0), "saveImage", image, null);
        task.output = new ResultHolder(result);
        // The reply is expected to be posted through this main-looper handler.
        task.owner = new Handler(Looper.getMainLooper());
        Thread[] ranOn = new Thread[1];
        CountDownLatch done = new CountDownLatch(1);
        // The latch lets the test wait up to 10 seconds for the job to finish on the dispatcher's
        // thread.
        TaskDispatcher.instance.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
            ranOn[0] = Thread.currentThread();
            task.run();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ranOn[0]);
        // The paused main looper has not run the posted reply yet, so nothing has arrived.
        assertTrue(replies.isEmpty());

        // Running the looper delivers the reply: the value and the thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, replies.size());
        // The reply is the saved file's name, not the file object or path.
        assertTrue(String.valueOf(replies.get(0)).matches("dazui_\\d+\\.png"));
        assertSame(Looper.getMainLooper().getThread(), replies.get(1));
    }

    @Test
    public void runnableTaskRunsItsRunnableAndNamesItThenNeedsItsOwner() {
        List<String> ran = new ArrayList<>();
        Runnable step = () -> ran.add("ran");
        RunnableTask task = new RunnableTask(step, 42L, "io");
        task.run();
        assertEquals("[ran]", ran.toString());
        // toString gives the runnable's simple class name and identity hash in hex, followed by
        // the other two constructor arguments.
        assertEquals("Task[" + step.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(step)) + ", 42, io]", task.toString());
        // With null as the last argument, run still runs the step (the second "ran") and then
        // throws.
        assertThrows(NullPointerException.class, new RunnableTask(step, 0L, null)::run);
        assertEquals("[ran, ran]", ran.toString());
    }

    @Test
    public void collectionStepRendersTheCollectionItselfAsAMarker() {
        UrlList urls = new UrlList(java.util.Arrays.asList("http://a/v.mp4"), 1);
        // Given the list itself it answers "(this Collection)"; given an element, it answers that
        // element's own string.
        assertEquals("(this Collection)", new DispatchFunction(2, urls).invoke(urls));
        assertEquals("http://a/v.mp4", new DispatchFunction(2, urls).invoke(urls.get(0)));
    }
}
