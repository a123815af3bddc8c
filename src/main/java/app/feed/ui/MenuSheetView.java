package app.feed.ui;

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
public class MenuSheetView extends FrameLayout {

    /** How the entries are laid out. */
    public enum MenuType { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;
    private final LinearLayout rows;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    /** Shows the entries of the menu resource whose ids are not in hiddenIds (repeats allowed). */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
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
