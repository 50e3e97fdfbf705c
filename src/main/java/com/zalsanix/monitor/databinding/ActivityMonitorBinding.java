/*
 * Binds the monitor screen's layout to typed, final references for 34 of its views: 20 buttons,
 * three linear containers, a scroll view, two text inputs, a spinner and seven text views. Either
 * inflate overload builds the tree and passes it to bind, which is also callable on a tree
 * inflated elsewhere. bind searches for each required ID in a fixed order and calls the private
 * constructor only after all 34 are found. If any is absent, it throws one exception naming the
 * first missing ID. The resulting object holds no other state.
 */
package com.zalsanix.monitor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.monitor.R;

public final class ActivityMonitorBinding implements ViewBinding {

    /**
     * The view handed to bind, kept only so getRoot can return it; it is the ancestor of every
     * view below, not one of the looked-up children.
     */
    private final LinearLayout rootView;

    /**
     * Each public view field is final and set only by the constructor after a successful lookup,
     * so callers may use it without null checks for the binding's lifetime.
     */
    public final Button btnAutoFind;

    public final Button btnBackfillJson;

    public final Button btnChallenge;

    public final Button btnClearCache;

    public final Button btnClearViews;

    public final Button btnExit;

    public final Button btnLoad;

    public final Button btnResume;

    public final Button btnRpCast;

    public final Button btnRpExit;

    public final Button btnRpPlayPause;

    public final Button btnRpSave;

    public final Button btnRpShare;

    public final Button btnRpShot;

    public final Button btnRpUpload;

    public final Button btnSpd025;

    public final Button btnSpd05;

    public final Button btnSpd075;

    public final Button btnSpd1;

    public final Button btnVenueSearch;

    /**
     * findChildViewById is generic and unchecked, so if a view with this ID exists but is not a
     * LinearLayout, bind fails with a ClassCastException at the assignment rather than with the
     * missing-view error; the same holds for every typed field here.
     */
    public final LinearLayout camSwitchBar;

    public final ScrollView controlScroll;

    public final EditText etMatch;

    public final EditText etVenueQ;

    public final LinearLayout replayBar;

    public final Spinner spinnerCourt;

    public final TextView tvFind;

    public final TextView tvHoldBanner;

    public final TextView tvIp;

    public final TextView tvRecv;

    public final TextView tvReplayCam;

    public final TextView tvScoreCompact;

    public final TextView tvTerminals;

    public final LinearLayout videoContainer;

    /**
     * Private, so bind is the only caller and never passes null. Arguments are positional, and
     * since twenty are Buttons, swapping two in the call compiles yet wires a button to the wrong
     * field; keep this parameter list and the call in bind in the same order.
     */
    private ActivityMonitorBinding(LinearLayout rootView, Button btnAutoFind, Button btnBackfillJson,
                                   Button btnChallenge, Button btnClearCache, Button btnClearViews, Button btnExit,
                                   Button btnLoad, Button btnResume, Button btnRpCast, Button btnRpExit,
                                   Button btnRpPlayPause, Button btnRpSave, Button btnRpShare, Button btnRpShot,
                                   Button btnRpUpload, Button btnSpd025, Button btnSpd05, Button btnSpd075,
                                   Button btnSpd1, Button btnVenueSearch, LinearLayout camSwitchBar,
                                   ScrollView controlScroll, EditText etMatch, EditText etVenueQ, LinearLayout replayBar,
                                   Spinner spinnerCourt, TextView tvFind, TextView tvHoldBanner, TextView tvIp,
                                   TextView tvRecv, TextView tvReplayCam, TextView tvScoreCompact, TextView tvTerminals,
                                   LinearLayout videoContainer) {
        this.rootView = rootView;
        this.btnAutoFind = btnAutoFind;
        this.btnBackfillJson = btnBackfillJson;
        this.btnChallenge = btnChallenge;
        this.btnClearCache = btnClearCache;
        this.btnClearViews = btnClearViews;
        this.btnExit = btnExit;
        this.btnLoad = btnLoad;
        this.btnResume = btnResume;
        this.btnRpCast = btnRpCast;
        this.btnRpExit = btnRpExit;
        this.btnRpPlayPause = btnRpPlayPause;
        this.btnRpSave = btnRpSave;
        this.btnRpShare = btnRpShare;
        this.btnRpShot = btnRpShot;
        this.btnRpUpload = btnRpUpload;
        this.btnSpd025 = btnSpd025;
        this.btnSpd05 = btnSpd05;
        this.btnSpd075 = btnSpd075;
        this.btnSpd1 = btnSpd1;
        this.btnVenueSearch = btnVenueSearch;
        this.camSwitchBar = camSwitchBar;
        this.controlScroll = controlScroll;
        this.etMatch = etMatch;
        this.etVenueQ = etVenueQ;
        this.replayBar = replayBar;
        this.spinnerCourt = spinnerCourt;
        this.tvFind = tvFind;
        this.tvHoldBanner = tvHoldBanner;
        this.tvIp = tvIp;
        this.tvRecv = tvRecv;
        this.tvReplayCam = tvReplayCam;
        this.tvScoreCompact = tvScoreCompact;
        this.tvTerminals = tvTerminals;
        this.videoContainer = videoContainer;
    }
    /**
     * Returns the same object bind received, narrowed to LinearLayout by the cast made there.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the root gets no layout params from a
     * container.
     */
    public static ActivityMonitorBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMonitorBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                 boolean attachToParent) {
        // attachToRoot is passed as false here whatever the caller asked; the parent still lets
        // the inflater build layout params for the root.
        View root = inflater.inflate(R.layout.activity_monitor, parent, false);
        // Attaching is done by hand after inflation, so the root is already a child of parent
        // before any lookup runs. A null parent with attachToParent true throws here.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind may throw after the root has already been added to parent, leaving the view
        // attached with no binding returned.
        return bind(root);
    }

    /**
     * Accepts any tree whose root is a LinearLayout and contains all 34 IDs. Lookups run in field
     * order and stop at the first failure. For example, if both tvIp and videoContainer are
     * absent, the first 28 lookups succeed, the 29th (tvIp) returns null and breaks out, and
     * videoContainer is never searched, so only tvIp is reported.
     */
    public static ActivityMonitorBinding bind(View rootView) {
        int id;
        // Labelled block: every failed lookup breaks to the shared error path below instead of
        // throwing separately. id is reassigned before each search so the error path knows which
        // lookup failed.
        missingId: {
            // First lookup; if the layout is missing this view, no others are searched.
            id = R.id.btnAutoFind;
            Button btnAutoFind = ViewBindings.findChildViewById(rootView, id);
            if (btnAutoFind == null) {
                break missingId;
            }

            id = R.id.btnBackfillJson;
            Button btnBackfillJson = ViewBindings.findChildViewById(rootView, id);
            if (btnBackfillJson == null) {
                break missingId;
            }

            id = R.id.btnChallenge;
            Button btnChallenge = ViewBindings.findChildViewById(rootView, id);
            if (btnChallenge == null) {
                break missingId;
            }

            id = R.id.btnClearCache;
            Button btnClearCache = ViewBindings.findChildViewById(rootView, id);
            if (btnClearCache == null) {
                break missingId;
            }

            id = R.id.btnClearViews;
            Button btnClearViews = ViewBindings.findChildViewById(rootView, id);
            if (btnClearViews == null) {
                break missingId;
            }

            id = R.id.btnExit;
            Button btnExit = ViewBindings.findChildViewById(rootView, id);
            if (btnExit == null) {
                break missingId;
            }

            id = R.id.btnLoad;
            Button btnLoad = ViewBindings.findChildViewById(rootView, id);
            if (btnLoad == null) {
                break missingId;
            }

            id = R.id.btnResume;
            Button btnResume = ViewBindings.findChildViewById(rootView, id);
            if (btnResume == null) {
                break missingId;
            }

            id = R.id.btnRpCast;
            Button btnRpCast = ViewBindings.findChildViewById(rootView, id);
            if (btnRpCast == null) {
                break missingId;
            }

            id = R.id.btnRpExit;
            Button btnRpExit = ViewBindings.findChildViewById(rootView, id);
            if (btnRpExit == null) {
                break missingId;
            }

            id = R.id.btnRpPlayPause;
            Button btnRpPlayPause = ViewBindings.findChildViewById(rootView, id);
            if (btnRpPlayPause == null) {
                break missingId;
            }

            id = R.id.btnRpSave;
            Button btnRpSave = ViewBindings.findChildViewById(rootView, id);
            if (btnRpSave == null) {
                break missingId;
            }

            id = R.id.btnRpShare;
            Button btnRpShare = ViewBindings.findChildViewById(rootView, id);
            if (btnRpShare == null) {
                break missingId;
            }

            id = R.id.btnRpShot;
            Button btnRpShot = ViewBindings.findChildViewById(rootView, id);
            if (btnRpShot == null) {
                break missingId;
            }

            id = R.id.btnRpUpload;
            Button btnRpUpload = ViewBindings.findChildViewById(rootView, id);
            if (btnRpUpload == null) {
                break missingId;
            }

            id = R.id.btnSpd025;
            Button btnSpd025 = ViewBindings.findChildViewById(rootView, id);
            if (btnSpd025 == null) {
                break missingId;
            }

            id = R.id.btnSpd05;
            Button btnSpd05 = ViewBindings.findChildViewById(rootView, id);
            if (btnSpd05 == null) {
                break missingId;
            }

            id = R.id.btnSpd075;
            Button btnSpd075 = ViewBindings.findChildViewById(rootView, id);
            if (btnSpd075 == null) {
                break missingId;
            }

            id = R.id.btnSpd1;
            Button btnSpd1 = ViewBindings.findChildViewById(rootView, id);
            if (btnSpd1 == null) {
                break missingId;
            }

            id = R.id.btnVenueSearch;
            Button btnVenueSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnVenueSearch == null) {
                break missingId;
            }

            // The remaining lookups are for containers, inputs and labels rather than buttons, and
            // each still goes through the same null check and break.
            id = R.id.camSwitchBar;
            LinearLayout camSwitchBar = ViewBindings.findChildViewById(rootView, id);
            if (camSwitchBar == null) {
                break missingId;
            }

            id = R.id.controlScroll;
            ScrollView controlScroll = ViewBindings.findChildViewById(rootView, id);
            if (controlScroll == null) {
                break missingId;
            }

            id = R.id.etMatch;
            EditText etMatch = ViewBindings.findChildViewById(rootView, id);
            if (etMatch == null) {
                break missingId;
            }

            id = R.id.etVenueQ;
            EditText etVenueQ = ViewBindings.findChildViewById(rootView, id);
            if (etVenueQ == null) {
                break missingId;
            }

            id = R.id.replayBar;
            LinearLayout replayBar = ViewBindings.findChildViewById(rootView, id);
            if (replayBar == null) {
                break missingId;
            }

            // Typed as Spinner, so the adapter and selection calls callers make on it need no
            // cast.
            id = R.id.spinnerCourt;
            Spinner spinnerCourt = ViewBindings.findChildViewById(rootView, id);
            if (spinnerCourt == null) {
                break missingId;
            }

            id = R.id.tvFind;
            TextView tvFind = ViewBindings.findChildViewById(rootView, id);
            if (tvFind == null) {
                break missingId;
            }

            id = R.id.tvHoldBanner;
            TextView tvHoldBanner = ViewBindings.findChildViewById(rootView, id);
            if (tvHoldBanner == null) {
                break missingId;
            }

            id = R.id.tvIp;
            TextView tvIp = ViewBindings.findChildViewById(rootView, id);
            if (tvIp == null) {
                break missingId;
            }

            id = R.id.tvRecv;
            TextView tvRecv = ViewBindings.findChildViewById(rootView, id);
            if (tvRecv == null) {
                break missingId;
            }

            id = R.id.tvReplayCam;
            TextView tvReplayCam = ViewBindings.findChildViewById(rootView, id);
            if (tvReplayCam == null) {
                break missingId;
            }

            id = R.id.tvScoreCompact;
            TextView tvScoreCompact = ViewBindings.findChildViewById(rootView, id);
            if (tvScoreCompact == null) {
                break missingId;
            }

            id = R.id.tvTerminals;
            TextView tvTerminals = ViewBindings.findChildViewById(rootView, id);
            if (tvTerminals == null) {
                break missingId;
            }

            // Last of the 34 lookups; getting past this check means every required view was found.
            id = R.id.videoContainer;
            LinearLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
            if (videoContainer == null) {
                break missingId;
            }

            // The cast of rootView is unchecked until here: a root that is not a LinearLayout
            // throws ClassCastException even when all 34 children exist.
            return new ActivityMonitorBinding((LinearLayout) rootView, btnAutoFind, btnBackfillJson,
                    btnChallenge, btnClearCache, btnClearViews, btnExit, btnLoad, btnResume, btnRpCast, btnRpExit,
                    btnRpPlayPause, btnRpSave, btnRpShare, btnRpShot, btnRpUpload, btnSpd025, btnSpd05, btnSpd075,
                    btnSpd1, btnVenueSearch, camSwitchBar, controlScroll, etMatch, etVenueQ, replayBar, spinnerCourt,
                    tvFind, tvHoldBanner, tvIp, tvRecv, tvReplayCam, tvScoreCompact, tvTerminals, videoContainer);
        }
        // Turns the numeric ID into its resource name, for example com.zalsanix.monitor:id/tvIp when
        // tvIp is absent, so the message names the view rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException is used, not a checked exception, so callers are not forced to
        // handle it. The message is the fixed prefix plus the resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
