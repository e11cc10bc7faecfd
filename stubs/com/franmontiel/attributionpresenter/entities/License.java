// Stand-in for the AttributionPresenter library, which is not served: the licences the app names.
package com.franmontiel.attributionpresenter.entities;

public enum License {
    APACHE("Apache License 2.0"),
    MIT("MIT License"),
    LGPL_3("GNU Lesser General Public License 3.0");

    private final String name;

    License(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
