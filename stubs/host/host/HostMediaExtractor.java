/*
 * The device's media extractor: Robolectric's, told by HostMedia what each file holds, and
 * reading a sample into the buffer the way the platform does (at the offset, position and limit
 * around the sample), so that the muxer that is handed the buffer writes that sample.
 */
package host;

import android.media.MediaExtractor;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

@Implements(MediaExtractor.class)
public class HostMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        // Only this path overload consults HostMedia; a source opened another way gets no track
        // from it.
        HostMedia.describe(path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        buffer.clear();
        buffer.position(offset);
        int size = super.readSampleData(buffer, offset);
        if (size >= 0) {
            buffer.limit(offset + size);
            buffer.position(offset);
        }
        return size;
    }
}
