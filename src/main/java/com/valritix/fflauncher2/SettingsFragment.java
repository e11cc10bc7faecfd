/*
 * Builds the launcher's settings screen from a preference XML resource, fills the icon-pack list,
 * and attaches click handlers to preferences looked up by key. Those handlers reset favourites,
 * open the system device-admin screen, offer a store rating dialog, or show a licenses dialog. The
 * handlers and loadIconPack all use the context field set through setContext, so that method must
 * be called before the fragment is created. Each handler returns false, so the click is reported
 * as not consumed and the preference's own click handling still runs.
 */
package com.valritix.fflauncher2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.franmontiel.attributionpresenter.AttributionPresenter;
import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.Library;
import com.franmontiel.attributionpresenter.entities.License;
import com.valritix.fflauncher2.util.Preferences;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment{
    /**
     * Set from outside through setContext rather than taken from the fragment; onCreate, the click
     * handlers and the dialogs all depend on it.
     */
    private Context context;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated first, because loadIconPack and every findPreference
        // call below look them up by key and would get null otherwise.
        addPreferencesFromResource(R.xml.launcher_settings);
        loadIconPack();
        findPreference("licenses").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialog();
                return false;
            }
        });
        findPreference("reset_fav_var").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The success toast appears only when the reset reports true; on false nothing is
                // shown.
                if(Preferences.resetFavs(context)){
                    Toasty.success(context, getResources().getString(R.string.favs_reseted), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        findPreference("enable_double_touch").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Targets the system Settings device-admin screen with an explicit component,
                // where the user can grant the admin right that the double-touch feature named by
                // this key relies on.
                startActivity(new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings")));
                return false;
            }
        });
        findPreference("rate_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.rate_ff_launcher)
                        .setMessage(R.string.rate_ff_launcher_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String appPackageName = "com.valritix.fflauncher2";
                                // Tries the store app's market scheme first; if no activity can
                                // handle it, ActivityNotFoundException falls back to the web page
                                // for the same package id.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(true)
                        .create().show();
                return false;
            }
        });
    }

    /**
     * Must run before onCreate, since onCreate immediately passes this context to IconsHandler and
     * to the click handlers.
     */
    public void setContext(Context context){
        this.context = context;
    }

    public void showDialog(){
        Attribution toastyAttr = new Attribution.Builder("Toasty")
                .addCopyrightNotice("Copyright 2018 jdoe")
                .setWebsite("https://github.com/jdoe/Toasty")
                .addLicense(License.LGPL_3)
                .build();

        Attribution indicator = new Attribution.Builder("CircleIndicator")
                .setWebsite("https://github.com/kbrown/CircleIndicator")
                .addLicense(License.APACHE)
                .addCopyrightNotice("Copyright (C) 2014 rsmith")
                .build();

        Attribution badge = new Attribution.Builder("NotificationBadge")
                .setWebsite("https://github.com/zlee/NotificationBadge")
                .addLicense(License.APACHE)
                .addCopyrightNotice("Copyright 2016 zlee")
                .build();

        Attribution self = new Attribution.Builder("AttributionPresenter")
                .addCopyrightNotice("Copyright 2017 Pat Example")
                .addLicense(License.APACHE)
                .setWebsite("https://github.com/patexample/AttributionPresenter")
                .build();

        // This entry is built with no license, so the dialog shows only its notice and site.
        Attribution icons = new Attribution.Builder("Tick Weather Icons")
                .addCopyrightNotice("2008-2018 sam4")
                .setWebsite("https://sam4.deviantart.com/art/tick-weather-icons-96294478")
                .build();

        Attribution js = new Attribution.Builder("jsoup")
                .addCopyrightNotice("Copyright (c) 2009-2018 Chris Example <chris@mail.example>")
                .setWebsite("https://jsoup.org/")
                .addLicense(License.MIT)
                .build();

        Attribution color = new Attribution.Builder("ambilwarna")
                .setWebsite("https://github.com/robinexample/ambilwarna")
                .addLicense(License.APACHE)
                .addCopyrightNotice("Copyright 2009-2015 Robin")
                .build();

        // Combines the library's predefined EventBus attribution with the hand-built ones and
        // shows them in a dialog titled "Licenses".
        new AttributionPresenter.Builder(context)
                .addAttributions(
                        Library.EVENT_BUS
                )
                .addAttributions(toastyAttr, indicator, badge, self, icons, js, color)
                .build()
                .showDialog("Licenses");
    }


    /**
     * Fills the icon-pack ListPreference so that each stored value is a pack's key and each
     * visible entry is its display name.
     */
    public void loadIconPack(){
        final ListPreference packs = (ListPreference) findPreference(Preferences.ICON_PACK_PACKAGE);
        IconsHandler iconsHandler = new IconsHandler(context);
        Map<String, String> iconPackNames = iconsHandler.getIconsPacks();
        final ArrayList<CharSequence> packID = new ArrayList<>();
        final ArrayList<String> packName = new ArrayList<>();
        // Both lists are filled in the same pass, so index i of packID and of packName always
        // refer to the same pack; the order follows the map's iteration order.
        for(Map.Entry<String, String> packEntry : iconPackNames.entrySet()){
            packID.add(packEntry.getKey());
            packName.add(packEntry.getValue());
        }
        // Appended after the installed packs, so "Default" is always the last option and the list
        // is never empty, even when no icon packs are found.
        packID.add("default");
        packName.add("Default");
        packs.setEntryValues(packID.toArray(new CharSequence[packID.size()]));
        packs.setEntries(packName.toArray(new CharSequence[packName.size()]));
    }
}
