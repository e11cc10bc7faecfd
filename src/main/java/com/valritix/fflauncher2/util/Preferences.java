/*
 * Static accessors for launcher settings. Most read or write the default SharedPreferences under a
 * fixed key with a fixed default. Favourites live instead in a JSON file in the app's files
 * directory. saveItem rewrites that file with the new item first, followed by at most four items
 * read back through getItems, so the list holds at most five entries, newest first. An item
 * already in the list is written again rather than moved.
 */
package com.valritix.fflauncher2.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.valritix.fflauncher2.applist.AppItem;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.FileWriter;
import java.util.ArrayList;

public class Preferences {

    private static final String LEFTY_MODE = "lefty_mode";
    private static final String USE_FOUR_ROWS = "use_four_rows";
    public static final String ICON_PACK_PACKAGE = "icon_pack_package";
    private static final String VIBRATE = "enable_feedback";

    public static boolean isLefty(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LEFTY_MODE, false);
    }

    public static boolean useFourRows(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(USE_FOUR_ROWS, false);
    }

    public static String getIconPack(Context context) {
        // Returns "default" until an icon pack has been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ICON_PACK_PACKAGE, "default");
    }

    public static void setIconPack(Context context, Uri packageUri) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the bare package name by stripping the package: prefix, e.g.
        // package:com.example.icons becomes com.example.icons.
        editor.putString(ICON_PACK_PACKAGE, packageUri.toString().replace("package:", ""));
        editor.apply();
    }

    public static boolean shouldVibrate(Context context) {
        // Feedback defaults to on, unlike most of the other boolean settings here.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VIBRATE, true);
    }

    public static boolean lockSidebar(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("disable_sidebar", false);
    }

    public static boolean resetFavs(Context context) {
        // Deleting the file removes every favourite, and the next getItems recreates it empty.
        // Returns false when the file could not be deleted, e.g. because it did not exist.
        File saveFile = new File(context.getFilesDir(), "preferences_favorites.json");
        return saveFile.delete();
    }

    public static boolean useDarkBackground(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_app_list", false);
    }

    public static void saveItem(Context context, AppItem item) {
        try {
            File saveFile = new File(context.getFilesDir(), "preferences_favorites.json");
            // The stored items are read before the FileWriter opens, because opening it truncates
            // the file.
            AppItem[] items = getItems(context);
            FileWriter writer = new FileWriter(saveFile);
            JsonWriter jsonWriter = new JsonWriter(writer);
            jsonWriter.setIndent("    ");
            jsonWriter.beginArray();
            int count = 0;
            // The new item is written first, so it heads the list.
            jsonWriter.beginObject();
            jsonWriter.name("package").value(item.getComponentName().getPackageName());
            jsonWriter.name("class").value(item.getComponentName().getClassName());
            jsonWriter.endObject();
            for (AppItem i : items) {
                jsonWriter.beginObject();
                jsonWriter.name("package").value(i.getComponentName().getPackageName());
                jsonWriter.name("class").value(i.getComponentName().getClassName());
                jsonWriter.endObject();
                count++;
                // Stops after four older items. E.g. with six stored, only the first four follow
                // the new one and the last two are dropped.
                if (count == 4) {
                    break;
                }
            }
            jsonWriter.endArray();
            Log.i("JSON", "Written " + (items.length + 1) + " items");
            jsonWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the favourites array in file order. A missing file is created empty and yields an
     * empty array. A parse error keeps the items read before it, possibly none, so an existing
     * empty file also yields none.
     */
    public static AppItem[] getItems(Context context) {
        ArrayList<AppItem> items = new ArrayList<>();
        FileReader reader = null;
        try {
            File file = new File(context.getFilesDir(), "preferences_favorites.json");
            if (!file.exists()) {
                file.createNewFile();
                return new AppItem[] {};
            }
            reader = new FileReader(file);
            JsonReader jsonReader = new JsonReader(reader);
            jsonReader.beginArray();
            String clas = "";
            String pack = "";
            while (jsonReader.hasNext()) {
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    String name = jsonReader.nextName();
                    if (name.equals("package")) {
                        pack = jsonReader.nextString();
                    } else if (name.equals("class")) {
                        clas = jsonReader.nextString();
                    }
                    // An item is added once both fields have been seen, in either order. Both are
                    // then reset to empty for the next object.
                    if (!pack.equals("") && !clas.equals("")) {
                        ComponentName component = new ComponentName(pack, clas);
                        // The user is not stored in the file; every item gets a new UserHandle().
                        items.add(new AppItem(component, new UserHandle()));
                        pack = "";
                        clas = "";
                    }
                }
                jsonReader.endObject();
            }
            jsonReader.endArray();
            jsonReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also closes a file that the reader threw on.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        Log.i("JSON", "Items: " + items.size());
        return items.toArray(new AppItem[items.size()]);
    }

    public static boolean isFirstLaunch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_launch", true);
    }

    public static boolean useF(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("weather_temp_format", false);
    }

    public static void setFirstLaunch(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("first_launch", value);
        editor.apply();
    }

    public static @ColorInt
    int getLabelColor(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to white when no colour has been chosen.
        return preference.getInt("icon_label_color", Color.WHITE);
    }

}
