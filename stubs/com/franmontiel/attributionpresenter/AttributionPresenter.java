// Stand-in for the AttributionPresenter library, which is not served: a dialog that lists each
// attribution's name, notices, licences and website.
package com.franmontiel.attributionpresenter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.Library;

import java.util.ArrayList;
import java.util.List;

public class AttributionPresenter {
    private final Context context;
    private final List<Attribution> attributions;

    private AttributionPresenter(Context context, List<Attribution> attributions) {
        this.context = context;
        this.attributions = attributions;
    }

    public AlertDialog showDialog(String title) {
        // Each attribution's text is joined into one plain message here, so, unlike the library's
        // list dialog, nothing in it opens a website or licence when tapped.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(TextUtils.join("\n\n", attributions))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        return dialog;
    }

    public static class Builder {
        private final Context context;
        private final List<Attribution> attributions = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addAttributions(Attribution... items) {
            for (Attribution attribution : items) {
                attributions.add(attribution);
            }
            return this;
        }

        public Builder addAttributions(Library... libraries) {
            for (Library library : libraries) {
                attributions.add(library.getAttribution());
            }
            return this;
        }

        public AttributionPresenter build() {
            return new AttributionPresenter(context, attributions);
        }
    }
}
