/*
 * Converts dp to whole pixels: 16 dp at density 2.0 gives 32 px, and fractions round to the
 * nearest pixel.
 */
package app.util;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
