// A plain stand-in for the app's ad service: it shows no ads and reaches no network.
package com.torvevio.najwa.farouq.app.ma;

import android.content.Context;
import android.widget.LinearLayout;

final class Advertising {

    private Advertising() {
    }

    /** Would load a banner into container; the stand-in leaves the container (which may be null) empty. */
    static void loadBanner(Context context, LinearLayout container) {
    }

    /** Would resume the ads paused with the screen; the stand-in has none to resume. */
    static void resume() {
    }
}
