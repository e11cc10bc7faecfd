/*
 * A list tile that stands in for an interstitial ad rather than an app: the constructor starts
 * loading the ad at once, the tile shows an asset image, a localized label and a fixed "Ad" badge,
 * and launchAd shows the ad only if loading has finished.
 */
package com.valritix.fflauncher2.applist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.valritix.fflauncher2.R;

import java.io.IOException;
import java.io.InputStream;

public class AdItem extends AppItem {
    private InterstitialAd interstitialAd;
    public AdItem(Context context){
        // The ad request is sent as soon as the item is created, so by the time the user taps the
        // tile the ad has usually had time to load.
        this.interstitialAd = new InterstitialAd(context);
        this.interstitialAd.setAdUnitId(context.getResources().getString(R.string.ads_main_unit_id_inter));
        AdRequest adRequest = new AdRequest.Builder().build();
        this.interstitialAd.loadAd(adRequest);
    }

    @Override
    public Drawable getIcon(Context context) {
        Drawable icon;
        // If the asset cannot be opened, the platform's default activity icon is used, so the tile
        // always has an icon.
        try {
            InputStream stream = context.getAssets().open("gift.png");
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            icon = new BitmapDrawable(bitmap);
        } catch (IOException e) {
            icon = context.getPackageManager().getDefaultActivityIcon();
        }
        return icon;
    }

    @Override
    public CharSequence getLabel(Context context) {
        return context.getResources().getString(R.string.ad_icon);
    }

    public String getBadge() {
        return "Ad";
    }

    public void launchAd(){
        // A tap before loading finishes does nothing, because show() is only called once
        // isLoaded() is true.
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }
}
