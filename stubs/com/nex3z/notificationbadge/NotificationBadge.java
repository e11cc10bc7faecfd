// Stand-in for the NotificationBadge library, whose only served version is built on AndroidX: a
// round badge that shows a number (hidden at 0) or a text.
package com.nex3z.notificationbadge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NotificationBadge extends FrameLayout {
    private final TextView textView;

    public NotificationBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library, whose badge look can be set by layout attributes, this stub reads
        // none and is always red with white text.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        textView = new TextView(context);
        textView.setBackground(background);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setMinWidth((int) (20 * getResources().getDisplayMetrics().density));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        clear();
    }

    public void setNumber(int number) {
        if (number == 0) {
            clear();
        } else {
            setText(String.valueOf(number));
        }
    }

    public void setText(String text) {
        textView.setText(text);
        setVisibility(VISIBLE);
    }

    public void clear() {
        textView.setText("");
        setVisibility(INVISIBLE);
    }
}
