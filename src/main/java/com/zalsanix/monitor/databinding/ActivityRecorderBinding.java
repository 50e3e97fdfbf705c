/*
 * Gives typed, direct references to the views of the recorder screen's layout, so callers read
 * fields instead of repeating id lookups. A caller either inflates R.layout.activity_recorder
 * through one of the inflate overloads, which both end in bind, or passes an already inflated root
 * straight to bind. bind looks up thirty-seven child ids beneath that root in a fixed order. It
 * builds the instance only when every one is found, and the first absent id stops the lookup and
 * is reported in a NullPointerException. The object holds nothing but these view references, so
 * each binding belongs to exactly one inflated view tree.
 */
package com.zalsanix.monitor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.monitor.R;
import com.zalsanix.monitor.widget.NoFocusScrollView;

public final class ActivityRecorderBinding implements ViewBinding {
  /**
   * The inflated layout's own root, which bind requires to be a LinearLayout; getRoot returns this
   * same object, and every public field below is a view found beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is final and set once by the private constructor, so a binding never
   * switches to views from another inflation; a fresh tree needs a fresh bind.
   */
  @NonNull
  public final LinearLayout autoPanel;

  @NonNull
  public final Button btnConnect;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final Button btnFollow;

  @NonNull
  public final Button btnLocate;

  @NonNull
  public final Button btnLog;

  @NonNull
  public final Button btnModeAuto;

  @NonNull
  public final Button btnModeManual;

  @NonNull
  public final Button btnSearchVenue;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final Button btnStop;

  @NonNull
  public final NoFocusScrollView controlScroll;

  @NonNull
  public final EditText etMatch;

  @NonNull
  public final EditText etTablet;

  @NonNull
  public final EditText etVenueQ;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final View recDot;

  @NonNull
  public final LinearLayout recOverlay;

  @NonNull
  public final LinearLayout scoreboard;

  @NonNull
  public final Spinner spinnerCam;

  @NonNull
  public final Spinner spinnerCourt;

  @NonNull
  public final Spinner spinnerVenue;

  @NonNull
  public final TextView tvCamHint;

  @NonNull
  public final TextView tvFollow;

  @NonNull
  public final TextView tvLink;

  @NonNull
  public final TextView tvLogStatus;

  @NonNull
  public final TextView tvPlayersA;

  @NonNull
  public final TextView tvPlayersB;

  @NonNull
  public final TextView tvRec;

  @NonNull
  public final TextView tvRecTime;

  @NonNull
  public final TextView tvScore;

  @NonNull
  public final TextView tvScoreInfo;

  @NonNull
  public final TextView tvSendStatus;

  @NonNull
  public final TextView tvServer;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTeamA;

  @NonNull
  public final TextView tvTeamB;

  /**
   * Private, so instances come only from bind, which has already checked that each argument is
   * non-null; the parameter order must match the single call at the end of bind.
   */
  private ActivityRecorderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout autoPanel,
      @NonNull Button btnConnect, @NonNull Button btnExit, @NonNull Button btnFollow,
      @NonNull Button btnLocate, @NonNull Button btnLog, @NonNull Button btnModeAuto,
      @NonNull Button btnModeManual, @NonNull Button btnSearchVenue, @NonNull Button btnStart,
      @NonNull Button btnStop, @NonNull NoFocusScrollView controlScroll, @NonNull EditText etMatch,
      @NonNull EditText etTablet, @NonNull EditText etVenueQ, @NonNull PreviewView previewView,
      @NonNull View recDot, @NonNull LinearLayout recOverlay, @NonNull LinearLayout scoreboard,
      @NonNull Spinner spinnerCam, @NonNull Spinner spinnerCourt, @NonNull Spinner spinnerVenue,
      @NonNull TextView tvCamHint, @NonNull TextView tvFollow, @NonNull TextView tvLink,
      @NonNull TextView tvLogStatus, @NonNull TextView tvPlayersA, @NonNull TextView tvPlayersB,
      @NonNull TextView tvRec, @NonNull TextView tvRecTime, @NonNull TextView tvScore,
      @NonNull TextView tvScoreInfo, @NonNull TextView tvSendStatus, @NonNull TextView tvServer,
      @NonNull TextView tvStatus, @NonNull TextView tvTeamA, @NonNull TextView tvTeamB) {
    this.rootView = rootView;
    this.autoPanel = autoPanel;
    this.btnConnect = btnConnect;
    this.btnExit = btnExit;
    this.btnFollow = btnFollow;
    this.btnLocate = btnLocate;
    this.btnLog = btnLog;
    this.btnModeAuto = btnModeAuto;
    this.btnModeManual = btnModeManual;
    this.btnSearchVenue = btnSearchVenue;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.controlScroll = controlScroll;
    this.etMatch = etMatch;
    this.etTablet = etTablet;
    this.etVenueQ = etVenueQ;
    this.previewView = previewView;
    this.recDot = recDot;
    this.recOverlay = recOverlay;
    this.scoreboard = scoreboard;
    this.spinnerCam = spinnerCam;
    this.spinnerCourt = spinnerCourt;
    this.spinnerVenue = spinnerVenue;
    this.tvCamHint = tvCamHint;
    this.tvFollow = tvFollow;
    this.tvLink = tvLink;
    this.tvLogStatus = tvLogStatus;
    this.tvPlayersA = tvPlayersA;
    this.tvPlayersB = tvPlayersB;
    this.tvRec = tvRec;
    this.tvRecTime = tvRecTime;
    this.tvScore = tvScore;
    this.tvScoreInfo = tvScoreInfo;
    this.tvSendStatus = tvSendStatus;
    this.tvServer = tvServer;
    this.tvStatus = tvStatus;
    this.tvTeamA = tvTeamA;
    this.tvTeamB = tvTeamB;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use LinearLayout methods
   * on the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and nothing attached, so the root's layout attributes are not resolved
   * against any container; the three-argument form is for when a parent is known.
   */
  @NonNull
  public static ActivityRecorderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecorderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the inflater returns the layout's own root rather than the
    // parent; the parent is still passed so the root gets layout params generated from it.
    View root = inflater.inflate(R.layout.activity_recorder, parent, false);
    // Attaching is done here by hand instead, which calls addView on parent, so passing true only
    // works together with a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both overloads end here, so freshly inflated views go through the same checks as a root
    // handed in by a caller.
    return bind(root);
  }

  /**
   * Works on any already inflated tree; the ids are searched among the root's descendants in
   * declaration order, and the root itself must be a LinearLayout.
   */
  @NonNull
  public static ActivityRecorderBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id for the error below.
    int id;
    // Checks stop at the first gap: if btnLog and tvScore were both absent, id would hold
    // R.id.btnLog when the break runs, so only btnLog is named and tvScore is never looked up.
    missingId: {
      // id is assigned before each lookup, not after, because break leaves the block with whatever
      // value id holds at that moment.
      id = R.id.autoPanel;
      // findChildViewById returns a generic type, so a view whose class does not match the
      // declared type fails with a ClassCastException on this assignment rather than being treated
      // as missing.
      LinearLayout autoPanel = ViewBindings.findChildViewById(rootView, id);
      if (autoPanel == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnExit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnFollow;
      Button btnFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnFollow == null) {
        break missingId;
      }

      id = R.id.btnLocate;
      Button btnLocate = ViewBindings.findChildViewById(rootView, id);
      if (btnLocate == null) {
        break missingId;
      }

      id = R.id.btnLog;
      Button btnLog = ViewBindings.findChildViewById(rootView, id);
      if (btnLog == null) {
        break missingId;
      }

      id = R.id.btnModeAuto;
      Button btnModeAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnModeAuto == null) {
        break missingId;
      }

      id = R.id.btnModeManual;
      Button btnModeManual = ViewBindings.findChildViewById(rootView, id);
      if (btnModeManual == null) {
        break missingId;
      }

      id = R.id.btnSearchVenue;
      Button btnSearchVenue = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchVenue == null) {
        break missingId;
      }

      id = R.id.btnStart;
      Button btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStop;
      Button btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.controlScroll;
      // The lookup is typed to the app's own scroll view class, so the layout must use that class
      // for this id; a plain ScrollView here would fail the cast.
      NoFocusScrollView controlScroll = ViewBindings.findChildViewById(rootView, id);
      if (controlScroll == null) {
        break missingId;
      }

      id = R.id.etMatch;
      EditText etMatch = ViewBindings.findChildViewById(rootView, id);
      if (etMatch == null) {
        break missingId;
      }

      id = R.id.etTablet;
      EditText etTablet = ViewBindings.findChildViewById(rootView, id);
      if (etTablet == null) {
        break missingId;
      }

      id = R.id.etVenueQ;
      EditText etVenueQ = ViewBindings.findChildViewById(rootView, id);
      if (etVenueQ == null) {
        break missingId;
      }

      id = R.id.previewView;
      // Same rule for the CameraX preview: the view under this id must be a PreviewView.
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.recDot;
      // recDot is taken as a plain View, so any view class under this id passes and only its
      // absence fails.
      View recDot = ViewBindings.findChildViewById(rootView, id);
      if (recDot == null) {
        break missingId;
      }

      id = R.id.recOverlay;
      LinearLayout recOverlay = ViewBindings.findChildViewById(rootView, id);
      if (recOverlay == null) {
        break missingId;
      }

      id = R.id.scoreboard;
      LinearLayout scoreboard = ViewBindings.findChildViewById(rootView, id);
      if (scoreboard == null) {
        break missingId;
      }

      id = R.id.spinnerCam;
      Spinner spinnerCam = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCam == null) {
        break missingId;
      }

      id = R.id.spinnerCourt;
      Spinner spinnerCourt = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCourt == null) {
        break missingId;
      }

      id = R.id.spinnerVenue;
      Spinner spinnerVenue = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVenue == null) {
        break missingId;
      }

      id = R.id.tvCamHint;
      TextView tvCamHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCamHint == null) {
        break missingId;
      }

      id = R.id.tvFollow;
      TextView tvFollow = ViewBindings.findChildViewById(rootView, id);
      if (tvFollow == null) {
        break missingId;
      }

      id = R.id.tvLink;
      TextView tvLink = ViewBindings.findChildViewById(rootView, id);
      if (tvLink == null) {
        break missingId;
      }

      id = R.id.tvLogStatus;
      TextView tvLogStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLogStatus == null) {
        break missingId;
      }

      id = R.id.tvPlayersA;
      TextView tvPlayersA = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayersA == null) {
        break missingId;
      }

      id = R.id.tvPlayersB;
      TextView tvPlayersB = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayersB == null) {
        break missingId;
      }

      id = R.id.tvRec;
      TextView tvRec = ViewBindings.findChildViewById(rootView, id);
      if (tvRec == null) {
        break missingId;
      }

      id = R.id.tvRecTime;
      TextView tvRecTime = ViewBindings.findChildViewById(rootView, id);
      if (tvRecTime == null) {
        break missingId;
      }

      id = R.id.tvScore;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tvScoreInfo;
      TextView tvScoreInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvScoreInfo == null) {
        break missingId;
      }

      id = R.id.tvSendStatus;
      TextView tvSendStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSendStatus == null) {
        break missingId;
      }

      id = R.id.tvServer;
      TextView tvServer = ViewBindings.findChildViewById(rootView, id);
      if (tvServer == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTeamA;
      TextView tvTeamA = ViewBindings.findChildViewById(rootView, id);
      if (tvTeamA == null) {
        break missingId;
      }

      id = R.id.tvTeamB;
      // tvTeamB is the last check; reaching the return means all thirty-seven lookups found a
      // view.
      TextView tvTeamB = ViewBindings.findChildViewById(rootView, id);
      if (tvTeamB == null) {
        break missingId;
      }

      // The root cast happens only here, after every child was found, so a root that is not a
      // LinearLayout throws ClassCastException instead of the missing-view error.
      return new ActivityRecorderBinding((LinearLayout) rootView, autoPanel, btnConnect, btnExit,
          btnFollow, btnLocate, btnLog, btnModeAuto, btnModeManual, btnSearchVenue, btnStart,
          btnStop, controlScroll, etMatch, etTablet, etVenueQ, previewView, recDot, recOverlay,
          scoreboard, spinnerCam, spinnerCourt, spinnerVenue, tvCamHint, tvFollow, tvLink,
          tvLogStatus, tvPlayersA, tvPlayersB, tvRec, tvRecTime, tvScore, tvScoreInfo, tvSendStatus,
          tvServer, tvStatus, tvTeamA, tvTeamB);
    }
    // Reached only through a break; getResourceName turns the int id into its package:type/name
    // form and throws Resources.NotFoundException for an id the resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    // With btnStart absent, the message reads "Missing required view with ID:
    // com.zalsanix.monitor:id/btnStart".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
