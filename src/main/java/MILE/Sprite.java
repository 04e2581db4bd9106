/*
 * Pairs an LCDUI image with its pixel size.
 */
package MILE;

import javax.microedition.lcdui.Image;

final class Sprite {

    Image image;
    int width, height;
}
