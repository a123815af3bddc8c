package g.i.a.d;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.malayalam.songs.lyrics.R;

import java.util.List;

import app.util.DensityUtils;

/**
 * A menu sheet: the visible entries of a menu resource as a list of rows; a tap on a row goes to
 * the listener.
 */
public class d_2 extends FrameLayout {

    /** How the entries are laid out. */
    public enum c_2 { LIST }

    public interface d_3 {
        boolean onMenuItemClick(MenuItem item);
    }

    private final d_3 listener;
    private final boolean dark;
    private final LinearLayout rows;

    public d_2(Context context, c_2 menuType, CharSequence title, d_3 listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    /** Shows the entries of the menu resource whose ids are not in hiddenIds (repeats allowed). */
    public void g(int menuRes, List<Integer> hiddenIds) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && !hiddenIds.contains(item.getItemId())) addRow(item.getTitle(), item);
        }
    }

    private void addRow(CharSequence text, MenuItem item) {
        TextView row = new TextView(getContext());
        int padding = DensityUtils.dpToPx(getContext(), 16);
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        // A disabled entry is drawn in the dimmer footer colour and takes no tap.
        row.setTextColor(getContext().getColor(!item.isEnabled() ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                : dark ? R.color.theme_dark_title : R.color.theme_light_title));
        if (item.isEnabled()) row.setOnClickListener(view -> listener.onMenuItemClick(item));
        rows.addView(row);
    }
}
