/*
 * Runs queued Runnable tasks one at a time on a single background thread. enqueue adds tasks to a
 * bounded ArrayBlockingQueue, and the worker thread takes them in order, passing each to runTask
 * so that an exception in one task does not end the loop. start and stop use an AtomicBoolean
 * compare-and-set, so only the first of several repeated calls does anything. Each then calls the
 * subclass hook onStarted or onStopped, and any exception from the hook is reported through
 * Clog.wtf. stop also discards tasks that have not run yet.
 */
package mobi.melmevia.android.worker;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvaren.android.LocalService;
import org.mivetra.Clog;

import ru.meldaria.android.util.FormatUtils;

public abstract class QueueWorker
	implements Thread.UncaughtExceptionHandler, LocalService {

    private static final String logTag = FormatUtils.logTag(QueueWorker.class);

    private final BlockingQueue<Runnable> queue;

    private final AtomicBoolean running;

    private volatile Thread thread;

    protected QueueWorker(int capacity) {
	super();
	queue = new ArrayBlockingQueue<Runnable>(capacity);
	running = new AtomicBoolean();
    }

    /**
     * ArrayBlockingQueue.add throws when the queue is at capacity; the exception is reported and
     * the task is not queued.
     */
    protected final void enqueue(Runnable task) {
	try {
	    queue.add(task);
	} catch (Throwable e) {
	    Clog.wtf(logTag, e);
	}
    }

    protected static void runTask(Runnable task) {
	if (task != null) {
	    try {
		task.run();
	    } catch (Throwable e) {
		Clog.wtf(logTag, e);
	    }
	}
    }

    @Override
    public final boolean isStarted() {
	return running.get();
    }

    @Override
    public final boolean start() {
	boolean started = false;
	if (running.compareAndSet(false, true)) {
	    // A thread can be left here when stop's join was interrupted before the field was cleared,
	    // so that thread is interrupted before it is replaced.
	    if (thread != null) {
		thread.interrupt();
	    }
	    thread = new Thread(new Runnable() {
		@Override
		public void run() {
		    try {
			// The thread == currentThread test makes a worker that start has replaced leave its
			// loop at the next check; the field is volatile, so the worker sees the new value.
			while (!Thread.currentThread().isInterrupted() && running.get() && thread == Thread.currentThread()) {

			    // take blocks until a task arrives; an interrupt from stop or start ends it with
			    // InterruptedException, which ends the loop.
			    Runnable task = queue.take();
			    if (task != null) {
				runTask(task);
			    }
			}
		    } catch (InterruptedException e) {
			Clog.i(logTag, e);
		    } catch (Throwable e) {
			Clog.wtf(logTag, e);
		    }
		}
	    }, getThreadName());
	    thread.setUncaughtExceptionHandler(this);
	    thread.start();
	    try {
		onStarted();
	    } catch (Throwable e) {
		Clog.wtf(logTag, e);
	    }
	    started = true;
	}
	return started;
    }

    @Override
    public final boolean stop() {
	boolean stopped = false;
	if (running.compareAndSet(true, false)) {

	    // Pending tasks are dropped before the interrupt, so a later start does not run them.
	    queue.clear();

	    try {
		if (thread != null) {
		    thread.interrupt();
		    thread.interrupt();
		    thread.interrupt();
		    // Waits at most 20 ms, so the thread may still be finishing a task when stop returns.
		    thread.join(20);
		    thread = null;
		}
	    } catch (InterruptedException e) {
		Clog.i(logTag, e);
	    }
	    try {
		onStopped();
	    } catch (Throwable e) {
		Clog.wtf(logTag, e);
	    }
	    stopped = true;
	}
	return stopped;
    }

    protected abstract void onStarted()
	    throws Throwable;

    protected abstract void onStopped()
	    throws Throwable;

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
	Clog.wtf(logTag, e);
    }

    public abstract String getThreadName();

}
