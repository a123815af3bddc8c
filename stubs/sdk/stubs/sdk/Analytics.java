/*
 * Stand-in for the analytics service's SDK (not part of the app): it only keeps the views it is
 * told of, in order, for the app to run without the service.
 */
package stubs.sdk;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    public final List<String> views = new ArrayList<>();

    public void trackView(String view) {
        views.add(view);
    }
}
