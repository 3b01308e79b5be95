// Stand-in for the phone's Nokia UI API, which no registry serves: only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    /**
     * Draws the image at the anchor; manipulation 0 draws it as it is, FLIP_HORIZONTAL mirrored.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
