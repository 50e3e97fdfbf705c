/*
 * The device's media muxer: Robolectric's, which writes the samples' bytes to the output file,
 * plus the length of what it wrote (its last sample's time plus one fragment), given to HostMedia
 * when the muxer stops.
 */
package host;

import android.media.MediaMuxer;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMuxer.class)
public class HostMediaMuxer extends ShadowMediaMuxer {
    private static final Map<Long, String> paths = new ConcurrentHashMap<>();
    private static final Map<Long, Long> lastSampleUs = new ConcurrentHashMap<>();

    @RealObject private MediaMuxer muxer;

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        paths.put(ReflectionHelpers.<Long>getField(muxer, "mNativeObject"), path);
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer buffer,
            int offset, int size, long presentationTimeUs, int flags) {
        lastSampleUs.merge(nativeObject, presentationTimeUs, Math::max);
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, buffer, offset, size, presentationTimeUs, flags);
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        ShadowMediaMuxer.nativeStop(nativeObject);
        String path = paths.remove(nativeObject);
        Long last = lastSampleUs.remove(nativeObject);
        // Length is the latest sample time plus one fragment (a last sample at 4 s gives 5 s); a
        // muxer stopped without samples records nothing, so HostMedia gives its file one fragment.
        if (path != null && last != null) HostMedia.muxed(new File(path), last + HostMedia.FRAGMENT_US);
    }
}
