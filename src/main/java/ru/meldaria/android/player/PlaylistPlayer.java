/*
 * Plays lists of media URIs through one MediaPlayer with three repeat modes. start() creates the
 * player and its listeners and must come before playback calls; playPlaylist parses text on a
 * one-thread executor, playList stores tracks and mode, and prepareTrack loads a track and calls
 * prepareAsync. The prepared listener starts sound, and the completion listener picks the next
 * track from the shared index, playlist and repeatMode fields. stop() releases the player, after
 * which isStarted() is false.
 */
package ru.meldaria.android.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dalvaren.android.LocalService;
import org.mivetra.Clog;

import ru.meldaria.android.util.FormatUtils;

public class PlaylistPlayer implements Thread.UncaughtExceptionHandler, LocalService {
    public enum RepeatMode {
        NO_REPEAT,
        REPEAT_ONE,
        REPEAT_ALL;

        /**
         * Maps a stored ordinal back to a mode: ofIndex(2) is REPEAT_ALL, while ofIndex(3) or
         * ofIndex(-1) falls back to NO_REPEAT.
         */
        public static RepeatMode ofIndex(int index) {
            RepeatMode[] modes = values();
            if (index >= 0 && index < modes.length) return modes[index];
            return NO_REPEAT;
        }
    }

    private static final String TAG = FormatUtils.logTag(PlaylistPlayer.class);

    private static final Pattern IP_PATTERN = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
    /**
     * Since find() is used with ^ and no multiline flag, a block counts only if it starts with
     * this scheme.
     */
    private static final Pattern RESOURCE_URI_PATTERN = Pattern.compile("^android\\.resource://.*");

    private final Context context;
    private MediaPlayer player;
    private String[] playlist;
    private float volume = 1.0F;
    private RepeatMode repeatMode = RepeatMode.NO_REPEAT;
    private int index;
    /**
     * One worker thread, so playlist requests run one after another in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "media-player-processor");
            thread.setUncaughtExceptionHandler(PlaylistPlayer.this);
            return thread;
        }
    });

    public PlaylistPlayer(Context context) {
        this.context = context;
    }

    @Override
    public boolean start() {
        this.player = new MediaPlayer();
        // Sound begins only here, once prepareAsync finishes; the current volume is applied to
        // both channels of each newly prepared track.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setVolume(PlaylistPlayer.this.volume, PlaylistPlayer.this.volume);
                mediaPlayer.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    int nextIdx = (index + 1);
                    switch (repeatMode) {
                        case REPEAT_ONE: {
                            // Looping is switched on only when it is off.
                            if (!mediaPlayer.isLooping()) mediaPlayer.setLooping(true);
                            break;
                        }
                        case NO_REPEAT: {
                            // Stops after the last track: with three tracks, finishing index 2
                            // gives nextIdx 3, which is not below 3. A null playlist reaches
                            // prepareTrack, which logs and returns.
                            if (playlist == null || nextIdx < playlist.length) {
                                prepareTrack(nextIdx, playlist, RepeatMode.NO_REPEAT);
                            }
                            break;
                        }
                        case REPEAT_ALL: {
                            // Wraps around, so finishing index 2 of three starts index 0.
                            if (playlist != null && nextIdx >= playlist.length) {
                                prepareTrack(0, playlist, RepeatMode.REPEAT_ALL);
                            } else {
                                prepareTrack(nextIdx, playlist, RepeatMode.REPEAT_ALL);
                            }
                            break;
                        }
                    }
                } catch (Throwable error) {
                    Clog.wtf(TAG, error);
                }
            }
        });
        player.setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
        return true;
    }

    @Override
    public synchronized boolean stop() {
        // Returns false when never started or already stopped; synchronized with prepareTrack so
        // the player is not released while a track is being loaded.
        if (player == null) return false;
        this.player.stop();
        this.player.release();
        this.player = null;
        return true;
    }

    @Override
    public boolean isStarted() {
        return this.player != null;
    }

    // Blocks are separated by blank lines; a resource playlist plays the first block, otherwise every block with an IP address is played.
    public final void playPlaylist(final String playListOrSingleTrack, final RepeatMode repeatMode) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Here player is still the MediaPlayer field; without start() this throws and
                    // the request is only logged.
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    String[] lines = playListOrSingleTrack.split("\n\n");
                    // From here on player names this PlaylistPlayer, shadowing the MediaPlayer
                    // field.
                    PlaylistPlayer player = PlaylistPlayer.this;
                    boolean isResourceUri = false;
                    if (lines != null && lines.length != 0)
                        for (String line : lines) {
                            if (RESOURCE_URI_PATTERN.matcher(line).find()) {
                                isResourceUri = true;
                                break;
                            }
                        }
                    if (!isResourceUri) {
                        for (String line : lines) {
                            Matcher m = IP_PATTERN.matcher(line);
                            if (m.find()) {
                                // Each call replaces playlist and resets the MediaPlayer, so a
                                // later matching block takes over from an earlier one.
                                player.playList(line, repeatMode);
                            }
                        }
                    } else {
                        // The first block is played even when the resource URI was found in a
                        // later block.
                        player.playList(lines[0], repeatMode);
                    }
                } catch (Throwable error) {
                    Clog.wtf(TAG, error);
                }
            }
        });
    }

    private boolean playList(String playListOrSingleTrack, RepeatMode repeatMode) {
        try {
            // Each line of the block is one track URI and playback starts at track 0; any error is
            // logged and reported as false.
            this.playlist = playListOrSingleTrack.split("\n");
            this.repeatMode = repeatMode;
            this.prepareTrack(0, playlist, repeatMode);
            return true;
        } catch (Throwable error) {
            Clog.wtf(TAG, error);
        }
        return false;
    }

    private synchronized void prepareTrack(int trackIdx, String[] playlist, RepeatMode repeatMode) throws IOException {
        if (playlist == null) {
            Clog.w(TAG, "can-not-set-datasource-and-prepare[play-list is null]");
            return;
        }
        if (playlist.length == 0) {
            Clog.w(TAG, "can-not-set-datasource-and-prepare[play-list is empty]");
            return;
        }
        if (trackIdx < 0 || trackIdx > playlist.length) throw new IndexOutOfBoundsException();
        Clog.d(TAG, "play [", playlist[trackIdx], "]");
        try {
            this.player.reset();
            this.player.setDataSource(context, Uri.parse(playlist[trackIdx]));
        } catch (IllegalStateException error) {
            this.player.reset();
            this.player.setDataSource(context, Uri.parse(playlist[trackIdx]));
        }
        if (repeatMode == RepeatMode.REPEAT_ONE) {
            this.player.setLooping(true);
        } else {
            this.player.setLooping(false);
        }
        // Set only after the data source is accepted, so a failure leaves index on the previous
        // track.
        index = trackIdx;
        this.player.prepareAsync();
    }

    public final void pause() {
        try {
            if (player != null && player.isPlaying()) player.pause();
        } catch (Throwable error) {
            Clog.wtf(TAG, error);
        }
    }

    public final void resume() {
        try {
            if (player != null && !player.isPlaying()) player.start();
        } catch (Throwable error) {
            Clog.wtf(TAG, error);
        }
    }

    public final void stopPlayback() {
        try {
            if (player != null && player.isPlaying()) player.stop();
        } catch (Throwable error) {
            Clog.wtf(TAG, error);
        }
    }

    public final String getPlaylist() {
        // Tracks are joined with no separator, so tracks a and b come back as "ab", not as the
        // text passed in.
        if (playlist == null) return null;
        StringBuilder b = new StringBuilder();
        for (String s : playlist) {
            b.append(s);
        }
        return b.toString();
    }

    /**
     * The field steers the next onCompletion, and looping on the current track changes at once;
     * without start() the player is null and the error is only logged.
     */
    public final void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        try {
            if (repeatMode == RepeatMode.REPEAT_ONE) {
                player.setLooping(true);
            } else {
                player.setLooping(false);
            }
        } catch (Throwable error) {
            Clog.wtf(TAG, error);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Clog.wtf(TAG, error);
    }
}
