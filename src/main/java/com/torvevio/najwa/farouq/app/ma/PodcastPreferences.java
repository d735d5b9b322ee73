/*
 * Reads the player type from the app's private preferences file, where it is kept as the enum name
 * and turned back into a PlayerType with valueOf.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.content.Context;

/** The user's stored audio choices. */
final class PodcastPreferences {

    private static final String PREFERENCES = "com.torvevio.najwa.farouq.app.ma.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, so renaming a constant breaks every stored value.
        return PlayerType.valueOf(name);
    }
}
