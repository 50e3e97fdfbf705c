/*
 * Stand-in for media3's ExoPlayer, which no registry here serves. It is a player without a
 * renderer: it draws nothing, and keeps the playlist, the current item and position,
 * playWhenReady, the playback state and the listeners.
 *
 * An item's length is the duration of its video track as the platform's MediaExtractor reads
 * it; an item whose file is missing or holds no video track fails with a PlaybackException and
 * the player goes idle. While playing, the position runs on the uptime clock at the playback
 * speed, passes into the next item at the end of one and stops in STATE_ENDED after the last.
 * An ended player stays ended when items are appended, until it is seeked.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class here, whereas media3's ExoPlayer is an interface whose implementation comes from the
 * builder.
 */
public class ExoPlayer implements Player {
    public static final class Builder {
        /**
         * The context is ignored; media3's builder uses it to create the player's components.
         */
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    private final List<MediaItem> items = new ArrayList<>();
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private int state = STATE_IDLE;
    private int index;
    private long itemDurationMs = C.TIME_UNSET;
    private long positionMs;
    private long anchorMs = SystemClock.uptimeMillis();
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private PlaybackParameters parameters = new PlaybackParameters(1f);

    private ExoPlayer() {
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void addMediaItem(MediaItem item) {
        advance();
        items.add(item);
        if (items.size() == 1 && state == STATE_ENDED) enterItem(0, 0);
    }

    public void setMediaItem(MediaItem item) {
        advance();
        items.clear();
        items.add(item);
        enterItem(0, 0);
    }

    public void removeMediaItem(int i) {
        advance();
        items.remove(i);
        if (i < index) {
            index--;
        } else if (i == index) {
            if (index < items.size()) enterItem(index, 0);
            else endPlaylist();
        }
    }

    public void clearMediaItems() {
        advance();
        items.clear();
        endPlaylist();
    }

    public int getMediaItemCount() {
        return items.size();
    }

    public int getCurrentMediaItemIndex() {
        advance();
        return index;
    }

    public void prepare() {
        if (state != STATE_IDLE) return;
        advance();
        if (items.isEmpty()) setState(STATE_ENDED);
        else if (load()) {
            positionMs = Math.min(positionMs, itemDurationMs);
            // Becomes ready inside the call, whereas media3's prepare moves to STATE_BUFFERING and
            // turns ready only once the media has loaded in the background.
            setState(STATE_READY);
        }
    }

    public void stop() {
        advance();
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
        items.clear();
    }

    public void seekTo(long ms) {
        seekTo(index, ms);
    }

    public void seekTo(int i, long ms) {
        advance();
        if (i < 0 || i >= Math.max(1, items.size())) throw new IllegalArgumentException("No item " + i);
        enterItem(i, Math.max(0, ms));
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean play) {
        advance();
        playWhenReady = play;
    }

    public boolean isPlaying() {
        advance();
        return running();
    }

    public int getPlaybackState() {
        advance();
        return state;
    }

    public long getCurrentPosition() {
        advance();
        return positionMs;
    }

    public long getDuration() {
        advance();
        return state == STATE_IDLE ? C.TIME_UNSET : itemDurationMs;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int mode) {
        // Only stored: this stub ends after the last item in every mode, whereas media3 repeats in
        // REPEAT_MODE_ONE and REPEAT_MODE_ALL.
        repeatMode = mode;
    }

    public PlaybackParameters getPlaybackParameters() {
        return parameters;
    }

    public void setPlaybackParameters(PlaybackParameters params) {
        advance();
        parameters = params;
    }

    private boolean running() {
        return state == STATE_READY && playWhenReady;
    }

    /** Brings the position, the current item and the state up to the clock. */
    private void advance() {
        // Position, item changes and the end are computed only when some method calls this, so
        // STATE_ENDED reaches listeners only on the next call, while media3 reports it on its own
        // as playback gets there.
        long now = SystemClock.uptimeMillis();
        if (running()) {
            positionMs += (long) ((now - anchorMs) * parameters.speed);
            while (state == STATE_READY && positionMs >= itemDurationMs) {
                if (index + 1 >= items.size()) {
                    positionMs = itemDurationMs;
                    setState(STATE_ENDED);
                    break;
                }
                long over = positionMs - itemDurationMs;
                index++;
                if (load()) positionMs = over;
            }
        }
        anchorMs = now;
    }

    /** Makes item i current at ms; an idle player only remembers it until prepare. */
    private void enterItem(int i, long ms) {
        index = i;
        positionMs = ms;
        if (state == STATE_IDLE) return;
        if (items.isEmpty()) {
            endPlaylist();
        } else if (load()) {
            positionMs = Math.min(ms, itemDurationMs);
            setState(STATE_READY);
        }
    }

    private void endPlaylist() {
        index = Math.max(0, Math.min(index, items.size() - 1));
        positionMs = 0;
        if (state != STATE_IDLE) setState(STATE_ENDED);
    }

    /** Reads the current item's length; on failure the player goes idle and reports the error. */
    private boolean load() {
        try {
            itemDurationMs = videoDurationMs(items.get(index));
            return true;
        } catch (IOException e) {
            itemDurationMs = C.TIME_UNSET;
            setState(STATE_IDLE);
            int code = e instanceof FileNotFoundException
                    ? PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                    : PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED;
            PlaybackException error = new PlaybackException(e.getMessage(), e, code);
            for (Player.Listener l : listeners) l.onPlayerError(error);
            return false;
        }
    }

    private static long videoDurationMs(MediaItem item) throws IOException {
        File file = new File(String.valueOf(item.uri.getPath()));
        if (!file.isFile()) throw new FileNotFoundException("Source not found: " + item.uri);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            for (int t = 0; t < extractor.getTrackCount(); t++) {
                MediaFormat format = extractor.getTrackFormat(t);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !mime.startsWith("video/")) continue;
                return format.containsKey(MediaFormat.KEY_DURATION)
                        ? format.getLong(MediaFormat.KEY_DURATION) / 1000 : 0;
            }
            throw new IOException("No video track in " + item.uri);
        } finally {
            extractor.release();
        }
    }

    private void setState(int newState) {
        if (newState == state) return;
        state = newState;
        for (Player.Listener l : listeners) l.onPlaybackStateChanged(newState);
    }
}
