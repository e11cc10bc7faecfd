/*
 * Tests the launcher's app shortcuts under Robolectric, from the shortcuts XML of an installed
 * package up to the popup that a double tap on a drawer entry opens. Before each test,
 * installNotes builds and installs a sample app whose manifest points to a shortcuts XML, and also
 * installs one app without it. One test reads that XML straight through ShortcutReader. The others
 * go through openPopup and check the popup's rows: a shortcut row starts its intents, and the app
 * info row opens the system settings for the package. A second app built inside its own test
 * covers a shortcut with no icon.
 */
package com.valritix.fflauncher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valritix.fflauncher2.appshortcuts.Shortcut;
import com.valritix.fflauncher2.appshortcuts.ShortcutReader;
import com.valritix.fflauncher2.appshortcuts.ShortcutView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class ShortcutsTest extends LauncherTestBase {
    /**
     * Package of the sample app that installNotes builds with two shortcuts.
     */
    private static final String NOTES = "org.example.notes";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installNotes() throws Exception {
        // SampleApk.build takes the package, then file paths and file contents in turn; the
        // shortcuts XML holds one enabled shortcut with two intents and one disabled shortcut that
        // has a disabled message.
        String apk = SampleApk.build(NOTES,
                "AndroidManifest.xml", SampleApk.manifest(NOTES, "<meta-data android:name=\"android.app.shortcuts\" android:resource=\"@xml/shortcuts\"/>"),
                "res/values/strings.xml", "<resources><string name=\"compose\">New note</string><string name=\"old\">Old list</string>"
                        + "<string name=\"gone\">Lists moved</string></resources>",
                "res/drawable/pen.xml", "<shape xmlns:android=\"http://schemas.android.com/apk/res/android\"><solid android:color=\"#FF3F51B5\"/></shape>",
                "res/xml/shortcuts.xml", "<shortcuts xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                        + "<shortcut android:shortcutId=\"compose\" android:icon=\"@drawable/pen\" android:shortcutShortLabel=\"@string/compose\">"
                        + "<intent android:action=\"android.intent.action.MAIN\" android:targetClass=\"" + NOTES + ".Main\"/>"
                        + "<intent android:action=\"android.intent.action.VIEW\" android:targetPackage=\"" + NOTES + "\""
                        + " android:targetClass=\"" + NOTES + ".Compose\" android:data=\"notes://new\">"
                        + "<extra android:name=\"count\" android:value=\"5\"/><extra android:name=\"mode\" android:value=\"quick\"/></intent></shortcut>"
                        + "<shortcut android:shortcutId=\"old\" android:enabled=\"false\" android:icon=\"@drawable/pen\" android:shortcutShortLabel=\"@string/old\""
                        + " android:shortcutDisabledMessage=\"@string/gone\"><intent android:action=\"android.intent.action.VIEW\"/></shortcut>"
                        + "</shortcuts>");
        SampleApps.install(NOTES, "Notes", apk);
        // No built APK is passed for this app, so it has no shortcuts XML;
        // appWithoutShortcutsGetsAppInfoAlone relies on that.
        SampleApps.install("org.example.plain", "Plain");
    }

    @Test
    public void readerReadsStaticShortcuts() {
        Shortcut[] shortcuts = new ShortcutReader(app, NOTES).getShortcuts();
        // The disabled shortcut is still returned, and the order follows the XML: compose first,
        // old second.
        assertEquals(2, shortcuts.length);
        Shortcut compose = shortcuts[0];
        assertEquals("compose", compose.getId());
        assertEquals("New note", compose.getText());
        assertNotNull(compose.getIcon());
        // This intent names a targetClass but no targetPackage, yet the reader still builds a
        // component whose class is the Main activity.
        assertEquals(NOTES + ".Main", compose.getIntent()[0].getComponent().getClassName());
        Intent intent = compose.getIntent()[1];
        assertEquals(new ComponentName(NOTES, NOTES + ".Compose"), intent.getComponent());
        assertEquals(Uri.parse("notes://new"), intent.getData());
        // assertEquals(5, ...) boxes 5 to an Integer, so the reader must turn the text value "5"
        // into an Integer; a String "5" or a Long would fail.
        assertEquals(5, intent.getExtras().get("count"));
        assertEquals("quick", intent.getExtras().get("mode"));
        Shortcut old = shortcuts[1];
        assertFalse(old.isEnabled());
        // A disabled shortcut shows its disabled message, Lists moved, not its short label, Old
        // list.
        assertEquals("Lists moved", old.getText());
        // With no targetClass there is no component, but the intent still gets the owning app's
        // package as its target package.
        assertNull(old.getIntent()[0].getComponent());
        assertEquals(NOTES, old.getIntent()[0].getPackage());
    }

    private ViewGroup openPopup(MainActivity activity, String label) {
        ((ViewPager) activity.findViewById(R.id.content_pager)).setCurrentItem(1, false);
        idle();
        doubleTap(drawerEntry(activity, label));
        // The double tap shows a PopupWindow, and Robolectric keeps the latest one so its content
        // view can be inspected.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return (ViewGroup) popup.getContentView();
    }

    @Test
    public void doubleTouchOpensShortcutsAndAppInfo() {
        MainActivity activity = startHome().get();
        ViewGroup popup = openPopup(activity, "Notes");
        // Notes has two shortcuts and the popup has three rows, with compose at index 1 and app
        // info at index 2.
        assertEquals(3, popup.getChildCount());
        TextView compose = (TextView) popup.getChildAt(1);
        assertEquals("New note", compose.getText().toString());
        compose.performClick();
        // Both start, the top one last; Robolectric hands back the newest first.
        assertEquals(NOTES + ".Compose", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(NOTES + ".Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ((ShortcutView) compose).setShortcut(null);
        assertFalse(compose.performClick());
        TextView info = (TextView) popup.getChildAt(2);
        assertEquals(app.getString(R.string.app_info), info.getText().toString());
        info.performClick();
        // The app info row starts the application details screen, with the package given as a
        // package: URI.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + NOTES), settings.getData());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shortcutWithoutIconOrDisabledMessageTakesTheFallbacks() throws Exception {
        String memo = "org.example.memo";
        String apk = SampleApk.build(memo,
                "AndroidManifest.xml", SampleApk.manifest(memo, "<meta-data android:name=\"android.app.shortcuts\" android:resource=\"@xml/shortcuts\"/>"),
                "res/values/strings.xml", "<resources><string name=\"jot\">Jot</string></resources>",
                "res/xml/shortcuts.xml", "<shortcuts xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                        + "<shortcut android:shortcutId=\"jot\" android:shortcutShortLabel=\"@string/jot\"><intent android:action=\"android.intent.action.VIEW\"/></shortcut>"
                        + "<shortcut android:shortcutId=\"old\" android:enabled=\"false\"><intent android:action=\"android.intent.action.VIEW\"/></shortcut>"
                        + "</shortcuts>");
        SampleApps.install(memo, "Memo", apk);
        ViewGroup popup = openPopup(startHome().get(), "Memo");
        assertEquals("Shortcut", ((TextView) popup.getChildAt(0)).getText().toString());
        TextView jot = (TextView) popup.getChildAt(1);
        assertEquals("Jot", jot.getText().toString());
        // The icon is the row's start compound drawable; Memo defines no drawable, so it must be
        // the launcher's generic grey apps icon.
        Bitmap icon = ((BitmapDrawable) jot.getCompoundDrawablesRelative()[0]).getBitmap();
        Bitmap generic = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_apps_grey_600_24dp);
        // Only the centre pixel is compared, taken at width / 2 and height / 2 of each bitmap, so
        // the two bitmaps need not be the same size.
        assertEquals(generic.getPixel(generic.getWidth() / 2, generic.getHeight() / 2), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
    }

    @Test
    public void appWithoutShortcutsGetsAppInfoAlone() {
        ViewGroup popup = openPopup(startHome().get(), "Plain");
        // With no shortcuts, the popup holds only the app info row.
        assertEquals(1, popup.getChildCount());
    }
}
