/*
 * The device's media part, which Robolectric lacks: what each video file holds, told to
 * Robolectric's MediaExtractor and MediaMetadataRetriever when the app opens the file.
 *
 * A file written from a phone's fragment holds one video track whose sample is the fragment's
 * bytes, FRAGMENT_US long (the phones send one-second fragments). A file the muxer wrote holds
 * one video track of the samples written to it, lasting to its last sample's time plus one
 * fragment; copies of it (a saved replay) are known by their content.
 */
package host;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public final class HostMedia {
    public static final long FRAGMENT_US = 1_000_000L;

    private static final Map<String, Long> muxedDurationsUs = new ConcurrentHashMap<>();
    private static final Set<String> described = ConcurrentHashMap.newKeySet();

    private HostMedia() {
    }

    /** Records how long the file a muxer has just finished lasts. */
    static void muxed(File file, long durationUs) {
        try {
            muxedDurationsUs.put(digest(Files.readAllBytes(file.toPath())), durationUs);
        } catch (IOException ignored) {
            // an output that cannot be read back is described as a fragment
        }
    }

    /** Tells Robolectric what the file at path holds, once per path. */
    static void describe(String path) {
        File file = new File(path);
        if (!file.isFile() || !described.add(path)) return;
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return;
        }
        long durationUs = muxedDurationsUs.getOrDefault(digest(bytes), FRAGMENT_US);
        // Every file becomes one 1280×720 video/avc track whose sample data is the raw file bytes,
        // whatever they contain, where the platform reads format and samples from the file's
        // container; a file the muxer never reported lasts one fragment.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationUs / 1000));
    }

    private static String digest(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
