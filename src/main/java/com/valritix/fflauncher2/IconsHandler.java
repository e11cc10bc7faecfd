/*
 * Chooses the icon drawn for an app component. getIconsPacks collects packs from the activities
 * that answer either of two theme actions. getDrawableIconForPackage first checks the pack named
 * in the icon-pack preference. loadAppFilter parses that pack's appfilter XML into appFilter and
 * keeps its packResources, caching both under packName until the preference names another pack.
 * When no pack is chosen, the component is not mapped, or the drawable is missing, the icon falls
 * back to the badged launcher-activity icon on Lollipop and later, then the activity icon, then
 * the default icon.
 */
package com.valritix.fflauncher2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.valritix.fflauncher2.util.Preferences;
import com.valritix.fflauncher2.util.UserHandle;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the installed icon packs, and gives each app the icon that the chosen pack's appfilter
 * maps its component to, or else the app's own icon.
 */
public class IconsHandler {
	/**
	 * An icon pack is any app with an activity answering one of these actions.
	 */
	private static final String[] ICON_PACK_INTENTS = {"org.adw.launcher.THEMES", "com.gau.go.launcherex.theme"};
	private Context context;
	private Resources packResources;
	private String packName;
	private Map<String, String> appFilter;

	public IconsHandler(Context context) {
		this.context = context;
	}

	/**
	 * Package name to label of every installed icon pack.
	 */
	public Map<String, String> getIconsPacks() {
		PackageManager manager = context.getPackageManager();
		// Keyed by package, so a pack answering both actions is listed once.
		Map<String, String> packs = new HashMap<>();
		for (String action : ICON_PACK_INTENTS) {
			for (ResolveInfo info : manager.queryIntentActivities(new Intent(action), PackageManager.GET_META_DATA)) {
				String packageName = info.activityInfo.packageName;
				packs.put(packageName, info.activityInfo.applicationInfo.loadLabel(manager).toString());
			}
		}
		return packs;
	}

	public Drawable getDrawableIconForPackage(ComponentName componentName, UserHandle userHandle) {
		String pack = Preferences.getIconPack(context);
		// "default" means that no icon pack is in use.
		if (!pack.equals("default")) {
			loadAppFilter(pack);
			// Keys have the package/class form that flattenToString gives. That is the form
			// loadAppFilter cuts from "ComponentInfo{org.example.mail/org.example.mail.Main}",
			// which becomes "org.example.mail/org.example.mail.Main".
			String drawable = appFilter.get(componentName.flattenToString());
			if (drawable != null) {
				// getIdentifier returns 0 when the pack has no drawable of that name, and the
				// lookup then falls through to the app's own icon.
				int id = packResources.getIdentifier(drawable, "drawable", pack);
				if (id != 0) return packResources.getDrawable(id);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			LauncherApps apps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
			// Only the activity whose class matches is used; getBadgedIcon(0) asks for the default
			// density and adds the profile badge for apps of other profiles.
			for (LauncherActivityInfo info : apps.getActivityList(componentName.getPackageName(), userHandle.getRealHandle())) {
				if (info.getName().equals(componentName.getClassName())) return info.getBadgedIcon(0);
			}
		}
		try {
			return context.getPackageManager().getActivityIcon(componentName);
		} catch (PackageManager.NameNotFoundException e) {
			return context.getPackageManager().getDefaultActivityIcon();
		}
	}

	/**
	 * Reads the pack's res/xml/appfilter.xml once: ComponentInfo{package/class} to drawable name.
	 */
	private void loadAppFilter(String pack) {
		// Returns at once for the pack already loaded, so the XML is parsed once per pack change.
		// packName is set before parsing, so a pack that fails to load is not tried again and
		// keeps an empty map.
		if (pack.equals(packName)) return;
		packName = pack;
		appFilter = new HashMap<>();
		try {
			packResources = context.createPackageContext(pack, 0).getResources();
			int id = packResources.getIdentifier("appfilter", "xml", pack);
			// A pack without an appfilter resource leaves the map empty, so every lookup misses.
			if (id == 0) return;
			XmlPullParser parser = packResources.getXml(id);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					String component = parser.getAttributeValue(null, "component");
					String drawable = parser.getAttributeValue(null, "drawable");
					if (component != null && drawable != null && component.startsWith("ComponentInfo{")) {
						// 14 is the length of "ComponentInfo{", and the last character, the
						// closing brace, is dropped as well.
						appFilter.put(component.substring(14, component.length() - 1), drawable);
					}
				}
			}
		} catch (Exception e) {
			// A missing package or bad XML stops the parse but keeps any entries read before the
			// failure.
			e.printStackTrace();
		}
	}
}
