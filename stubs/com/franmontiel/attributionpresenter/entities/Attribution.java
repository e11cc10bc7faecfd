// Stand-in for the AttributionPresenter library, which is not served: one library's name,
// notices, licences and website.
package com.franmontiel.attributionpresenter.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's Attribution, which exposes its fields through getters, this stub keeps them
 * private and shows them only as the toString text.
 */
public class Attribution {
    private final String name;
    private final List<String> copyrightNotices;
    private final List<License> licenses;
    private final String website;

    private Attribution(Builder builder) {
        name = builder.name;
        copyrightNotices = builder.copyrightNotices;
        licenses = builder.licenses;
        website = builder.website;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name);
        for (String notice : copyrightNotices) {
            text.append('\n').append(notice);
        }
        for (License license : licenses) {
            text.append('\n').append(license.getName());
        }
        if (website != null) {
            text.append('\n').append(website);
        }
        return text.toString();
    }

    public static class Builder {
        private final String name;
        private final List<String> copyrightNotices = new ArrayList<>();
        private final List<License> licenses = new ArrayList<>();
        private String website;

        public Builder(String name) {
            this.name = name;
        }

        public Builder addCopyrightNotice(String notice) {
            copyrightNotices.add(notice);
            return this;
        }

        public Builder addLicense(License license) {
            licenses.add(license);
            return this;
        }

        public Builder setWebsite(String website) {
            this.website = website;
            return this;
        }

        public Attribution build() {
            return new Attribution(this);
        }
    }
}
