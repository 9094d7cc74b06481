/*
 * Holds a screen rectangle in public, mutable int fields; a width or height of zero or less counts
 * as empty.
 */
package com.welrator.tp.comp;

import java.io.Serializable;

/**
 * A rectangle on the screen of the touch panel.
 */
public class Rect implements Serializable
{
    private static final long serialVersionUID = 1L;

    public int x, y, width, height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean isEmpty() {
        // Rect(5, 5, 0, 10) is empty, and so is any negative size; the position plays no part.
        return width <= 0 || height <= 0;
    }

    public String toString() {
        return "Rect[" + x + "," + y + "," + width + "," + height + "]";
    }
}
