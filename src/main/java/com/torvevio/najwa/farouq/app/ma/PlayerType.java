/*
 * Lists the ways a track can be played; STREAM is the only one.
 */
package com.torvevio.najwa.farouq.app.ma;

/** How the audio screen plays a track: streamed from its source. */
enum PlayerType {
    STREAM
}
