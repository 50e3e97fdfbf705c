/* The device's metadata retriever: Robolectric's, told by HostMedia what each file holds. */
package host;

import android.media.MediaMetadataRetriever;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        // Only path sources get HostMedia's duration here.
        HostMedia.describe(path);
        super.setDataSource(path);
    }
}
