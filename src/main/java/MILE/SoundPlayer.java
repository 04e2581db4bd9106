/*
 * Wraps the media player used for one sound slot.
 */
package MILE;

import javax.microedition.media.Player;

final class SoundPlayer {

    Player player;
}
