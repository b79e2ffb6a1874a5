/*
 * Wraps one Activity and the menu view inflated for it. setMenu must run after the activity's
 * content exists and before toggle, because toggle dereferences the view that setMenu creates.
 */
package com.galnofen.itsdolphinbusservice.activitybase;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The side menu of BaseActivity: a layout laid over the activity's content, hidden until toggled.
 * Being part of the window, its views are found by the activity's findViewById.
 */
public class SideMenu {
    private Activity activity;
    private View menuView;

    public SideMenu(Activity activity) {
        this.activity = activity;
    }

    /**
     * Inflates the menu layout on top of the content set by setContentView, hidden.
     */
    public void setMenu(int layoutRes) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // Inflated without attaching, so it can be added as the last child of the content
        // FrameLayout, which draws it above every child added earlier.
        menuView = activity.getLayoutInflater().inflate(layoutRes, content, false);
        menuView.setVisibility(View.GONE);
        content.addView(menuView);
    }

    /**
     * Shows the menu when hidden, hides it when shown.
     */
    public void toggle() {
        menuView.setVisibility(menuView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
