/*
 * Chooses black or white text for a background colour given as an int or a colour string;
 * Color.parseColor throws for strings it cannot read.
 */
package app.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Black or white, whichever reads better on the given background.
     */
    public static int getTextColor(int backgroundColor) {
        // Brightness runs from 0 to 255. Pure red gives 255*299/1000 = 76, which is below 128, so
        // the text is white.
        int brightness = (Color.red(backgroundColor) * 299 + Color.green(backgroundColor) * 587
                + Color.blue(backgroundColor) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    public static int getTextColorFor(String backgroundColor) {
        return getTextColor(parseColor(backgroundColor));
    }

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
