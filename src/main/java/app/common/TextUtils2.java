package app.common;

import android.content.Context;
import android.text.Html;

public class TextUtils2 {

    /**
     * A module or forum name as title text: HTML entities decoded, outer blanks trimmed.
     */
    public static String format(Context context, String text) {
        if (text == null) return "";
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
