package ru.meldaria.android.app.upnp;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.mivetra.Clog;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.util.FormatUtils;

/**
 * Runs action invocations on the peer through the UPnP control point. invoke() queues them one
 * after another, invokeAsync() runs them at once. A failed invocation asks the listener to search
 * the peer again.
 */
public class ActionInvocationProcessor {

    private static final String TAG = FormatUtils.logTag(ActionInvocationProcessor.class);

    private final MeldariaApplication app;
    private final SearchRequestListener searchRequestListener;
    private ExecutorService commands;

    public ActionInvocationProcessor(MeldariaApplication app, SearchRequestListener searchRequestListener) {
        this.app = app;
        this.searchRequestListener = searchRequestListener;
    }

    public synchronized void start() {
        if (commands == null)
            commands = Executors.newSingleThreadExecutor();
    }

    public synchronized void stop() {
        if (commands != null) {
            commands.shutdownNow();
            commands = null;
        }
    }

    public synchronized void invoke(final ActionInvocation invocation, final ResultCallback result,
            final InvocationCallback error) {
        if (commands == null) {
            Clog.wa(TAG, "invoke-when-stopped[", invocation, "]");
            fail(invocation, error);
            return;
        }
        commands.execute(new Runnable() {
            @Override
            public void run() {
                Future<?> future = execute(invocation, result, error);
                try {
                    if (future != null)
                        future.get();
                } catch (InterruptedException e) {
                    future.cancel(true);
                } catch (ExecutionException e) {
                    Clog.wtf(TAG, e);
                }
            }
        });
    }

    public void invokeAsync(ActionInvocation invocation, ResultCallback result, InvocationCallback error) {
        execute(invocation, result, error);
    }

    private Future<?> execute(ActionInvocation invocation, final ResultCallback result,
            final InvocationCallback error) {
        AndroidUpnpServiceImpl upnpService = app.getService(AndroidUpnpServiceImpl.class);
        if (upnpService == null || invocation == null) {
            fail(invocation, error);
            return null;
        }
        return upnpService.getControlPoint().execute(new ActionCallback(invocation) {
            @Override
            public void success(ActionInvocation invocation) {
                if (result != null)
                    result.onValue(invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Clog.wa(TAG, "invocation-failed[", defaultMsg, "]");
                fail(invocation, error);
                searchRequestListener.onSearchRequested();
            }
        });
    }

    private static void fail(ActionInvocation invocation, InvocationCallback error) {
        if (error != null)
            error.onInvocationDone(invocation);
    }

    public interface SearchRequestListener {
        void onSearchRequested();
    }

    public interface ResultCallback {
        void onValue(Object value);
    }

    public interface InvocationCallback {
        void onInvocationDone(ActionInvocation invocation);
    }
}
