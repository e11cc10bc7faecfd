// Stand-in for the Toasty library, which is not served: each call makes a plain Toast with the
// message, and the colour settings are taken and not applied.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
    public static Toast success(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static class Config {
        public static Config getInstance() {
            return new Config();
        }

        public Config setWarningColor(int color) {
            return this;
        }

        public Config setSuccessColor(int color) {
            return this;
        }

        public Config setInfoColor(int color) {
            return this;
        }

        public Config setErrorColor(int color) {
            return this;
        }

        public Config setTextColor(int color) {
            return this;
        }

        public Config tintIcon(boolean tint) {
            return this;
        }

        public void apply() {
        }
    }
}
