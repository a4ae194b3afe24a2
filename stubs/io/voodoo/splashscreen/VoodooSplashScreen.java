// Stand-in for the publisher's splash overlay: it shows the logo over the given view.
package io.voodoo.splashscreen;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

public class VoodooSplashScreen {
    public static void show(ViewGroup parent, Drawable logo, String version) {
        ImageView logoView = new ImageView(parent.getContext());
        logoView.setImageDrawable(logo);
        parent.addView(logoView);
    }
}
