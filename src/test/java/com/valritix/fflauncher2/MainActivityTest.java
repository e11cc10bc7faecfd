package com.valritix.fflauncher2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivityTest extends LauncherTestBase {

    @Test
    public void homeIntentShowsSampleAppsInLabelOrder() {
        SampleApps.install("org.example.zebra", "Zebra");
        SampleApps.install("org.example.apple", "apple");
        SampleApps.install("org.example.mango", "Mango");
        MainActivity activity = startHome().get();
        System.out.println(drawerLabels(activity));
        assertEquals("[apple, Mango, Zebra]", drawerLabels(activity).toString());
    }
}
