package com.appyet.manager;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The media player sheet at the bottom of the main screen.
 */
public class MediaManager {
    /** The behavior of MainActivity's bottom_sheet_frame. */
    public BottomSheetBehavior<View> playerSheet;

    public void hidePlayer() {
        if (playerSheet != null) playerSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void showPlayer() {
        if (playerSheet != null) playerSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
}
