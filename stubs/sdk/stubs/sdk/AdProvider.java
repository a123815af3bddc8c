/*
 * Stand-in for the ad network's SDK (not part of the app): an ad slot shows a plain "Ad"
 * placeholder, and a refresh only counts itself.
 */
package stubs.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdProvider {
    public int refreshCount;

    /** A placeholder ad view for one ad slot. */
    public View createAdView(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.DKGRAY);
        view.setMinHeight(120);
        return view;
    }

    public void refresh() {
        refreshCount++;
    }
}
