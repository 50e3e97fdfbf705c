/*
 * Binds the mode-selection layout to typed references for its four controls. inflate builds the
 * view tree and hands it to bind, which looks up each required child and either wraps them with
 * the root in a new instance or throws naming the first one absent. Every public field is non-null
 * once an instance exists.
 */
package com.zalsanix.monitor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.monitor.R;

public final class ActivityModeSelectBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final Button btnCheckUpdate;

    public final Button btnMonitor;

    public final Button btnRecorder;

    public final TextView tvVersion;

    private ActivityModeSelectBinding(LinearLayout rootView, Button btnCheckUpdate,
                                      Button btnMonitor, Button btnRecorder, TextView tvVersion) {
        this.rootView = rootView;
        this.btnCheckUpdate = btnCheckUpdate;
        this.btnMonitor = btnMonitor;
        this.btnRecorder = btnRecorder;
        this.tvVersion = tvVersion;
    }
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityModeSelectBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is always inflated unattached and added to parent afterwards only when
     * attachToParent is true; passing parent still lets the inflater give the root layout params
     * suited to it. A null parent with attachToParent true fails at addView.
     */
    public static ActivityModeSelectBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                    boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_mode_select, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityModeSelectBinding bind(View rootView) {
        int id;
        // id is set before each lookup, so on a break it still holds the ID that was not found,
        // and the earliest missing view in this order is the one reported.
        missingId: {
            id = R.id.btnCheckUpdate;
            Button btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnCheckUpdate == null) {
                break missingId;
            }

            id = R.id.btnMonitor;
            Button btnMonitor = ViewBindings.findChildViewById(rootView, id);
            if (btnMonitor == null) {
                break missingId;
            }

            id = R.id.btnRecorder;
            Button btnRecorder = ViewBindings.findChildViewById(rootView, id);
            if (btnRecorder == null) {
                break missingId;
            }

            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            // The cast requires the root of the bound tree to be a LinearLayout.
            return new ActivityModeSelectBinding((LinearLayout) rootView, btnCheckUpdate, btnMonitor,
                    btnRecorder, tvVersion);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
