/*
 * Turns baby events from the history database into alert sounds, vibration and remote microphone
 * listening on the parents' side. onCreateView registers an AlertEventListener, and each added
 * event is handled 100 ms later on the fragment's view: a cry plays the siren or starts listening,
 * motion feeds a 10-second rate counter that sets the vibration strength and plays the siren or
 * the bell, and noise starts a 10-second listening window. The media players are static, so all
 * instances share them; each is created lazily under the class lock and rebuilt after an
 * IllegalStateException marks it failed. A remote disconnect schedules a looping cricket sound,
 * which a reconnect stops and cancels. micTimerEnd gates listening starts and stops, so a timed
 * window cannot be cut short by a call with a non-zero interval.
 */
package ru.meldaria.android.app.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.melmevia.bm.R;

import org.dalvaren.android.LocalService;
import org.mivetra.Clog;

import ru.meldaria.model.BabyEvent;
import ru.meldaria.android.app.history.EventListener;
import ru.meldaria.android.app.history.HistoryDatabase;
import ru.meldaria.android.app.history.record.EventRecord;
import ru.meldaria.android.app.image.RunnableWrapper;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.upnp.MediaRenderer;
import ru.meldaria.android.app.upnp.MediaStreamRedirector;
import ru.meldaria.android.app.upnp.StateInfo;
import ru.meldaria.android.callback.Callbacks;
import ru.meldaria.android.util.FormatUtils;

/**Base fragment of the parents block. Plays alert sounds on baby events and controls remote microphone listening.
 */
public abstract class ParentsBlockAlertFragment extends BaseFragment implements ParentsBlockService.StatusListener {
  /** Tag for logging purposes */
  private static final String TAG = FormatUtils.logTag(ParentsBlockAlertFragment.class);
  /**Whether the remote side is connected.*/
  private boolean remoteActive;
  /**Is microphone listening mode active*/
  private boolean micListening;
  /**Time until which the microphone listening state is kept.*/
  private long micTimerEnd;
  /**
   * Static players shared by every instance; each has a volatile failed flag, set when a call
   * throws IllegalStateException, so the next use releases the player and builds a new one under
   * the class lock.
   */
  private static MediaPlayer sirenPlayer;
  private static volatile boolean sirenFailed;
  /**
   * Wall-clock time of the last siren start; the siren restarts only once more than 10 s have
   * passed since then.
   */
  private static long lastSirenTime;
  private static MediaPlayer bellPlayer;
  private static volatile boolean bellFailed;
  private static MediaPlayer cricketPlayer;
  private static volatile boolean cricketFailed;
  /**
   * Kept static so a new view can remove the listener that an earlier instance registered before
   * adding its own.
   */
  private static AlertEventListener listener;
  /**Earliest time of the next vibration on motion.*/
  private long nextVibrationTime;
  /**Whether the remote side is connected.*/
  @Override public boolean isRemoteActive(){return remoteActive;}
  /**Whether the remote microphone is being listened.*/
  protected final boolean isListening(){return micListening;}
  /**
   * Shared by all instances and reset each time a view is created.
   */
  private static EventRateCounter eventCounter = new EventRateCounter();
  /**
   * If the service is already running, this fragment becomes its status listener at once;
   * otherwise the passed listener is set once the app reports that the service exists.
   */
  protected final void listenToService(final ParentsBlockService.StatusListener listener){
    ParentsBlockService service = getApp().getService(ParentsBlockService.class);
    if(service!=null){
      service.setStatusListener(this);
    }else{
      getApp().addServiceListener(ParentsBlockService.class, new Callbacks.ServiceListener(){
        /**{@inheritDoc}*/
        @Override public void onService(LocalService service){
          ((ParentsBlockService)service).setStatusListener(listener);
        }});
    }
  }
  /**
   * The service holds a single status listener slot, so clearing it here detaches whatever
   * listener was set; nothing happens when the service is not running.
   */
  protected final void unsubscribeService(){
    ParentsBlockService service  = getApp().getService(ParentsBlockService.class);
    if(service!=null) service.setStatusListener(null);
    return;
  }
  /**
   * info must not be null; only the camera picture of the footer is refreshed, and a missing
   * footer is just logged.
   */
  protected final void updateFooter(final StateInfo info){
    MainFooterFragment footer = (MainFooterFragment)getFragmentManager()
      .findFragmentById(R.id.main_footer);
    if(footer==null) Clog.w(TAG, "main-footer-fragment-is-null");
    else{
      footer.updateCameraPicture(info.getCameraActive());
    }
    return;
  }
  @Override public void onPlay(){}
  @Override public void onStopPlay(){}
  /**
   * remoteActive is cleared first; the cricket and the disconnect mark happen only when the
   * ringtone-on-disconnect setting is on.
   */
  @Override public void onRemoteDisconnected(){
    remoteActive = false;
    if(getApp().isRingtoneOnDisconnect()){
      // The task name is the same one onRemoteConnected cancels, so a reconnect within 10 s stops
      // the cricket before it ever starts.
      getApp().scheduleTask("$cricket-task$", RunnableWrapper.wrap(new Runnable(){
        /**{@inheritDoc}*/
        @Override public void run(){
          // The unlocked test skips the lock in the common case; inside the lock the test repeats,
          // a failed player is released, and a new one is created.
          if(cricketPlayer==null||cricketFailed){
            synchronized(ParentsBlockAlertFragment.class){
              if(cricketFailed&&cricketPlayer!=null){try{cricketPlayer.release();}catch(Throwable t){Clog.wtf(TAG, t);}cricketPlayer = null;}
              if(cricketPlayer==null){cricketPlayer = createPlayer(R.raw.cricket);cricketFailed = false;}
            }
          }
          if(cricketPlayer==null) Clog.w(TAG, "can-not-play-cricket[cricket-player is null]");
          else
            try{
              // Looping is set here because createPlayer always returns a non-looping player;
              // starting only when idle keeps repeated runs from restarting the sound.
              if(cricketPlayer.isPlaying()==false){
                cricketPlayer.setLooping(true);
                cricketPlayer.start();
              }
            }catch(IllegalStateException inst){
              Clog.w(TAG, "cricket-player-in-illegal-state[try-to-reinitialize-on-next-call]");
              cricketFailed = true;
            }catch(Throwable t){
              Clog.wtf(TAG, t);
            }
        }}), 10, TimeUnit.SECONDS);
      getApp().markRemoteDisconnected();
    }
  }
  /** {@inheritDoc} */
  @Override public void onRemoteConnected(){
    // The sound is stopped and the pending task is cancelled, so a cricket scheduled before the
    // reconnect cannot start afterwards.
    remoteActive = true;
    stopCricket();
    getApp().cancelTask("$cricket-task$");
    getApp().setRemoteConnected(true);
  }
  protected final void stopVideoStream(){
    ParentsBlockService service  = getApp().getService(ParentsBlockService.class);
    if(service!=null){
      MediaStreamRedirector redirector = service.getVideoStreamer();
      if(redirector!=null)
        redirector.stop();
    }
  }
  /**Stop cricket player sound immediately.*/
  public static void stopCricket(){
    // The static field is read once into a local, so a concurrent swap of the player cannot affect
    // the null check and the calls that follow.
    MediaPlayer player = cricketPlayer;
    if(player!=null){
      try{
        if(player.isPlaying())
          player.stop();
      }catch(IllegalStateException inst){
        Clog.w(TAG, "cricket-player-in-invalid-state[set-err-mark]");
        cricketFailed = true;
      }catch(Throwable t){
        Clog.wtf(TAG, t);
      }
    }
  }
  /**Pause siren sound (if plays).*/
  protected static void pauseSiren(){
    // Pausing keeps the playback position; the siren path seeks to 0 before every start.
    MediaPlayer player = sirenPlayer;
    if(player!=null){
      try{
        if(player.isPlaying())
          player.pause();
      }catch(IllegalStateException inst){
        Clog.w(TAG, "siren-player-in-invalid-state[set-err-mark]");
        sirenFailed = true;
      }catch(Throwable t){
        Clog.wtf(TAG, t);
      }
    }
  }
  /**Creates a non-looping player at full volume, or null on failure.*/
  private MediaPlayer createPlayer(int resource){
    MediaPlayer player = null;
    try{
      // MediaPlayer.create returns null on failure; that case and any exception both end in a null
      // result.
      MediaPlayer created = MediaPlayer.create(getActivity(), resource);
      if(created!=null){
        created.setOnErrorListener(new MediaPlayer.OnErrorListener(){
          /**{@inheritDoc}*/
          @Override public boolean onError(MediaPlayer mp, int what, int extra){
            // Returning false leaves the error unhandled by this listener.
            return false;
          }});
        if(created.isLooping()) created.setLooping(false);
        created.setVolume(1, 1);
        player = created;
      }
    }catch(Throwable t){
      Clog.e(TAG, t);
    }
    return(player);
  }
  /**
   * interval is in milliseconds. With interval 0 the gate never blocks; for example, noise at t
   * sets micTimerEnd to t+10000, a second noise at t+4000 returns early, and one at t+12000
   * extends the window.
   */
  protected final void startListening(long interval){
    View fragmentView = getView();
    if(fragmentView!=null){
      ImageButton speakerBtn = findView(fragmentView, R.id.parents_block_fragment_$speaker$_button);
      if(speakerBtn!=null){
        // The icon update is posted before the gate, so it happens even when the call returns
        // early.
        speakerBtn.post(new SpeakerIconAltRunnable(this, speakerBtn));
      }
    }
    if(micTimerEnd>System.currentTimeMillis()&&interval>0)return;
    micTimerEnd = System.currentTimeMillis()+interval;
    ParentsBlockService service  = getApp().getService(ParentsBlockService.class);
    if(service==null){
      Clog.w(TAG, "can-not-listen-remote-mic[parents-block-service is null]");
    }else if(micListening==false){
      micListening = true;
      MediaRenderer renderer = service.getMediaRenderer();
      service.listenMic(0, renderer.getStreamUrl());
      renderer.start();
    }
  }
  /**
   * Uses the same gate as startListening: with interval > 0 a stop is refused while a window is
   * still open, and with interval 0 it always proceeds.
   */
  protected final void stopListening(long interval){
    View fragmentView = getView();
    if(fragmentView!=null){
      final ImageButton speakerBtn = findView(fragmentView, R.id.parents_block_fragment_$speaker$_button);
      if(speakerBtn!=null) speakerBtn.post(new SpeakerIconRunnable(this, speakerBtn));
    }
    if(micTimerEnd>System.currentTimeMillis()&&interval>0){
      Clog.v(TAG, "can-not-stop-listen-mic[last-mic-timer not expired]");
      return;
    }
    // micTimerEnd is updated before the activity check, so it changes even when the fragment is
    // detached.
    micTimerEnd = System.currentTimeMillis()+interval;
    if(getActivity()==null){Clog.w(TAG, "can-not-stop-listen-remote-mic[activity is null]");return;}
    ParentsBlockService service = getApp().getService(ParentsBlockService.class);
    if(service==null){
      Clog.w(TAG, "can-not-stop-listen-remote-mic[parents-block-service is null]");
    }else if(micListening==true){
      stopMicService();
      micListening = false;
    }
  }
  /**
   * Mutes channel 0 and stops the renderer without touching micListening, so callers must keep
   * that flag in step themselves.
   */
  protected final void stopMicService(){
    ParentsBlockService service = getApp().getService(ParentsBlockService.class);
    if(service==null){
      Clog.w(TAG, "can-not-stop-listen-remote-mic[parents-block-service is null]");
    }else{
      service.muteMic(0);
      MediaRenderer renderer = service.getMediaRenderer();
      if(renderer!=null) renderer.stop();
    }
  }
  /**
   * Removes the history and service listeners, then stops listening with a zero interval so a
   * running timer cannot block it, and stops the remote mic and renderer whether or not
   * micListening is set. Failures are only logged.
   */
  @Override public void onDestroyView(){
    super.onDestroyView();
    try{
      HistoryDatabase db = getApp().getHistoryDatabase();
      unregisterListener(db);
      unsubscribeService();
      stopListening(0);
    }catch(Throwable t){Clog.wtf(TAG, t);}
    try{
      stopMicService();
    }catch(Throwable t){Clog.wtf(TAG, t);}
  }
  /**
   * Clears the motion counter and replaces the shared listener, so at most one AlertEventListener
   * stays registered with the database.
   */
  @Override public View onCreateView(LayoutInflater inflater,
    ViewGroup container, Bundle savedInstanceState){
    HistoryDatabase db = getApp().getHistoryDatabase();
    eventCounter.reset();
    unregisterListener(db);
    listener = new AlertEventListener();
    db.addListener(listener);
    return super.onCreateView(inflater, container, savedInstanceState);
  }
  private static void unregisterListener(HistoryDatabase db){
    if(db!=null&&listener!=null) db.removeListener(listener);
  }
  /**Counts events that happened within the last 10 seconds.*/
  private static final class EventRateCounter{
    /**
     * The number of stored timestamps inside the window, including the newest one after record
     * runs.
     */
    private int count;
    private long windowMillis;
    private List<Long> timestamps;
    private EventRateCounter(){
      windowMillis = TimeUnit.SECONDS.toMillis(10);
      timestamps = new ArrayList<Long>();
    }
    /**
     * For example, records at 0, 4000, 9000 and 15000 ms: at 15000 the last gap of 6000 is within
     * the window, the scan keeps only 9000, and the result is count 2 with list [9000, 15000]. A
     * gap over 10000 ms starts again at 1.
     */
    public void record(){
      long currentTimemillis = System.currentTimeMillis();
      if(this.timestamps.isEmpty()){
        this.timestamps.add(currentTimemillis);
        count = 1;
      }else{
        int lastIndex = this.timestamps.size()-1;
        long lastTimestamp = this.timestamps.get(lastIndex);
        if(currentTimemillis-lastTimestamp>windowMillis){
          timestamps.clear();
          timestamps.add(currentTimemillis);
          count = 1;
        }else{
          count = 0;
          // Timestamps are in ascending order, so scanning from the newest can stop at the first
          // one outside the window.
          for(int i=timestamps.size()-1;i>=0;i--){
            if(currentTimemillis-timestamps.get(i)<=windowMillis){count++;}
            else break;
          }
          List<Long> recent = null;
          if(count>0) recent = new ArrayList<Long>(timestamps.subList(timestamps.size()-count, timestamps.size()));
          timestamps.clear();
          if(recent!=null)timestamps.addAll(recent);
          count++;
          timestamps.add(currentTimemillis);
        }
      }
    }
    public int getCount(){
      return count;
    }
    /**
     * Only the list is cleared; the next record sees an empty list and sets count to 1.
     */
    public void reset(){
      timestamps.clear();
    }
  }
  /**Reacts to new history events with sounds, vibration or microphone listening.*/
  private final class AlertEventListener implements EventListener{
    /**
     * The event code is mapped before any other check, and the handling is posted 100 ms later on
     * the view; when the view is null the event is dropped.
     */
    @Override public void onEventAdded(final EventRecord record){
      final BabyEvent babyEvent = BabyEvent.fromIndex(record.getEventCode());
      View fragmentView = getView();
      if(fragmentView!=null){
        if(record==null){
          Clog.w(TAG, "can-not-on-new-event[event is null]");
        }
        fragmentView.postDelayed(new Runnable(){
          /**{@inheritDoc}*/
          @Override public void run(){
            // Only CRY, MOTION and NOISE have cases; any other event does nothing.
            switch(babyEvent){
              case CRY:
                // The siren-on-cry setting defaults to true; when it is off, a cry starts
                // listening with interval 0 instead.
                if(getApp().loadBoolean("$ringtone-on-cry$", true)){
                  if(sirenPlayer==null||sirenFailed){
                    synchronized(ParentsBlockAlertFragment.class){
                      if(sirenFailed&&sirenPlayer!=null){
                        try{sirenPlayer.release();}catch(Throwable t){Clog.wtf(TAG, t);}
                        sirenPlayer = null;
                      }
                      if(sirenPlayer==null){
                        sirenPlayer = createPlayer(R.raw.siren);
                        sirenFailed = false;
                      }
                    }
                  }
                  if(sirenPlayer==null) Clog.w(TAG, "can-not-play-siren[siren-player is null]");
                  else
                    try{
                      // The siren plays only when idle and at most once per 10 s across cry and
                      // motion, because both paths share lastSirenTime.
                      if(sirenPlayer.isPlaying()==false&&System.currentTimeMillis()-lastSirenTime>TimeUnit.SECONDS.toMillis(10)){
                        // A paused siren resumes mid-sound, so it is rewound first.
                        sirenPlayer.seekTo(0);
                        sirenPlayer.start();
                        lastSirenTime = System.currentTimeMillis();
                      }
                    }catch(IllegalStateException inst){
                      Clog.w(TAG, "siren-player-in-illegal-state[try-to-reinitialize-on-next-call]");
                      sirenFailed = true;
                    }catch(Throwable t){
                      Clog.wtf(TAG, t);
                    }
                }else{
                  startListening(0);
                }
                break;
              case MOTION:
                // c counts this motion plus any others within 10 s. Vibration happens at most once
                // every 3 s: 2–3 motions give a tap, 4–10 a signal and more than 10 an alert; a
                // lone motion does not vibrate.
                eventCounter.record();
                int c = eventCounter.getCount();
                if(c>1){
                  if(nextVibrationTime<=System.currentTimeMillis()){
                    nextVibrationTime = System.currentTimeMillis()+TimeUnit.SECONDS.toMillis(3);
                    ParentsBlockService service = getApp().getService(ParentsBlockService.class);
                    if(service==null) Clog.d(TAG, "can-not-bzzz[parents-block-service is null]");
                    else if(c>10){
                      //Important event of motion instance
                      service.vibrateAlert();
                    }else if(c>3){
                      service.vibrateSignal();
                    }else{
                      service.vibrateTap();
                    }
                  }
                }
                // Siren on motion defaults to false and the bell to true; only one of the two
                // plays for each motion.
                if(getApp().loadBoolean("$ringtone-on-motion$", false)){
                  if(sirenPlayer==null||sirenFailed){
                    synchronized(ParentsBlockAlertFragment.class){
                      if(sirenFailed&&sirenPlayer!=null){
                        try{sirenPlayer.release();}catch(Throwable t){Clog.wtf(TAG, t);}
                        sirenPlayer = null;
                      }
                      if(sirenPlayer==null){
                        sirenPlayer = createPlayer(R.raw.siren);
                        sirenFailed = false;
                      }
                    }
                  }
                  if(sirenPlayer==null) Clog.w(TAG, "can-not-play-siren[siren-player is null]");
                  else
                    try{
                      if(sirenPlayer.isPlaying()==false&&System.currentTimeMillis()-lastSirenTime>TimeUnit.SECONDS.toMillis(10)){
                        sirenPlayer.seekTo(0);
                        sirenPlayer.start();
                        lastSirenTime = System.currentTimeMillis();
                      }
                    }catch(IllegalStateException inst){
                      Clog.w(TAG, "siren-player-in-illegal-state[try-to-reinitialize-on-next-call]");
                      sirenFailed = true;
                    }catch(Throwable t){
                      Clog.wtf(TAG, t);
                    }
                }else if(getApp().loadBoolean("$bell-on-motion$", true)){
                  if(bellPlayer==null||bellFailed){
                    synchronized(ParentsBlockAlertFragment.class){
                      if(bellFailed&&bellPlayer!=null){
                        try{bellPlayer.release();}catch(Throwable t){Clog.wtf(TAG, t);}
                        bellPlayer = null;
                      }
                      if(bellPlayer==null){
                        bellPlayer = createPlayer(R.raw.bell);
                        bellFailed = false;
                      }
                    }
                  }
                  if(bellPlayer==null) Clog.w(TAG, "can-not-play-bell[bell-player is null]");
                  else
                    try{
                      if(bellPlayer.isPlaying()==false) bellPlayer.start();
                    }catch(IllegalStateException inst){
                      Clog.w(TAG, "bell-player-in-illegal-state[try-to-reinitialize-on-next-call]");
                      bellFailed = true;
                    }catch(Throwable t){
                      Clog.wtf(TAG, t);
                    }
                }
                break;
              case NOISE:
                // Pending records are ignored; other noise events start a 10-second listening
                // window.
                if(!record.isPending()){
                  startListening(TimeUnit.SECONDS.toMillis(10));
                }
            }
          }}, 100);
      }
      return;
    }
  }
}
