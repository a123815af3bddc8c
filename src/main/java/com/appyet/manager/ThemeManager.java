/*
 * Wraps the metadata theme. It gives snackbars the action-bar colour as background, with text and
 * action colours chosen by ColorUtils from that background.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.util.ColorUtils;

public class ThemeManager {
    private final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDarkTheme;
    }

    /** Gives the snackbar the action bar's colours. */
    public void applyTheme(Snackbar snackbar) {
        // Color.parseColor throws on a colour string it cannot parse, so ActionBarBgColor must be
        // a valid colour.
        int background = Color.parseColor(theme.ActionBarBgColor);
        snackbar.getView().setBackgroundColor(background);
        snackbar.setTextColor(ColorUtils.getTextColor(background));
        snackbar.setActionTextColor(ColorUtils.getTextColor(background));
    }
}
