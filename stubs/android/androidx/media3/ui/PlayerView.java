/*
 * Stand-in for media3's PlayerView, which no registry here serves: a frame holding the
 * player and the SurfaceView video would be drawn on. The stand-in player draws nothing.
 */
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private Player player;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        // Only stores it; media3's PlayerView also gives the player its video surface, which never
        // happens here.
        this.player = player;
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }
}
