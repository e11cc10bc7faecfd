/*
 * Looks up each given package's category in the background by fetching its store details page with
 * jsoup and reading the first element marked itemprop=genre. The genre text is lower-cased and
 * matched by prefix against a few known words, and everything else maps to CATEGORY_OTHER. The
 * resulting package-to-category map is passed to the callback in onPostExecute, on the main
 * thread.
 */
package com.valritix.fflauncher2.applist;

import android.os.AsyncTask;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.valritix.fflauncher2.util.Callback;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class AppCategory  extends AsyncTask<String, Integer, HashMap<String, Integer>>{
    @NonNull
    private Callback<HashMap<String, Integer>> callback;
    public static final int CATEGORY_OTHER = -1;
    public static final int CATEGORY_ENTERTAINMENT = 0;
    public static final int CATEGORY_HEALTH_AND_FITNESS = 1;
    public static final int CATEGORY_TRANSPORTATION = 2;
    public static final int CATEGORY_TRAVEL = 3;
    // Names the store's details address, for a store stand-in on this machine.
    public static final String STORE_DETAILS_PROPERTY = "fflauncher.store.details";

    /**
     * Source-retained IntDef that lets lint check that int parameters annotated with it, such as
     * the category in AppAdapter.setPackageCategory, take one of these constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CATEGORY_OTHER, CATEGORY_ENTERTAINMENT, CATEGORY_HEALTH_AND_FITNESS, CATEGORY_TRANSPORTATION, CATEGORY_TRAVEL})
    public @interface Categories {}

    public AppCategory(@NonNull Callback<HashMap<String, Integer>> callback){
        super();
        this.callback = callback;
    }

    @Override
    protected HashMap<String, Integer> doInBackground(String... strings) {
        HashMap<String, Integer> categories = new HashMap<>();
        for(String packageName : strings){
            try {
                // The base address is read from the system property, with the public store page as
                // default; hl=en asks for the English page so the English prefixes below can
                // match.
                String url = System.getProperty(STORE_DETAILS_PROPERTY, "https://play.google.com/store/apps/details") + "?id=" + packageName + "&hl=en";
                Document doc = Jsoup.connect(url).get();
                Element e = doc.select("[itemprop=genre]").first();
                // A page without a genre element adds nothing to the map, and a failed fetch is
                // only logged, so such packages are missing from the result rather than mapped to
                // CATEGORY_OTHER.
                if (e != null) {
                    // Matching is by prefix of the lower-cased text: for example, "Music & Audio"
                    // becomes "music & audio", starts with "music", and maps to
                    // CATEGORY_ENTERTAINMENT, while "Maps & Navigation" maps to
                    // CATEGORY_TRANSPORTATION.
                    if(e.text().toLowerCase().startsWith("music")){
                        categories.put(packageName,CATEGORY_ENTERTAINMENT);
                    } else if(e.text().toLowerCase().startsWith("video")){
                        categories.put(packageName,CATEGORY_ENTERTAINMENT);
                    } else if(e.text().toLowerCase().startsWith("health")){
                        categories.put(packageName,CATEGORY_HEALTH_AND_FITNESS);
                    } else if(e.text().toLowerCase().startsWith("maps")){
                        categories.put(packageName,CATEGORY_TRANSPORTATION);
                    } else if(e.text().toLowerCase().startsWith("travel")){
                        categories.put(packageName,CATEGORY_TRAVEL);
                    } else{
                        categories.put(packageName,CATEGORY_OTHER);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return categories;
    }

    @Override
    protected void onPostExecute(HashMap<String, Integer> categories) {
        super.onPostExecute(categories);
        // Runs on the main thread once all packages have been processed, so the callback gets the
        // whole map in one call.
        callback.call(categories);
    }
}
