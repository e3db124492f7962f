/*
 * Shows a small media player panel whose play/pause, next-track and repeat-mode buttons drive
 * ParentsBlockService. The panel is shown or hidden according to the app's parents-block tab and
 * the service state. onCreateView inflates a layout, restores the saved repeat mode, wires the
 * button listeners, then calls updatePlayerState. Each handler looks the service up again, asks it
 * to act, then calls updateUi, which posts a refresh of the track text, the selected states and
 * the repeat icon to the view's thread. The repeatMode field is the state shared by all handlers
 * and the refresh.
 */
package ru.meldaria.android.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.activity.MainActivity;
import ru.meldaria.android.app.image.Constants;
import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.android.app.share.FileShareServer;
import ru.meldaria.android.app.upnp.ActionInvocationProcessor.InvocationCallback;
import ru.meldaria.android.player.PlaylistPlayer.RepeatMode;
import ru.meldaria.android.util.FormatUtils;
import ru.meldaria.model.Tab;

/**
 * repeatMode is changed in place by the repeat button and read by every handler and by the posted
 * refresh, so a later updateUi always draws the latest mode.
 */
public class MediaPlayerFragment extends BaseFragment {
    static final String TAG = FormatUtils.logTag(MediaPlayerFragment.class);
    
    /** Callback handed to the service when songs are sent to it */
    InvocationCallback invocationCallback;
    /** Mode of song repeating from the scale {@link RepeatMode}*/
    RepeatMode repeatMode;

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Tab.NULL selects the small layout and every other state the full one. Both layouts must
        // contain the ids looked up below, because the casts and listener calls have no null
        // checks.
        final View view = getApp().getParentsBlockState() == Tab.NULL ? inflater.inflate( 
                R.layout.media_player_fragment_small, container, false)
                : inflater.inflate( 
                R.layout.media_player_fragment, container, false);
        
        if (view != null) {
            final Activity activity = getActivity();
            
            // Restores the mode that the repeat button saves under the same
            // "media_player_repeat_mode" key. On first run the default is NO_REPEAT's ordinal.
            repeatMode = RepeatMode.ofIndex(getApp().loadInt("media_player_repeat_mode",
                    RepeatMode.NO_REPEAT.ordinal()));
            
            /* pause or resume current song */
            ImageButton songPlayButton = (ImageButton) view
                    .findViewById(R.id.media_player_main_button);
            
            songPlayButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The service is looked up on every click rather than cached, so a service
                    // that is missing at click time only produces a logged warning.
                    final ParentsBlockService service = getApp().getService(
                            ParentsBlockService.class);
                    if (service == null) {
                        Clog.w(TAG, "can-not-fire-update-state[parents-block-service is null]");                        
                    } else {
                        // Uses the fragment's current view, which shadows the view captured at
                        // inflation.
                        final View view = getView();
                        if (view == null) {
                            Clog.w(TAG, "can-not-fire-update-state[view is null]");                        
                        } else {
                            String currentSongPath = ParentsBlockService.
            				        getSongsUri(getApp(), service);
							
                            // When isNotificationsEnabled is true the button continues playback:
                            // it resumes if the service already holds a song uri, otherwise it
                            // starts the path from getSongsUri with the current repeat mode. When
                            // it is false the button pauses.
                            if(service.isNotificationsEnabled()) {	
                            	if(service.getSongUri() != null) {
                            		service.resumeSong(null, null);                            		
                            	} else {
                            		service.playSongUris(new String[]{currentSongPath}, repeatMode, null, 
                            		        invocationCallback);
                            	}
                            } else {
                            	service.pauseSong(null, null);
                            	
                            	// Outside the settings tab the player is hidden after pausing. On
                            	// the settings tab it stays visible.
                            	if (getApp().getParentsBlockState() != Tab.SETTINGS) {
                            	    hideFragment(getActivity());
                            	}
                            }
                            
                            // The refresh shows the path computed before the service call, not one
                            // read afterwards.
                            updateUi(activity, view, currentSongPath);
                        }
                    }
                }
            });
            
            /* select next song in playlist */
            ImageButton playNextTrackButton = (ImageButton) view
                    .findViewById(R.id.media_player_next_track_button);
            
            playNextTrackButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	// A null service is only logged here; the playlist null check below then turns
                	// the click into a no-op.
                	final ParentsBlockService service = getApp().getService(ParentsBlockService.class);
                	if (service == null) {
                        Clog.w(TAG, "can-not-click-onto-media-player-next-track-button"
                        		+ "[parents-block-service is null]");                        
                		
                	}

                	final FileShareServer playlist;
                    if (service != null)
                        playlist = service.getPlaylist();
                    else
                        playlist = null;

                    if (playlist != null) {
                        final Constants tracker = playlist.getTracker();
                        final File track = playlist.getCurrentFile();
                        if (track != null) {
                        	final File trackDir = track.getParentFile();
                        	if(trackDir != null) {
                        		// Candidates are the siblings of the current track in its
                        		// directory. listFiles returns null when the directory cannot be
                        		// listed, and the check below covers that.
                        		File[] files = trackDir.listFiles(new FileFilter() {
									public final boolean accept(File pathname) {
                                        /* with a tracker only audio files are taken */
                                        return tracker == null
                                                || pathname.getName().endsWith(".mp3")
                                                || pathname.getName().endsWith(".ogg");
									}
	                        	});
                        		
								if (files != null && files.length != 0) {
                        			// Sorting gives a fixed order so that "next" means the
                        			// following name; File ordering compares path names.
                        			Arrays.sort(files);
                        			
                        			// index stays -1 when the current track is not among the
                        			// filtered files, for example a .wav file playing while a
                        			// tracker limits the list to .mp3 and .ogg.
                        			int index = -1;
                        			for (int i = 0; i < files.length; i++) {
                        				if (files[i].equals(track)) {
                        					index = i;
                        					break;
                        				}
                        			}
                        			
                        			// A track missing from the list falls back to the first sorted
                        			// file, and the handler returns early.
                        			if (index < 0) {
                                        File[] f = new File[] {
                                            files[0]
                                        };
                            
                                        service.sendSongFiles(f, repeatMode, invocationCallback);
                                        updateUi(activity, view, ParentsBlockService.joinPaths(f));
                                        return;
                        			}
                        			// Wrap-around: with files [a.mp3, b.mp3, c.mp3] and c.mp3
                        			// playing, index 2 equals length - 1, so a.mp3 is sent. Only
                        			// this case and the not-found case pass invocationCallback.
                        			if (index == files.length - 1) {
                                        File[] f = new File[] {
                                            files[0]
                                        };

                                        service.sendSongFiles(f, repeatMode, invocationCallback);
                                        updateUi(activity, view, ParentsBlockService.joinPaths(f));
                        			} else if (index == 0 && files.length == 1) {
                                        File[] f = new File[] {
                                            files[0]
                                        };
                            
                                        service.sendSongFiles(f, repeatMode, null);
                                        updateUi(activity, view, ParentsBlockService.joinPaths(f));
                        			} else {
                        				// Ordinary step: with b.mp3 playing, index 1 selects
                        				// files[2], which is c.mp3, sent without a callback.
                        				File[] f = new File[] {
                        						files[index + 1]
                        				};
                            		
	                                    service.sendSongFiles(f, repeatMode, null);
	                                    updateUi(activity, view, ParentsBlockService.joinPaths(f));
                                }
                            }
                        }
                    }   
                    }
                }
            });
            
            /* select repeat mode */
            ImageButton repeatModeImgButton = (ImageButton) view
                    .findViewById(R.id.media_player_fragment_$retry_mode$_image_button);
            
            repeatModeImgButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final ParentsBlockService service = getApp().getService(ParentsBlockService.class);
                    if (service == null) {
                        Clog.w(TAG, "can-not-click-onto-media-player-next-track-button"
                        		+ "[parents-block-service is null]");                        
                    }
                    
                    // The repeat mode cannot change while the service has no song uri loaded. The
                    // click is ignored and the stored mode is left as it was.
                    if ((service != null ? service.getSongUri() : null) == null) {
                        return;
                    }
                    
                    // Moves to the next mode by ordinal; what follows the last constant is decided
                    // by RepeatMode.ofIndex. The field changes even when the activity is null
                    // below, but the new mode is then neither pushed to the service nor saved.
                    repeatMode = RepeatMode.ofIndex((repeatMode.ordinal() + 1));
                    Activity activity = getActivity();
                    if (activity != null) {                        
                        service.setRepeatMode(repeatMode);
                        getApp().saveInt("media_player_repeat_mode", repeatMode.ordinal());
                        String currentSongPath = 
                                ParentsBlockService.getSongsUri(getApp(), service);
                        // This view is the one inflated in onCreateView, captured by the anonymous
                        // listener, not a fresh getView().
                        updateUi(activity, view, currentSongPath);
                    }                                                    
                }
            });
        
                /* listen to the child */
                ImageButton listenToTheChild = findView(
                        view, R.id.media_player_fragment_$remote_listen$_image_button);
                // These two buttons stay disabled and get no listener.
                listenToTheChild.setEnabled(false);
            
                /* sound level */
                ImageButton soundLevelButton = findView(
                        view, R.id.media_player_fragment_$sound_level$_image_button);
                soundLevelButton.setEnabled(false);
            
            // Applies the show/hide rule at once from the current service state.
            updatePlayerState();
        }
        
        return view;
    }
    
    /* Update state and text of media player.
    * Show or hide fragment with media player according to
    * the player state and the settings tab */
    public final void updatePlayerState() {

        // getApp can be null when the fragment is not attached. In that case the method only logs.
        if(getApp() == null) {
            Clog.w(TAG, "can-not-fire-update-state[app is null]");
        } else {
            // The cast assumes the host is MainActivity. getActivity is null when the fragment is
            // detached, and that case is checked further down.
            final MainActivity activity = (MainActivity) getActivity();
            final ParentsBlockService service = getApp().getService(
            		ParentsBlockService.class);
            if (service == null) {
                Clog.w(TAG, "can-not-fire-update-state[parents-block-service is null]");                
            }
            
            // This runs even when the service is null, and that null is passed to getSongsUri.
            String currentSongPath = 
		            ParentsBlockService.getSongsUri(getApp(), service);
			

            // The player is hidden only when a service exists, notifications are enabled and the
            // tab is not SETTINGS. Every other combination, including a missing service, shows the
            // player and refreshes it.
            if (service != null && service.isNotificationsEnabled() 
            		&& (getApp().getParentsBlockState() != Tab.SETTINGS)) {
	            // Anything thrown while hiding is logged at info level and swallowed, so a state
	            // update does not propagate the error to its caller.
	            try {
	                hideFragment(activity);
	            } catch(Throwable e1) {
	                Clog.i(TAG, e1);
	            }
            } else {
                try {
                    if (activity == null) {
                        Clog.w(TAG, "can-not-show-fragment[activity is null]");
                    } else {
                    	try {
		                    // A show transaction is committed on every call, even if the fragment
		                    // is already visible. commit schedules the change for the fragment
		                    // manager rather than applying it immediately.
		                    final android.support.v4.app.FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
		                    t.show(this);
		                    t.commit();
                    	} catch (Throwable e) {
                    		Clog.e(TAG, e);
                    	}
                    }
                } catch (Throwable e) {
                    Clog.i(TAG, e);
                }
                
	            // The refresh needs both a view and an activity; when either is missing the show
	            // step above still runs and only the refresh is skipped.
	            View view = getView();
	            if (view == null) {
	                Clog.w(TAG, "can-not-fire-update-state[view is null]");
	            } else if (activity == null) {
                    Clog.w(TAG, "can-not-fire-update-state[activity is null]");
	            } else {
	        		updateUi(activity, view, currentSongPath);
	            }
            }
        }
    }
    
    /**
     * Hides through a committed transaction. It is called by the play button after pausing outside
     * settings, and by updatePlayerState.
     */
    private void hideFragment(final FragmentActivity activity) {
        if (activity == null) {
            Clog.w(TAG, "can-not-hide-fragment[activity is null]");
        } else {
            final android.support.v4.app.FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
            t.hide(this);
            t.commit();
        }
    }

    /**
     * Works on whatever view it is given: the repeat handler passes the inflated view, the other
     * callers pass getView().
     */
    private void updateUi(final Activity activity, final View view, final String uri) {
        if (view == null) {
            Clog.w(TAG, "can-not-update-ui-state[view is null]");
        } else if (activity == null) {
            Clog.w(TAG, "can-not-update-ui-state[activity is null]");
        } else {
    		// Posting runs the changes on the view's UI thread after the current event. The
    		// service state is read when the runnable runs, while the text uses the uri captured
    		// when it was posted.
    		view.post(new Runnable() {
    
    			@Override
    			public void run() {
    	               final ParentsBlockService service = getApp().getService(
    	                		ParentsBlockService.class);
    	                if (service == null) {
    	                    Clog.w(TAG, "can-not-update-ui-state[parents-block-service is null]");    	                    
    	                }
    	                
                	    ImageButton btnPlayPause = (ImageButton) view.
    	                    	findViewById(R.id.media_player_main_button);
                   	
    	                TextView trackName = 
    	                        (TextView) view.findViewById(R.id.media_player_current_track_text);

                    // The text is set to the uri exactly as received, whatever getSongsUri
                    // returned.
                    trackName.setText(uri);    				
				
    	                // The track text and the play/pause button get the same selected flag, set
    	                // to true when there is no service or notifications are disabled, so the
    	                // two always switch look together.
    	                if(service != null && service.isNotificationsEnabled()) {
	            			trackName.setSelected(false);
	                    	btnPlayPause.setSelected(false);
    	                } else {
	            			trackName.setSelected(true);
	                    	btnPlayPause.setSelected(true);
    	                }
    	                
    	                ImageButton retryModeImgButton = (ImageButton) view.
    							findViewById(R.id.media_player_fragment_$retry_mode$_image_button);
    					// Chooses one of three drawables from the repeatMode field as it stands
    					// when the runnable runs.
    					switch(repeatMode) {
    	                	case NO_REPEAT:
    	                		retryModeImgButton.setImageDrawable(activity.getResources().
    	                				getDrawable(R.drawable.media_player_no_retry_track));
    	                		break;
    	                	case REPEAT_ONE:
    	                		retryModeImgButton.setImageDrawable(activity.getResources().
    									getDrawable(R.drawable.media_player_retry_track));
    	                		break;
    	                	case REPEAT_ALL:
    	                		retryModeImgButton.setImageDrawable(activity.getResources().
    									getDrawable(R.drawable.media_player_retry_all_tracks));    	                		
    	                }
    				}            				
            		});
        }
    }
}
