/*
 * Parcelable description of one launcher shortcut: its label, its icon, the intents it launches,
 * an id, a target component, an enabled flag and an optional click listener. The label and icon
 * can be set directly or as resource ids. The getters prefer the direct value and otherwise
 * resolve the id through a Context. Only the ids, text, intents, flag, id and component are
 * written to a Parcel; the Context, the Drawable and the listener stay with the original object.
 */
package com.valritix.fflauncher2.appshortcuts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

public class Shortcut implements Parcelable{
    /**
     * Used by the no-argument getters. It is not parcelled, so a copy rebuilt from a Parcel has no
     * Context.
     */
    private Context context;
    private Drawable icon;
    private @DrawableRes int resIcon;
    private @StringRes int resText;
    private String text;
    private Intent[] intent;
    private boolean enabled;
    private String id;
    private ComponentName componentName;
    private View.OnClickListener listener;

    public Shortcut(Context context) {
        this.context = context;
        icon = null;
        // -1 means no resource. Resolving it throws NotFoundException, which the getters catch and
        // turn into null or empty text.
        resIcon = -1;
        resText = -1;
        text = "";
        intent = null;
        enabled = true;
        id = "";
    }

    /**
     * The read order must match writeToParcel exactly; moving one field shifts every later read.
     */
    protected Shortcut(Parcel in) {
        resIcon = in.readInt();
        resText = in.readInt();
        text = in.readString();
        intent = in.createTypedArray(Intent.CREATOR);
        enabled = in.readByte() != 0;
        id = in.readString();
        componentName = in.readParcelable(ComponentName.class.getClassLoader());
    }

    public static final Creator<Shortcut> CREATOR = new Creator<Shortcut>() {
        @Override
        public Shortcut createFromParcel(Parcel in) {
            return new Shortcut(in);
        }

        @Override
        public Shortcut[] newArray(int size) {
            return new Shortcut[size];
        }
    };

    public Drawable getIcon(Context context) {
        Drawable drawable = null;
        try {
            // A set Drawable wins over resIcon. With neither set, resIcon is -1, the lookup fails,
            // the error is logged and null is returned.
            drawable = icon != null ? icon : context.getResources().getDrawable(resIcon);
        } catch (Resources.NotFoundException e) {
            Log.e("Shortcut", "Resource not found");
        }
        return drawable;
    }

    public Drawable getIcon() {
        return getIcon(context);
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getText(Context context) {
        String s = "";
        try {
            // Empty text means resText is used. For example, with text still "" and resText set,
            // the resource string is returned, while setText("Open") returns "Open" whatever
            // resText holds.
            s = !text.equals("") ? text : context.getResources().getString(resText);
        } catch (Resources.NotFoundException e) {
            Log.e("Shortcut", "Resource not found");
        }
        return s;
    }

    public String getText() {
        return getText(context);
    }

    public void setText(String text) {
        this.text = text;
    }

    public Intent[] getIntent() {
        return intent;
    }

    /**
     * Stores the given array itself and replaces any earlier intents.
     */
    public void setIntent(Intent... intent) {
        this.intent = intent;
    }

    /**
     * Builds a new array one element longer with the intent appended; the first call creates a
     * one-element array.
     */
    public void addIntent(Intent intent) {
        if (this.intent == null) {
            ArrayList<Intent> intents = new ArrayList<>();
            intents.add(intent);
            this.intent = intents.toArray(new Intent[intents.size()]);
        } else {
            ArrayList<Intent> intents = new ArrayList<>(Arrays.asList(this.intent));
            intents.add(intent);
            this.intent = intents.toArray(new Intent[intents.size()]);
        }
    }

    /**
     * Only sets the id; a Drawable already set through the other overload still wins in getIcon.
     */
    public void setIcon(@DrawableRes int resIcon) {
        this.resIcon = resIcon;
    }

    /**
     * Only sets the id; non-empty text set earlier still wins in getText.
     */
    public void setText(@StringRes int resText) {
        this.resText = resText;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    public void setComponentName(ComponentName componentName) {
        this.componentName = componentName;
    }

    public void setComponentName(String pack, String clazz) {
        this.componentName = new ComponentName(pack, clazz);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order defines the Parcel layout that the Parcel constructor reads back; the flags
     * argument is passed on to the nested intents and the component.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(resIcon);
        parcel.writeInt(resText);
        parcel.writeString(text);
        // A null array is written as a marker that createTypedArray reads back as null.
        parcel.writeTypedArray(intent, i);
        // The boolean is stored as one byte, 1 or 0, and read back with != 0.
        parcel.writeByte((byte) (enabled ? 1 : 0));
        parcel.writeString(id);
        parcel.writeParcelable(componentName, i);
    }

    @Override
    public String toString() {
        return "Shortcut [" +
                "IconRes=" + resIcon +
                ";TextRes=" + resText +
                ";Text=" + text +
                ";Intents=" + Arrays.toString(intent) +
                ";Enabled=" + enabled +
                ";Id=" + id +
                ";Component=" + componentName + "]";
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
