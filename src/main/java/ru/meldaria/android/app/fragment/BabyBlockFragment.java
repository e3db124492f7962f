/*
 * Runs the baby-unit screen. It shows an image that switches between a disconnected picture and a
 * motion picture, a connection-progress view, and a container that fades out when the light goes
 * on and fades back in when it goes off. onCreateView builds the fade animations and the progress
 * view, then registers the fragment with BabyBlockService as its light-control emulator and state
 * listener. Turning the screen or light on sets FLAG_KEEP_SCREEN_ON and takes a screen-bright wake
 * lock, which is held in a static field shared by all instances. Turning it off clears the flag,
 * unless the always-keep-screen-on setting is true, and releases that lock. currentGifResId
 * remembers which image is showing; showGif uses it to skip redundant redraws and isConnected
 * reads it.
 */
package ru.meldaria.android.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import org.dalvaren.android.LocalService;
import org.mivetra.Clog;

import mobi.melmevia.bm.R;
import mobi.melmevia.connection.ConnectionProgressView;
import ru.meldaria.android.app.servo.ServoProcessor;
import ru.meldaria.android.app.image.AnalyticsTracker;
import ru.meldaria.android.app.service.BabyBlockService;
import ru.meldaria.android.callback.Callbacks;
import ru.meldaria.android.util.FormatUtils;

/**
 * Screen for the baby unit. BabyBlockService drives it through the light, screen and connection
 * callbacks. Those callbacks check for a missing view and for a null getActivity(), and then only log.
 */
public class BabyBlockFragment extends BaseFragment implements ServoProcessor.LightControl, BabyBlockService.StateListener {

    static final String TAG = FormatUtils.logTag(BabyBlockFragment.class);

    /**
     * Static, so every instance shares it. acquireWakeLock replaces it and releaseWakeLock nulls
     * it, whichever instance makes the call.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * The lock this instance took last, so finalize releases no lock a later instance holds.
     */
    private PowerManager.WakeLock ownWakeLock;

    /**
     * Resource id of the image showGif last displayed. It starts at 0, and Android resource ids
     * are never 0, so the first showGif call always proceeds.
     */
    private int currentGifResId;

    /**
     * Created in onCreateView and null before that, which is why onStop, onConnected,
     * onDisconnected and onMotionStopped check it first.
     */
    ConnectionProgressView connectionProgress;

    /**
     * Built once in onCreateView and reused on every light switch. Fade-out hides the container
     * when it ends; fade-in shows it when it starts.
     */
    private Animation fadeInAnimation, fadeOutAnimation;

    public BabyBlockFragment() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onStop() {
        super.onStop();

        // If stop() throws InterruptedException, the exception is logged and the screen-hidden
        // event is still tracked.
        try {
            if (connectionProgress != null) {
                connectionProgress.stop();
            }
        } catch (InterruptedException e) {
            Clog.i(TAG, e);
        }

        AnalyticsTracker.getInstance(getApp()).trackScreenHidden(AnalyticsTracker.ScreenName.BABY_BLOCK_SCREEN);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.baby_block_fragment, container, false);

        if (view != null) {
            // With this setting on, the flag stays set for the whole time the view exists, because
            // screenOff and lightOff leave it alone in that case.
            if (getApp().loadBoolean("$always-be-keep-screen-on$", false)) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            final ImageView babyView = (ImageView) view.findViewById(R.id.baby_block_fragment_$baby_view$_image_view);

            // Preloads the "off" image in the background
            new AsyncTask() {

                @Override
                protected final Object doInBackground(Object[] os) {
                    // The returned drawable is discarded here.
                    getApp().getDrawableCache().getNoConnectionDrawable(getActivity(), babyView, R.drawable.off_baby2);
                    return null;
                }

            }.execute();

            final View containerView = findView(view, R.id.baby_block_fragment_$container$_relative_layout);

            // A 3000 ms linear fade from opaque to transparent, played once. The end listener then
            // makes the container INVISIBLE, so it stays hidden after the animation's alpha no
            // longer applies.
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(3000);
            fadeOutAnimation.setInterpolator(new LinearInterpolator());
            fadeOutAnimation.setRepeatCount(0);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public final void onAnimationStart(Animation animation) {
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    containerView.setVisibility(View.INVISIBLE);
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

            });

            // The reverse 3000 ms fade. Visibility is restored in onAnimationStart, so the fade-in
            // can be seen from its first frame.
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(3000);
            fadeInAnimation.setInterpolator(new LinearInterpolator());
            fadeInAnimation.setRepeatCount(0);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public final void onAnimationStart(Animation animation) {
                    containerView.setVisibility(View.VISIBLE);
                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

            });

            connectionProgress = new ConnectionProgressView(getApp(), view);

            // Fires once BabyBlockService is available. From then on the light, screen, connection
            // and motion callbacks below come from the service. An InterruptedException from
            // setStateListener is logged, and the light control stays registered.
            getApp().addServiceListener(BabyBlockService.class, new Callbacks.ServiceListener() {

                @Override
                public final void onService(LocalService localService) {
                    BabyBlockService babyBlockService = (BabyBlockService) localService;
                    babyBlockService.setLightControlEmulator(BabyBlockFragment.this);
                    try {
                        babyBlockService.setStateListener(BabyBlockFragment.this);
                    } catch (InterruptedException e) {
                        Clog.i(TAG, e);
                    }
                }

            });

            // Posted, so the starting state (off image, running progress view) is applied on a
            // later UI pass, after onCreateView has returned the view.
            view.post(new Runnable() {

                @Override
                public final void run() {
                    showGif(view, R.drawable.off_baby2);
                    try {
                        connectionProgress.start();
                    } catch (InterruptedException e) {
                        Clog.i(TAG, e);
                    }
                }

            });
        }

        AnalyticsTracker.getInstance(getApp()).markScreenShown(AnalyticsTracker.ScreenName.BABY_BLOCK_SCREEN);

        return view;
    }

    /**
     * Gets the drawable for gifResId from the cache and puts it in the baby image view, starting
     * it first if it is an AnimationDrawable. It returns early when the view or activity is null,
     * or when gifResId is already showing; two onConnected calls in a row therefore redraw only
     * once. currentGifResId changes only after a drawable is found, so a failed lookup is tried
     * again on the next call.
     */
    private void showGif(View view, final int gifResId) {
        Clog.da(TAG, "show-gif: ", gifResId, "!");

        if (view == null) {
            Clog.w(TAG, "can-not-show-gif[view is null]");
            return;
        }
        final android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            Clog.w(TAG, "can-not-show-gif[activity is null]");
            return;
        } else if (currentGifResId == gifResId) {
            return;
        } else {
            final ImageView imageView = (ImageView) view.findViewById(R.id.baby_block_fragment_$baby_view$_image_view);
            final Drawable drawable = getApp().getDrawableCache().getNoConnectionDrawable(activity, imageView, gifResId);

            if (drawable == null) {
                Clog.w(TAG, "can-not-show-gif[drawable is null]");
            } else {
                // An AnimationDrawable only advances its frames once it has a callback, is visible
                // and has been started. Passing restart=true to setVisible resets it to its first
                // frame.
                if (drawable instanceof AnimationDrawable) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                    animationDrawable.setCallback(imageView);
                    animationDrawable.setVisible(true, true);
                    animationDrawable.start();
                }

                // The drawable is set in a posted runnable, but currentGifResId changes right
                // away. A repeat call that arrives before the post runs is therefore already
                // skipped.
                imageView.post(new Runnable() {

                    @Override
                    public final void run() {
                        imageView.setImageDrawable(drawable);
                        drawable.setVisible(true, true);
                    }

                });
                currentGifResId = gifResId;
                Clog.da(TAG, "show-gif: ", gifResId, "success!");
            }
        }
    }

    /**
     * Keeps the screen on and bright, then fades the container out over 3 s and leaves it
     * invisible. The window flag and the animation run on the UI thread; the wake lock is taken on
     * the calling thread.
     */
    @Override
    public final void lightOn() {
        final View view = getView();
        if (view == null) {
            Clog.w(TAG, "can-not-switch-on-light[view is null]");
        } else {
            final Activity activity = getActivity();
            if (activity == null) {
                Clog.w(TAG, "can-not-switch-on-light[activity is null]");
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                });

                acquireWakeLock();

                final View containerView = findView(view, R.id.baby_block_fragment_$container$_relative_layout);
                view.post(new Runnable() {

                    @Override
                    public final void run() {
                        containerView.startAnimation(fadeOutAnimation);
                    }

                });
            }
        }
    }

    /**
     * Releases any existing shared lock before creating a new SCREEN_BRIGHT |
     * ACQUIRE_CAUSES_WAKEUP lock. Repeated lightOn and screenOn calls therefore hold one lock
     * rather than piling them up. The new lock is recorded in ownWakeLock for finalize. Any
     * Throwable, such as the RuntimeException from releasing a lock that is no longer held, is
     * logged through wtf and not rethrown.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            PowerManager powerManager = (PowerManager) getApp().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "BabyBlockFragment"
            );
            wakeLock.acquire();
            ownWakeLock = wakeLock;
        } catch (Throwable t) {
            Clog.wtf(TAG, t);
        }
    }

    /**
     * Releases the shared lock and sets the field to null, so a second call does nothing. Errors
     * are logged, not thrown.
     */
    private static void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Throwable t) {
            Clog.wtf(TAG, t);
        }
    }

    /**
     * This is the reverse of lightOn. It clears the screen flag (unless the always-keep-screen-on
     * setting holds it), drops the wake lock, and fades the container back in.
     */
    @Override
    public final void lightOff() {
        final View view = getView();
        if (view == null) {
            Clog.w(TAG, "can-not-switch-off-light[view is null]");
        } else {
            final Activity activity = getActivity();
            if (activity == null) {
                Clog.w(TAG, "can-not-switch-off-light[activity is null]");
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        if (!getApp().loadBoolean("$always-be-keep-screen-on$", false)) {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }

                });
                releaseWakeLock();

                final View containerView = findView(view, R.id.baby_block_fragment_$container$_relative_layout);
                view.post(new Runnable() {

                    @Override
                    public final void run() {
                        containerView.startAnimation(fadeInAnimation);
                    }

                });
            }
        }
    }

    /**
     * Applies the same screen-on steps as lightOn, but leaves the container and its animation
     * alone.
     */
    @Override
    public final void screenOn() {
        final View view = getView();
        if (view == null) {
            Clog.w(TAG, "can-not-screen-on[view is null]");
        } else {
            final Activity activity = getActivity();
            if (activity == null) {
                Clog.w(TAG, "can-not-screen-on[activity is null]");
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                });
                acquireWakeLock();
            }
        }
    }

    /**
     * Applies the same screen-off steps as lightOff, without the fade-in.
     */
    @Override
    public final void screenOff() {
        final View view = getView();
        if (view == null) {
            Clog.w(TAG, "can-not-screen-off[view is null]");
        } else {
            final Activity activity = getActivity();
            if (activity == null) {
                Clog.w(TAG, "can-not-screen-off[activity is null]");
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        // The flag stays while the always-keep-screen-on setting is on.
                        if (!getApp().loadBoolean("$always-be-keep-screen-on$", false)) {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }

                });
                releaseWakeLock();
            }
        }
    }

    @Override
    public final void onDestroyView() {
        // Drops the shared lock when the view goes away. After this, every light and screen
        // callback returns early because getView() is null, so nothing else would release it.
        releaseWakeLock();
        super.onDestroyView();
    }

    @Override
    protected void finalize() throws Throwable {
        // Example: after onDestroyView, wakeLock is null while ownWakeLock is not, so nothing
        // happens here. If this instance never took a lock, both are null and releaseWakeLock does
        // nothing.
        if (wakeLock == ownWakeLock) {
            releaseWakeLock();
        }
        super.finalize();
    }

    /**
     * Stops the progress view, then shows the motion image. An InterruptedException from stop()
     * skips the image change.
     */
    @Override
    public final void onConnected() {
        try {
            if (connectionProgress != null) {
                connectionProgress.stop();
            }

            showGif(getView(), R.drawable.baby_motion_00_bitmap);
        } catch (InterruptedException e) {
            Clog.i(TAG, e);
        }
    }

    /**
     * Only logs when the service is unavailable. Otherwise it shows the off image, restarts the
     * progress view and refreshes Wi-Fi Direct; an InterruptedException from start() skips the
     * refresh.
     */
    @Override
    public final void onDisconnected() {
        BabyBlockService babyBlockService = getApp().getService(BabyBlockService.class);
        if (babyBlockService == null) {
            Clog.w(TAG, "can-not-update-main-icon[baby-block-service is null]");
        } else {
            showGif(getView(), R.drawable.off_baby2);
            try {
                if (connectionProgress != null) {
                    connectionProgress.start();
                }
                getApp().refreshWifiDirect();
            } catch (InterruptedException e) {
                Clog.i(TAG, e);
            }
        }
    }

    /**
     * Judged from the image on screen, not from the service: it is true unless no_wifi or the off
     * image is current. Before any showGif call, currentGifResId is 0, which counts as connected.
     */
    @Override
    public final boolean isConnected() {
        return currentGifResId != R.drawable.no_wifi && currentGifResId != R.drawable.off_baby2;
    }

    /**
     * Turns motion into a connection state. If the service is busy or has internet, onConnected
     * runs; otherwise onDisconnected does. Example: isBusy false and isInternetConnected false
     * shows the off image and restarts the progress view.
     */
    @Override
    public final void onMotionStarted() {
        BabyBlockService babyBlockService = getApp().getService(BabyBlockService.class);
        if (babyBlockService == null) {
            Clog.w(TAG, "can-not-update-main-icon[baby-block-service is null]");
        } else {
            boolean visibleConnected = babyBlockService.isBusy() ||
                babyBlockService.isInternetConnected();

            if (visibleConnected) {
                onConnected();
            } else {
                onDisconnected();
            }
        }
    }

    /**
     * Switches the progress view to its suggestion mode; it is skipped while connectionProgress is
     * still null.
     */
    @Override
    public final void onMotionStopped() {
        try {
            if (connectionProgress != null) {
                connectionProgress.startSuggestion();
            }
        } catch (InterruptedException e) {
            Clog.i(TAG, e);
        }
    }

}
