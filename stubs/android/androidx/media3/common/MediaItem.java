/* Stand-in for media3's MediaItem, which no registry here serves: an item is its URI. */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /**
     * This public field exists only in this stub; media3 keeps the URI in localConfiguration.
     */
    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}
