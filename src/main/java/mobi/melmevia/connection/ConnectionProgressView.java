/*
 * Shows a connection countdown with a highlighted stage among the wifi, wifi-direct and internet
 * labels. The inner ProgressTimer is a 75-second CountDownTimer with a one-second interval. It
 * counts ticks and, at fixed tick counts, changes which label is highlighted and checks the
 * application's last connected device id. If the id is 0, the countdown views are replaced by a
 * suggestion text; otherwise the number restarts at 60. start, startSuggestion and stop change
 * running while holding lock. View changes are made directly on the main thread and are posted to
 * rootView from other threads.
 */
package mobi.melmevia.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import mobi.melmevia.android.widget.AutoResizeTextView;
import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.util.FormatUtils;

public class ConnectionProgressView {

    private static final String logTag = FormatUtils.logTag(ConnectionProgressView.class);

    /**
     * Checked once without the lock and again while holding it; it is only changed while lock is
     * held.
     */
    private boolean running;
    
    /**
     * True when the current run came from startSuggestion; it keeps the connectivity check from
     * also opening the warning dialog.
     */
    private boolean suggesting;

    /**
     * These defaults are replaced from resources in the constructor.
     */
    private String searchByLabel                            = "search by";
    
    private String wifiLabel                        = "wifi";
    
    private String separator = "  ";
 
    private String wifiDirectLabel          = "wifi-direct";

    private String internetLabel                        = "internet";

    String checkWifiSuggestion          = "check wifi";

    private final ReentrantLock lock                    = new ReentrantLock();

     final View rootView;

    private final Context context;

    final ProgressTimer         timer;
    
    private AutoResizeTextView titleView;
    
    private AutoResizeTextView detailView;
    
    /**
     * Read once at construction and reapplied on every updateText.
     */
    private float detailTextSize;

    View            textsContainer;

    TextView            numberView;

    TextView            suggestionView;

    /**
     * Each label keeps its own spans. A stage change clears them and gives the highlighted label
     * the foreground color and the others the 0.65 size; updateText then joins them.
     */
    private SpannableString wifiText;
    
    private SpannableString wifiDirectText;

    private SpannableString internetText;
    
    private SpannableString separatorText;

    public ConnectionProgressView(Context context, View rootView) {
	super();
	if (rootView == null) {
	    throw new IllegalArgumentException("root-view-is-null");
	}
	this.rootView = rootView;
	if (context == null) {
	    throw new IllegalArgumentException("context-is-null");
	}
	this.context = context;

	// Stage changes are driven by tick counts in onTick, not by the milliseconds left.
	timer = new ProgressTimer(TimeUnit.SECONDS.toMillis(75), TimeUnit.SECONDS.toMillis(1));
	
	Resources resources = context.getResources();
	searchByLabel = resources.getString(R.string.$connection_progress_view$_text1);
	wifiLabel = resources.getString(R.string.wifi);
	separator = "  ";
	wifiDirectLabel = resources.getString(R.string.wifi_direct);
	internetLabel = resources.getString(R.string.internet);
	checkWifiSuggestion = resources.getString(R.string.suggestion_$check_wifi$);

	titleView = (AutoResizeTextView) this.rootView.findViewById(R.id.$connection_progress_view$_text1);

	detailView = (AutoResizeTextView) this.rootView.findViewById(R.id.$connection_progress_view$_text2);
	
	detailTextSize = detailView.getTextSize();
	
	textsContainer = this.rootView.findViewById(R.id.$connection_progress_view$_texts);
	numberView = ((TextView) this.rootView.findViewById(R.id.$connection_progress_view$_number));
	numberView.setVisibility(View.GONE);
	suggestionView = ((TextView) this.rootView.findViewById(R.id.$connection_progress_view$_suggestion));
	suggestionView.setVisibility(View.GONE);

	// The added line break and space give the title a second line, which holds only a space.
	SpannableString spannable = new SpannableString(searchByLabel + "\n ");
	applyForegroundColor(spannable);
	titleView.setText(spannable);
	titleView.setLineSpacing(0.0F, 1.1F);
	titleView.setMaxLines(2);
	
	wifiText = new SpannableString(wifiLabel);
	wifiDirectText = new SpannableString(wifiDirectLabel);
	internetText = new SpannableString(internetLabel);
	separatorText = new SpannableString(separator);
	
	// Initial stage: wifi is in the highlight color at full size, and wifi-direct and internet are
	// at 0.65 size.
	clearSpans(wifiText);
	clearSpans(internetText);
	clearSpans(wifiDirectText);
	applySmallSize(internetText);
	applySmallSize(wifiDirectText);
	applyForegroundColor(wifiText);

	updateText();
    }

    public final void start()
	    throws InterruptedException {
	if (!running) {
	    // Returns before the lock is taken, so running stays false and nothing is shown.
	    if(((MeldariaApplication)context.getApplicationContext()).isNetworkActivityDisabled()) {
		Clog.w(logTag, "can-not-start[application-in-app-face-select-mode]");
		return;
	    }
	    lock.lockInterruptibly();
	    try {
		// Repeated under the lock because another thread may have started between the first check
		// and lockInterruptibly.
		if (running) {
		    return;
		} else {
		    Clog.d(logTag, "start-connection-progress-cartoon");

		    running = true;

		    showProgressViews();
		    
		    setNumber(timer.getRemaining());
		    // With ticks 0 and remaining 8, the first stage change falls on the eighth tick.
		    timer.setTicks(0);
		    timer.finished = false;
		    timer.start();
		    timer.setRemaining(8);
		    
		    clearSpans(wifiText);
		    clearSpans(internetText);
		    clearSpans(wifiDirectText);
		    applySmallSize(internetText);
		    applySmallSize(wifiDirectText);
		    applyForegroundColor(wifiText);
		    updateText();
		    
		    suggesting = false;
		}
	    } catch (Throwable e) {
		Clog.wtf(logTag, e);
	    } finally {
		lock.unlock();
	    }
	}
    }
    
    /**
     * Stops a running countdown and restarts it with the wifi-direct stage highlighted.
     * Does nothing if the countdown is not running.
     */
    public final void startSuggestion()
	    throws InterruptedException {
	// The cancel happens under one lock hold and the restart under a second, so another thread can
	// take the lock in between.
	lock.lockInterruptibly();
	try {
	    if (!running) {
		return;
	    } else {
		Clog.d(logTag, "stop-connection-progress-cartoon");

		running = false;
		timer.cancel();
		
	    }
	} catch (Throwable e) {
	    Clog.wtf(logTag, e);
	} finally {
	    lock.unlock();
	}
	// running is false here in both cases: it was already false or it was just cleared above.
	if (!running) {
	    if(((MeldariaApplication)context.getApplicationContext()).isNetworkActivityDisabled()) {
		Clog.w(logTag, "can-not-start[application-in-app-face-select-mode]");
		return;
	    }
	    lock.lockInterruptibly();
	    try {
		if (running) {
		    return;
		} else {
		    Clog.d(logTag, "start-connection-progress-cartoon");

		    running = true;

		    showProgressViews();
		    
		    setNumber(timer.getRemaining());
		    // The first tick brings ticks to 8. With Wi-Fi Direct, that tick reapplies
		    // showWifiDirectStage and sets remaining to 7. Without it, the connectivity check runs at
		    // once.
		    timer.setTicks(7);
		    timer.finished = false;
		    timer.start();
		    
		    showWifiDirectStage();
		    
		    suggesting = true;
		}
	    } catch (Throwable e) {
		Clog.wtf(logTag, e);
	    } finally {
		lock.unlock();
	    }
	}
    }

    private void showProgressViews() {
	// Views are changed directly on the main thread and otherwise through a Runnable posted to
	// rootView.
	if(Looper.myLooper() == Looper.getMainLooper()) {
	    textsContainer.setVisibility(View.VISIBLE);
	    numberView.setVisibility(View.VISIBLE);
	    suggestionView.setVisibility(View.GONE);
	    rootView.invalidate();
	} else {
	    rootView.post(new Runnable() {
		@Override
		public void run() {
		    textsContainer.setVisibility(View.VISIBLE);
		    numberView.setVisibility(View.VISIBLE);
		    suggestionView.setVisibility(View.GONE);
		    rootView.invalidate();
		}
	    });
	}
	
    }

    public final void stop()
	    throws InterruptedException {
	if (running) {
	    lock.lockInterruptibly();
	    try {
		if (!running) {
		    return;
		} else {
		    Clog.d(logTag, "stop-connection-progress-cartoon");

		    running = false;
		    timer.cancel();

		    // Hiding is always posted, even from the main thread, so it runs after any view
		    // updates posted earlier.
		    rootView.post(new Runnable() {
			@Override
			public void run() {
			    textsContainer.setVisibility(View.GONE);
			    numberView.setVisibility(View.GONE);
			    suggestionView.setVisibility(View.GONE);
			}
		    });
		}
	    } catch (Throwable e) {
		Clog.wtf(logTag, e);
	    } finally {
		lock.unlock();
	    }
	}
    }
    
    private void updateText() {
	// With Wi-Fi Direct, all three labels are shown; otherwise only wifi and internet, followed by
	// a space. The leading " \n " leaves the first line blank.
	if(isWifiDirectUsed()) {
	    if(Looper.myLooper() == Looper.getMainLooper()) {
		detailView.setText(TextUtils.concat(" \n ", wifiText, separatorText, wifiDirectText, separatorText, internetText));
		detailView.setLineSpacing(0.0F, 1.1F);
		detailView.setTextSize(detailTextSize);
		detailView.setMaxLines(2);
	    } else {
		rootView.post(new Runnable() {
		    @Override
		    public void run() {
			detailView.setText(TextUtils.concat(" \n ", wifiText, separatorText, wifiDirectText, separatorText, internetText));
			detailView.setLineSpacing(0.0F, 1.1F);
			detailView.setTextSize(detailTextSize);
			detailView.setMaxLines(2);
		    }
		});
	    }
	
	} else {
	    if(Looper.myLooper() == Looper.getMainLooper()) {
		detailView.setText(TextUtils.concat(" \n ", wifiText, separatorText, internetText, " "));
		detailView.setLineSpacing(0.0F, 1.1F);
		detailView.setTextSize(detailTextSize);
		detailView.setMaxLines(2);
	    } else {
		rootView.post(new Runnable() {
		    @Override
		    public void run() {
			detailView.setText(TextUtils.concat(" \n ", wifiText, separatorText, internetText, " "));
			detailView.setLineSpacing(0.0F, 1.1F);
			detailView.setTextSize(detailTextSize);
			detailView.setMaxLines(2);
		    }
		});
	    }
	    
	}
    }

    @SuppressLint("ResourceAsColor")
    private void showWifiDirectStage() {
	// With ticks at 8, remaining 7 leaves seven ticks before the internet check at tick 15.
	timer.setRemaining(7);
	clearSpans(wifiDirectText);
	clearSpans(wifiText);
	clearSpans(internetText);
	applySmallSize(internetText);
	// wifi is shrunk as well, so only wifi-direct is full size and in the highlight color.
	applySmallSize(wifiText);
	applyForegroundColor(wifiDirectText);
	updateText();
    }

    private static void clearSpans(SpannableString spannable) {
	// Only the two span kinds this class applies are removed, so the next stage starts from plain
	// text.
	Object[] spans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
	for (int i = 0; i < spans.length; i++) {
	    spannable.removeSpan(spans[i]);
	}
	spans = spannable.getSpans(0, spannable.length(), RelativeSizeSpan.class);
	for (int i = 0; i < spans.length; i++) {
	    spannable.removeSpan(spans[i]);
	}
    }

    private void applyForegroundColor(SpannableString spannable) {
	spannable.setSpan(
		new ForegroundColorSpan(context.getResources().getColor(R.color.$connection_progress_view$_foreground_text_color)),
		0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void applySmallSize(SpannableString spannable) {
	spannable.setSpan(new RelativeSizeSpan(0.65f), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }
    
    private void setNumber(final int number) {
	if (Looper.myLooper() == Looper.getMainLooper()) {
	    numberView.setText(String.valueOf(number));
	} else {
	    rootView.post(new Runnable() {
		@Override
		public void run() {
		    numberView.setText(String.valueOf(number));
		}
	    });
	}
    }

    private boolean isWifiDirectUsed() {
	// Below API 14, Wi-Fi Direct is always treated as unused.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    return false;
	} else {
	    return ((MeldariaApplication) context.getApplicationContext()).isUseWifiDirect();
	}
    }

    public final class ProgressTimer
	    extends CountDownTimer {
	
	private int remaining;
	
	private int ticks;
	
	private boolean finished;

	public ProgressTimer(long millisInFuture, long countDownInterval) {
	    super(millisInFuture, countDownInterval);
	}

	@Override
	public final void onTick(long millisUntilFinished) {
	    // A tick counts only while network activity is allowed and remaining is not 0. Once
	    // remaining reaches 0 without a stage change, the number and the stages stop advancing.
	    if (!((MeldariaApplication) context.getApplicationContext()).isNetworkActivityDisabled() && millisUntilFinished >= 0 && remaining != 0) {
		remaining--;
		ticks++;
		// Switch to the next highlighted stage once enough ticks have passed
		if (isWifiDirectUsed()) {
		    // Worked run: remaining 8, ticks 0. Tick 8 leaves remaining 0, then showWifiDirectStage
		    // sets 7. Tick 15 leaves 0 again before the check.
		    switch (ticks) {
			case 8:
			    showWifiDirectStage();
			    break;
			case 15:
			    // An id of 0 is treated as not connected.
			    boolean wifiWorking = ((MeldariaApplication) context.getApplicationContext())
				    .getLastConnectedDeviceId() != 0;
			    if (!wifiWorking) {
				// Remaining 0 freezes later ticks until the posted code cancels the timer and
				// swaps the countdown for the suggestion text.
				timer.setRemaining(0);
				rootView.post(new Runnable() {
				    @Override
				    public void run() {
					timer.cancel();

					final Spanned spanned = Html.fromHtml(checkWifiSuggestion);
					// The view change is posted again, so it runs in a later main-thread pass
					// after the cancel.
					rootView.post(new Runnable() {
					    @Override
					    public void run() {
						suggestionView.setText(spanned);
						suggestionView.setVisibility(View.VISIBLE);
						numberView.setVisibility(View.GONE);
						textsContainer.setVisibility(View.GONE);
					    }
					});

				    }
				});

				if(!suggesting) {
				    MeldariaApplication applicationContext = (MeldariaApplication)context.getApplicationContext();
				    Resources resources = applicationContext.getResources();
				    applicationContext.showMessageDialog(Html.fromHtml(resources.getString(R.string.$connection_progress_view$_internet_warning)), null, null);
				}
			    } else {
				// Connected: the countdown continues from 60. For example, tick 15 shows 60 and
				// tick 16 shows 59.
				timer.setRemaining(60);
				
			    }
			    // Both outcomes move the highlight to the internet label.
			    clearSpans(internetText);
			    clearSpans(wifiText);
			    clearSpans(wifiDirectText);
			    applySmallSize(wifiText);
			    applySmallSize(wifiDirectText);
			    applyForegroundColor(internetText);
			    updateText();
			    break;
		    }
		} else {
		    switch(ticks) {
			// Without Wi-Fi Direct the check comes on tick 8, right after the wifi stage. From
			// start, tick 8 leaves remaining at 0, which then stays 0 or becomes 60.
			case 8:
			    boolean connected = ((MeldariaApplication) context.getApplicationContext()).getLastConnectedDeviceId() != 0;
			    if(!connected) {
				timer.setRemaining(0);
				rootView.post(new Runnable() {
				    @Override
				    public void run() {
					timer.cancel();

					final Spanned spanned = Html.fromHtml(checkWifiSuggestion);
					rootView.post(new Runnable() {
					    @Override
					    public void run() {
						suggestionView.setText(spanned);
						suggestionView.setVisibility(View.VISIBLE);
						numberView.setVisibility(View.GONE);
						textsContainer.setVisibility(View.GONE);
					    }
					});

				    }
				});
				// Only a run begun by start opens the warning dialog; a run from startSuggestion
				// shows only the suggestion text.
				if(!suggesting) {
				    MeldariaApplication applicationContext = (MeldariaApplication)context.getApplicationContext();
				    Resources resources = applicationContext.getResources();
				    applicationContext.showMessageDialog(Html.fromHtml(resources.getString(R.string.$connection_progress_view$_internet_warning)), null, null);
				}
			    } else {
				timer.setRemaining(60);
				
			    }
			    clearSpans(internetText);
			    clearSpans(wifiText);
			    clearSpans(wifiDirectText);
			    applySmallSize(wifiText);
			    applySmallSize(wifiDirectText);
			    applyForegroundColor(internetText);
			    updateText();
			    break;
		    }
		}
		// Shows remaining after any stage change, e.g. 7 after tick 8 with Wi-Fi Direct, or 60
		// after a successful check.
		setNumber(remaining);
	    }
	}

	@Override
	public final void onFinish() {
	    // finished is cleared at each start, so each expiry of a run shows the suggestion once.
	    if(!finished) {
		final Spanned spanned = Html.fromHtml(checkWifiSuggestion);
		rootView.post(new Runnable() {
		    @Override
		    public void run() {
			suggestionView.setText(spanned);
			suggestionView.setVisibility(View.VISIBLE);
			numberView.setVisibility(View.GONE);
			textsContainer.setVisibility(View.GONE);
		    }
		});
	    }
	    finished = true;
	}

	public final int getRemaining() {
	    return remaining;
	}

	public final void setRemaining(int remaining) {
	    this.remaining = remaining;
	}

	public final void setTicks(int ticks) {
	    this.ticks = ticks;
	}

    }

}
