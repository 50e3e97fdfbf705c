/*
 * Gives typed access to one camera tile's views: a RelativeLayout root holding a Media3
 * PlayerView, a SeekBar, a border view and four TextViews. Callers inflate R.layout.tile_camera
 * through either overload or pass an existing root to bind. bind looks up the seven child ids in a
 * fixed order and builds the binding only when all are present, otherwise throwing a
 * NullPointerException that names the first absent id.
 */
package com.zalsanix.monitor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.monitor.R;

public final class TileCameraBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final View selBorder;

  @NonNull
  public final TextView tvCam;

  @NonNull
  public final TextView tvGen;

  @NonNull
  public final TextView tvSignal;

  @NonNull
  public final TextView tvStat;

  /**
   * Private, so bind is the only way in and each argument has already passed its null check.
   */
  private TileCameraBinding(@NonNull RelativeLayout rootView, @NonNull PlayerView playerView,
      @NonNull SeekBar seekBar, @NonNull View selBorder, @NonNull TextView tvCam,
      @NonNull TextView tvGen, @NonNull TextView tvSignal, @NonNull TextView tvStat) {
    this.rootView = rootView;
    this.playerView = playerView;
    this.seekBar = seekBar;
    this.selBorder = selBorder;
    this.tvCam = tvCam;
    this.tvGen = tvGen;
    this.tvSignal = tvSignal;
    this.tvStat = tvStat;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TileCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TileCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the tile's own root comes back, while a given parent still
    // supplies its layout params.
    View root = inflater.inflate(R.layout.tile_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TileCameraBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id for the error below.
    int id;
    // Lookups stop at the first gap: with seekBar and tvStat both absent, id still holds
    // R.id.seekBar at the break, so only seekBar is reported and tvStat is never searched.
    missingId: {
      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.selBorder;
      // selBorder is a plain View, so any view class under this id is accepted.
      View selBorder = ViewBindings.findChildViewById(rootView, id);
      if (selBorder == null) {
        break missingId;
      }

      id = R.id.tvCam;
      TextView tvCam = ViewBindings.findChildViewById(rootView, id);
      if (tvCam == null) {
        break missingId;
      }

      id = R.id.tvGen;
      TextView tvGen = ViewBindings.findChildViewById(rootView, id);
      if (tvGen == null) {
        break missingId;
      }

      id = R.id.tvSignal;
      TextView tvSignal = ViewBindings.findChildViewById(rootView, id);
      if (tvSignal == null) {
        break missingId;
      }

      id = R.id.tvStat;
      TextView tvStat = ViewBindings.findChildViewById(rootView, id);
      if (tvStat == null) {
        break missingId;
      }

      // The RelativeLayout cast comes after all lookups, so a root of another class throws
      // ClassCastException instead of the missing-view error.
      return new TileCameraBinding((RelativeLayout) rootView, playerView, seekBar, selBorder, tvCam,
          tvGen, tvSignal, tvStat);
    }
    // If tvSignal were absent, the message would read "Missing required view with ID:
    // com.zalsanix.monitor:id/tvSignal".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
