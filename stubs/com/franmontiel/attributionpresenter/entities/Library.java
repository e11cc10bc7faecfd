// Stand-in for the AttributionPresenter library, which is not served: the predefined entries the
// app names.
package com.franmontiel.attributionpresenter.entities;

public enum Library {
    EVENT_BUS(new Attribution.Builder("EventBus")
            .addCopyrightNotice("Copyright (C) 2012-2020 Markus Junginger, greenrobot")
            .addLicense(License.APACHE)
            .setWebsite("https://github.com/greenrobot/EventBus")
            .build());

    private final Attribution attribution;

    Library(Attribution attribution) {
        this.attribution = attribution;
    }

    public Attribution getAttribution() {
        return attribution;
    }
}
