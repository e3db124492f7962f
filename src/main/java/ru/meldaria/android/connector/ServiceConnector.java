/*
 * Start, stop and listener requests run as tasks on one worker thread, so service creation and
 * lifecycle calls never overlap. A task that needs the service starts it through the context and
 * waits on serviceReady until setService hands over an instance, so setService must be called from
 * another thread or the worker stays blocked. Tasks the queue refuses are dropped with only a
 * warning, so a burst of requests can lose some. Listener callbacks are posted through the
 * application's runPhoneTask rather than run on the worker.
 */
package ru.meldaria.android.connector;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.dalvaren.android.LocalService;
import org.mivetra.Clog;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.image.TwoSlotQueue;
import ru.meldaria.android.callback.Callbacks;
import ru.meldaria.android.util.FormatUtils;

/**
 * Starts a local service on a single background thread and hands it to
 * callbacks once it has been attached.
 */
public class ServiceConnector<S extends LocalService> 
implements Thread.UncaughtExceptionHandler {
	private static final String TAG = FormatUtils.logTag(ServiceConnector.class);
	/**
	 * Written by setService under the lock and read by tasks under the same lock; getService reads
	 * it without locking.
	 */
	private S service;
	private final Executor executor;
	private BlockingQueue<Runnable> queue;
	private final Class<S> serviceClass;
	private final Condition serviceReady; 
	private final ReentrantLock lock;
	private final Context context;
	
	public ServiceConnector(Context context, Class<S> serviceClass) {
		this.context = context;
		this.serviceClass = serviceClass;
		queue = new TwoSlotQueue<Runnable>();
		final String threadName = "Service instanceator: "
				+ serviceClass.getSimpleName();
		// One thread with no keep-alive, so tasks run one at a time in queue order.
		executor = new ThreadPoolExecutor(1, 1, 
				0, TimeUnit.SECONDS, queue, 
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						// Exceptions escaping a task go to uncaughtException, which only logs
						// them.
						t.setUncaughtExceptionHandler(ServiceConnector.this);
						t.setName(threadName);
						return t;
					}
				},
				new ThreadPoolExecutor.DiscardPolicy() {
					@Override
					public void rejectedExecution(
							java.lang.Runnable r, 
							java.util.concurrent.ThreadPoolExecutor executor) {
						Clog.wa(TAG, "Thread pool saturated,"
								+ " discarding execution ", 
								"of '", r.getClass(), "', consider raising the ",
								"maximum pool or queue size");
						// DiscardPolicy's rejectedExecution does nothing, so the task is dropped
						// after the warning.
						super.rejectedExecution(r, executor);
					}
				});
		// serviceReady belongs to this lock, so await and signal must be called while holding it.
		lock = new ReentrantLock(false);
		serviceReady = lock.newCondition();
	}
	/**
	 * Queues a task that makes sure the service exists and then starts it unless it is already
	 * started; the interrupt check after waiting skips the start when the worker was interrupted.
	 */
	public final void start(){
		submit(new Task() {
			@Override
			public void run() throws InterruptedException {
				lock.lockInterruptibly();
				try {
					if (service == null) {
						Intent intent = new Intent(context, serviceClass);
						context.startService(intent);
						while (service == null
								&& !Thread.currentThread().isInterrupted()) {
							// await releases the lock while waiting and may wake spuriously, hence
							// the loop; on interrupt it throws InterruptedException, which submit
							// catches and logs.
							serviceReady.await();
						}
					}
					if(Thread.currentThread().isInterrupted()) {
						return;
					}
					if (service.isStarted()) {
						return;
					}
					service.start();
				} finally {
					lock.unlock();
				}
			}
		});
	}
	/**
	 * Queues a task that stops a started service and then stops it through the context, except for
	 * the UPnP service class, which only gets service.stop(). Nothing happens when no service has
	 * been set or it is not started.
	 */
	public final void stop() {
		submit(new Task() {
			
			@Override
			public void run() throws InterruptedException {
				lock.lockInterruptibly();
				try {
					if (service == null) {
						return;
					}
					if (!service.isStarted()) {
						return;
					}
					service.stop();
					// The UPnP service is not stopped through the context
					if (AndroidUpnpServiceImpl.class
							.equals(serviceClass)) {
						return;
					} else {
						Intent intent = new Intent(context, serviceClass);
						context.stopService(intent);
					}
				} finally {
					lock.unlock();
				}
			}
		});
	}

	private interface Task {
		public void run() throws InterruptedException;
	}

	/**
	 * An InterruptedException ends only the current task with a warning, and the worker thread
	 * goes on to the next task.
	 */
	private void submit(final Task task) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (InterruptedException e) {
					Clog.w(TAG, "break-command-execution tr:\n", e);
				}
			}
		});
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Clog.wtf(TAG, ex);
	}
	/**
	 * Ignores calls for a class other than the managed one. A non-null service wakes one waiting
	 * task, while null clears the field without signaling, so the next task starts the service
	 * through the context again.
	 */
	public final void setService(Class<S> serviceClass, S service) {
		if(!this.serviceClass.equals(serviceClass)) {
			Clog.wa(TAG, "wrong-service-class[expected: ", this.serviceClass,
					", actual: ", serviceClass, "]");
			return;
		}
		lock.lock();
		try {
			this.service = service;
			if (service != null) {
				serviceReady.signal();
			}
		} finally {
			lock.unlock();
		}
	}
	/**
	 * Returns null for a mismatched class, otherwise the current instance, which stays null until
	 * setService provides one.
	 */
	public final S getService(Class<S> serviceClass) {
		if (!this.serviceClass.equals(serviceClass)) {
			Clog.wa(TAG, "wrong-service-class[expected: ", this.serviceClass,
					", actual: ", serviceClass, "]");
			return null;
		}
		return service;
	}
	/**
	 * Like start, but then hands the service to the listener through the application's phone task
	 * runner. The posted runnable reads the service field when it runs, not when it is posted.
	 */
	public final void runWhenReady(final Callbacks.ServiceListener<S> listener) {
		submit(new Task() {
			private final Object callback = listener;

			@Override
			public void run() throws InterruptedException {
				lock.lockInterruptibly();
				try {
					if (service == null) {
						Intent intent = new Intent(context, serviceClass);
						context.startService(intent);
						while (service == null
								&& !Thread.currentThread().isInterrupted()) {
							serviceReady.await();
						}
					}
					Clog.d(TAG, "!!!service-not-null");
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					if (!service.isStarted()) {
						service.start();
					}
					Clog.d(TAG, "!!!service-started");
					Clog.da(TAG, "!!!run", callback);
					// The context's application context must be a MeldariaApplication, or this
					// cast throws.
					MeldariaApplication app = 
							(MeldariaApplication) context
							.getApplicationContext();
					app.runPhoneTask(new Runnable() {
						@Override
						public void run() {
							listener.onService(service);
						}
					});
				} finally {
					lock.unlock();
				}
			}
		});
	}
}
