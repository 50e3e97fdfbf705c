/* Stand-in for media3's PlaybackParameters, which no registry here serves: the playback speed. */
package androidx.media3.common;

public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        // No check here; media3 rejects a speed that is not above zero.
        this.speed = speed;
    }
}
