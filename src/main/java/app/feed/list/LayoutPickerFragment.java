/*
 * Shows the layout names in a single-choice dialog with the module's current layout checked. A
 * pick is written to the database for moduleId, passed to listener, and closes the dialog; every
 * dismissal is also forwarded to dismissListener. The dialog reads moduleId, module and listener
 * when it is built or used, so all three must be set before it is shown.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.malayalam.songs.lyrics.R;

import java.util.Arrays;

/**
 * Lets the user pick a module's layout. The choice is kept for the module and handed to the
 * listener.
 */
public class LayoutPickerFragment extends DialogFragment {
    /**
     * The dialog lists these in this order, and a pick yields an index into this array.
     */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE",
            "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    public DialogInterface.OnDismissListener dismissListener;

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public static LayoutPickerFragment newInstance() {
        return new LayoutPickerFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A layout missing from LAYOUTS gives index -1, so no item starts checked.
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(LAYOUTS, Arrays.asList(LAYOUTS).indexOf(module.getLayout()), (dialog, which) -> {
                    ((ApplicationContext) requireActivity().getApplicationContext()).dbAdapter.updateModuleLayout(moduleId, LAYOUTS[which]);
                    listener.onLayoutSelected(LAYOUTS[which]);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Also runs after a pick, since the pick calls dismiss().
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }
}
