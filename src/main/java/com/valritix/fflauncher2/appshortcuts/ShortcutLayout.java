/*
 * Vertical LinearLayout that turns Shortcut objects into ShortcutView rows and shows itself in a
 * PopupWindow near an anchor view. setShortcuts must be called before prepare or show, because
 * prepare iterates the array. While the receiver is registered, a local broadcast with action
 * ACTION_HIDE_POPUP dismisses the popup, and dismiss unregisters that receiver.
 */
package com.valritix.fflauncher2.appshortcuts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class ShortcutLayout extends LinearLayout {
    /**
     * The current popup; each show dismisses the old one and replaces it.
     */
    private PopupWindow window;
    private Shortcut[] shortcuts;
    private boolean prepared;
    /**
     * Counts the views added through the one-argument addView so the popup height leaves room for
     * them.
     */
    private int extraChildren = 0;
    private BroadcastReceiver hidePopupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_HIDE_POPUP")) {
                dismiss();
            }
        }
    };

    public ShortcutLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        // Registered when the layout is built and removed by onDestroy, which dismiss calls.
        LocalBroadcastManager.getInstance(context).registerReceiver(hidePopupReceiver, new IntentFilter("ACTION_HIDE_POPUP"));
    }

    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(hidePopupReceiver);
    }

    public void setShortcuts(Shortcut[] shortcuts) {
        this.shortcuts = shortcuts;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Extra children go to index 0 with a 7 px bottom margin, so each sits above whatever is
     * already in the layout.
     */
    @Override
    public void addView(View child) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 7;
        extraChildren ++;
        addView(child, 0, params);
    }

    /**
     * Runs once; later calls do nothing, so shortcuts set after preparation are not shown. It uses
     * the three-argument addView, so rows do not count in extraChildren. Each row is inserted at
     * index 0, which reverses the order: shortcuts A, B, C appear top to bottom as C, B, A.
     */
    public void prepare() {
        if (!prepared) {
            for (Shortcut s : shortcuts) {
                ShortcutView sv = new ShortcutView(getContext());
                sv.setShortcut(s);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.bottomMargin = 7;
                addView(sv, 0, params);
            }
            prepared = true;
        }
    }

    public void show(View parent, View anchor) {
        if (!prepared) {
            prepare();
        }
        if (window != null) {
            window.dismiss();
        }
        // Every show builds a fresh 300 px wide window whose content is this layout.
        window = new PopupWindow();
        window.setContentView(this);
        window.setOutsideTouchable(true);
        // Heights are in pixels, 70 per row. For example, 3 shortcuts with 1 extra view give
        // (3 + 1 + 1) * 70 = 350.
        window.setHeight((shortcuts.length + 1 + extraChildren) * 70);
        window.setWidth(300);
        int[] pos = new int[2];
        // Screen coordinates of the anchor's top-left corner.
        anchor.getLocationOnScreen(pos);
        // No gravity with screen coordinates places the popup just below the anchor's bottom edge.
        window.showAtLocation(parent, Gravity.NO_GRAVITY, pos[0], pos[1] + anchor.getHeight());
    }

    public void show(View anchor) {
        if (!prepared) {
            prepare();
        }
        if (window != null) {
            window.dismiss();
        }
        window = new PopupWindow();
        window.setContentView(this);
        window.setOutsideTouchable(true);
        window.setHeight((shortcuts.length + 2 + extraChildren) * 70);
        window.setWidth(300);
        // Drop-down variant: the window places itself below the anchor and gets one more 70 px row
        // than the other show; for example, 3 shortcuts and no extras give (3 + 2 + 0) * 70 = 350.
        window.showAsDropDown(anchor);
    }

    /**
     * Closes the window if there is one, then unregisters the receiver; after this,
     * ACTION_HIDE_POPUP broadcasts no longer reach this layout, even if it is shown again.
     */
    public void dismiss() {
        if (window != null) {
            window.dismiss();
        }
        onDestroy();
    }
}
