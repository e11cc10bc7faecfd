/*
 * A clickable single-line pill that shows one Shortcut's label and leading icon and launches it
 * when tapped. setShortcut binds the shortcut and installs a click listener that starts its
 * intents and then calls the shortcut's own listener. Binding null removes the listener.
 */
package com.valritix.fflauncher2.appshortcuts;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.valritix.fflauncher2.R;

public class ShortcutView extends AppCompatTextView
{
    private Shortcut shortcut;
    public ShortcutView(Context context)
    {
        super(context);
        this.setClickable(true);
        this.setFocusable(true);
        // Text is held to one line and cut with an ellipsis at the end, so a long label never
        // makes the pill taller.
        this.setLines(1);
        this.setMaxLines(1);
        this.setEllipsize(TextUtils.TruncateAt.END);
        // At 320 dpi the 10 dp icon gap and padding come to 20 px each.
        this.setCompoundDrawablePadding(dpToPx(10));
        this.setBackground(getResources().getDrawable(R.drawable.pill_background));
        this.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        // A bare number passed to setTextSize is read in sp units.
        this.setTextSize(11);
        this.setGravity(Gravity.CENTER_VERTICAL);
    }

    private int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return (int) (dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public Drawable getIcon()
    {
        if(shortcut != null)
        {
            return shortcut.getIcon(getContext());
        }
        return null;
    }

    public String getShortcutId()
    {
        // An unbound view reports an empty id rather than null.
        return shortcut != null ? shortcut.getId() : "";
    }

    public void setShortcut(Shortcut shortcut)
    {
        this.shortcut = shortcut;
        if(shortcut != null)
        {
            this.setText(shortcut.getText());
            // The relative start slot places the icon before the text, which is on the right in
            // right-to-left layouts.
            this.setCompoundDrawablesRelativeWithIntrinsicBounds(shortcut.getIcon(), null, null, null);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The shortcut is read from the field at click time, so it is whatever was
                    // bound last; binding null removes this listener, so it is not null here.
                    Shortcut current = ShortcutView.this.shortcut;
                    if(current.getIntent() != null)
                    {
                        // The intents form a back stack, the last one on top, and start together
                        Intent[] intents = current.getIntent();
                        try
                        {
                            // A launch failure is swallowed and nothing is shown.
                            getContext().startActivities(intents);
                        } catch (Exception ignored)
                        {

                        }
                    }
                    // The shortcut's own listener runs after the launch attempt, whether it had
                    // intents or the launch failed.
                    if(current.getListener() != null)
                        current.getListener().onClick(view);
                }
            });
        }
        else
        {
            setOnClickListener(null);
        }
    }
}
