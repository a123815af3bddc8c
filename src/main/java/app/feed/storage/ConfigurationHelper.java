package app.feed.storage;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;

import com.malayalam.songs.lyrics.R;

/**
 * Applies what depends on the configuration again after a change the activity handles itself:
 * the toolbar takes the action bar height of the new orientation.
 */
public class ConfigurationHelper {

    public static void apply(Activity activity) {
        View toolbar = activity.findViewById(R.id.toolbar);
        TypedValue size = new TypedValue();
        if (toolbar != null && activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, size, true)) {
            toolbar.getLayoutParams().height = TypedValue.complexToDimensionPixelSize(size.data, activity.getResources().getDisplayMetrics());
            toolbar.requestLayout();
        }
    }
}
