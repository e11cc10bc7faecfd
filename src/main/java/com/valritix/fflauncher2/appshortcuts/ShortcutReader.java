/*
 * Reads the static app shortcuts an installed package declares by walking that package's compiled
 * manifest and then each shortcuts XML resource the manifest points to. getShortcuts scans for a
 * shortcuts meta-data entry that follows an activity. It passes the entry's resource reference and
 * the activity's component to parseShortcutFromResource and gathers the results into one array.
 * Labels and icons come from the target package's own resources, falling back to a fixed label and
 * to the launcher's generic icon. Every icon is redrawn into a 48dp square. The manifest parser is
 * opened in the constructor and closed at the end of getShortcuts.
 */
package com.valritix.fflauncher2.appshortcuts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.valritix.fflauncher2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

public class ShortcutReader
{
    /**
     * Manifest meta-data name under which an activity points to its shortcuts XML resource.
     */
    private static final String APP_SHORTCUT = "android.app.shortcuts";
    /**
     * Every attribute lookup passes this namespace, so only android: attributes are read.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Opened on the target package's manifest by the constructor and left null if that fails;
     * getShortcuts closes it when it finishes.
     */
    private XmlResourceParser parser;
    private Context context;
    private String packageName;

    /**
     * On an unknown package or an unreadable manifest the exception is only logged, and parser,
     * context and packageName all stay null.
     */
    public ShortcutReader(Context context, String packageName)
    {
        try
        {
            // The flags leave out CONTEXT_INCLUDE_CODE, so only the other package's resources and
            // assets are loaded, not its classes.
            parser = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED).getResources().getAssets().openXmlResourceParser("AndroidManifest.xml");
            this.packageName = packageName;
            this.context = context;
        }
        catch (PackageManager.NameNotFoundException | IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Steps through manifest events one token at a time and returns every shortcut found. It
     * returns an empty array when none are declared or the manifest could not be opened. On a
     * parse error it logs the error and still returns the shortcuts gathered before it.
     */
    public Shortcut[] getShortcuts()
    {
        ArrayList<Shortcut> shortcuts = new ArrayList<>();
        // The constructor could not open the manifest, so there is nothing to read.
        if (parser == null)
            return new Shortcut[0];
        // After the first activity start tag this stays true, and className keeps the most
        // recently opened activity's name, so a shortcuts meta-data is tied to the last activity
        // that started before it.
        boolean nextIsActivity = false;
        String className = null;
        try
        {
            int eventType;
            while ((eventType = parser.getEventType()) != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("activity")) {
                        nextIsActivity = true;
                        className = parser.getAttributeValue(ANDROID_NS, "name");
                        // The token is advanced here and the loop continues, skipping the advance
                        // at the bottom, so the activity tag is consumed once rather than twice.
                        parser.nextToken();
                        continue;
                    } else {
                        if (parser.getName().equalsIgnoreCase("meta-data") && nextIsActivity) {
                            String lName = parser.getAttributeValue(ANDROID_NS, "name");
                            if (lName.equalsIgnoreCase(APP_SHORTCUT)) {
                                // In a compiled manifest a reference attribute reads as '@'
                                // followed by the decimal resource id, which
                                // parseShortcutFromResource turns back into an int.
                                String resId = parser.getAttributeValue(ANDROID_NS, "resource");
                                ComponentName componentName = new ComponentName(packageName, className);
                                Shortcut[] newShortcut = parseShortcutFromResource(resId, componentName);
                                // A null result means that resource failed to load or parse; its
                                // shortcuts are skipped and the scan goes on.
                                if (newShortcut != null)
                                    shortcuts.addAll(Arrays.asList(newShortcut));
                            }
                        }
                    }
                }


                parser.nextToken();
            }
        } catch (XmlPullParserException | IOException e)
        {
            e.printStackTrace();
        } finally
        {
            // The parser is closed on every path out of the loop, including after an error, so one
            // reader instance serves one call.
            parser.close();
        }

        return shortcuts.toArray(new Shortcut[shortcuts.size()]);
    }

    @Nullable
    private Shortcut[] parseShortcutFromResource(String resId, ComponentName componentName) {
        XmlResourceParser resourceParser = null;
        try {
            int resource = Integer.parseInt(resId.replace("@", ""));
            // A fresh context for the target package supplies the resources, since the ids are
            // only meaningful within that package.
            Context pkgContext = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
            resourceParser = pkgContext.getResources().getXml(resource);
            ArrayList<Shortcut> shortcuts = new ArrayList<>();
            // These hold the element currently open. A shortcut is committed only at its closing
            // tag, with its intents in order, and a shortcut with no intent is dropped.
            Shortcut shortcut = null;
            Intent shortcutIntent = null;
            ArrayList<Intent> shortcutIntents = new ArrayList<>();
            while (resourceParser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (resourceParser.getEventType() == XmlResourceParser.START_TAG) {
                    if (resourceParser.getName().equalsIgnoreCase("shortcut")) {
                        shortcut = new Shortcut(context);
                        shortcut.setId(resourceParser.getAttributeValue(ANDROID_NS, "shortcutId"));
                        // enabled defaults to true when the attribute is absent.
                        shortcut.setEnabled(resourceParser.getAttributeBooleanValue(ANDROID_NS, "enabled", true));
                        // The icon is resolved whether or not the shortcut is enabled; a missing
                        // or unresolvable icon becomes the launcher's generic icon.
                        shortcut.setIcon(parseDrawableRes(pkgContext.getResources(), resourceParser.getAttributeValue(ANDROID_NS, "icon")));
                        // An enabled shortcut shows its short label, or its long label when the
                        // text is null; a disabled shortcut shows its disabled message instead.
                        if (shortcut.isEnabled()) {
                            shortcut.setText(parseStringRes(pkgContext.getResources(), resourceParser.getAttributeValue(ANDROID_NS, "shortcutShortLabel")));
                            if(shortcut.getText() == null) {
                                shortcut.setText(parseStringRes(pkgContext.getResources(), resourceParser.getAttributeValue(ANDROID_NS, "shortcutLongLabel")));
                            }
                        } else {
                            shortcut.setText(parseStringRes(pkgContext.getResources(), resourceParser.getAttributeValue(ANDROID_NS, "shortcutDisabledMessage")));
                        }
                        shortcut.setComponentName(componentName);
                    } else if (resourceParser.getName().equalsIgnoreCase("intent") && shortcut != null) {
                        shortcutIntent = new Intent();
                        shortcutIntent.setAction(resourceParser.getAttributeValue(ANDROID_NS, "action"));
                        String targetPackage = resourceParser.getAttributeValue(ANDROID_NS, "targetPackage");
                        // Without targetPackage the intent targets the package that declared the
                        // shortcut.
                        if(targetPackage == null)
                            targetPackage = packageName;
                        try {
                            String targetClass = resourceParser.getAttributeValue(ANDROID_NS, "targetClass");
                            // With no targetClass the ComponentName constructor rejects the null
                            // class name, and the catch narrows the intent to the package alone.
                            shortcutIntent.setComponent(new ComponentName(targetPackage, targetClass));
                        } catch (Exception e) {
                            shortcutIntent.setPackage(targetPackage);
                        }
                        try {
                            // A missing data attribute makes Uri.parse throw on null, which leaves
                            // the intent without data.
                            Uri uri = Uri.parse(resourceParser.getAttributeValue(ANDROID_NS, "data"));
                            shortcutIntent.setData(uri);
                        } catch (Exception e) {

                        }
                    } else if (resourceParser.getName().equalsIgnoreCase("extra") && shortcutIntent != null) {
                        String key = resourceParser.getAttributeValue(ANDROID_NS, "name");
                        try {
                            String value = resourceParser.getAttributeValue(ANDROID_NS, "value");
                            // A whole-number value is stored as an Integer, so "5" becomes 5.
                            // Anything else, including a missing value, fails parsing and is
                            // stored as the raw String, so "true" stays "true".
                            Integer finalValue = Integer.valueOf(value);
                            shortcutIntent.putExtra(key, finalValue);
                        } catch (NumberFormatException e) {
                            String value = resourceParser.getAttributeValue(ANDROID_NS, "value");
                            shortcutIntent.putExtra(key, value);
                        }
                    }

                }
                else if (resourceParser.getEventType() == XmlResourceParser.END_TAG)
                {
                    // A closing intent joins the shortcut's back stack, the last one on top. The
                    // closing shortcut commits it when it has an intent, and clears both.
                    if (resourceParser.getName().equalsIgnoreCase("intent") && shortcut != null) {
                        shortcutIntents.add(shortcutIntent);
                        shortcutIntent = null;
                    } else if (resourceParser.getName().equalsIgnoreCase("shortcut") && shortcut != null) {
                        if (!shortcutIntents.isEmpty()) {
                            shortcut.setIntent(shortcutIntents.toArray(new Intent[shortcutIntents.size()]));
                            shortcuts.add(shortcut);
                        }
                        shortcutIntents.clear();
                        shortcut = null;
                    }
                }
                // nextToken also yields text, comments and other tokens; they match no branch
                // above and are passed over.
                resourceParser.nextToken();
            }
            return shortcuts.toArray(new Shortcut[shortcuts.size()]);
        } catch (PackageManager.NameNotFoundException | NumberFormatException | IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (resourceParser != null)
                resourceParser.close();
        }
        return null;
    }

    @NonNull
    private String parseStringRes(Resources resources, String resId) {
        // The returned label falls back to "Shortcut" when the attribute is missing or its id is not
        // numeric.
        String label = "Shortcut";
        try {
            int resourceId = Integer.parseInt(resId.replace("@", ""));
            label = resources.getString(resourceId);
            } catch (NumberFormatException | NullPointerException ignored)
            { }
        return label;
    }

    /**
     * Both branches resize, so a resolved icon and the fallback icon come out at the same 48dp
     * size.
     */
    @Nullable
    private Drawable parseDrawableRes(Resources resources, String resId) {
        Drawable finalDrawable ;
        try
        {
            // Maybe resource
            int resourceId = Integer.parseInt(resId.replace("@", ""));
            finalDrawable = resize(resources.getDrawable(resourceId));
        } catch (NumberFormatException | Resources.NotFoundException | NullPointerException e)
        {
            // The launcher's own generic icon replaces one that is absent, non-numeric or missing
            // from the package.
            finalDrawable = resize(context.getResources().getDrawable(R.drawable.ic_apps_grey_600_24dp));
        }

        return finalDrawable;
    }


    // Draws the drawable into a 48dp square bitmap
    @NonNull
    private Drawable resize(Drawable image)
    {
        // The passed drawable's own bounds are overwritten to fill the square, so it is scaled
        // whatever its intrinsic size. At 480 dpi the bitmap is 144 by 144 pixels.
        Bitmap bitmap = Bitmap.createBitmap(dpToPx(48), dpToPx(48), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        image.setBounds(0, 0, dpToPx(48), dpToPx(48));
        image.draw(canvas);

        return new BitmapDrawable( bitmap);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates toward zero; for example 48 dp
     * at 420 dpi gives 48 × 2.625 = 126 px. It needs the context set by a successful constructor.
     */
    private int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }
}
