package com.milerel.kclientlibv40;

import android.app.AlertDialog;
import android.view.WindowManager;

/**
 * Shows a list dialog whose result is written to the popup selection of this context's temp vars:
 * item index plus one, or 0 when cancelled.
 */
class SelectionPopup implements UiAction {
    final ScriptCommands owner;
    final CharSequence[] items;
    final ScannerState context;

    SelectionPopup(ScriptCommands owner_, CharSequence[] items_, ScannerState b_) {
        owner = owner_;
        items = items_;
        context = b_;
    }

    @Override
    public void run() {
        // The dialog takes the activity from owner.form and the shared theme resource.
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.form, CDadosCarregados.dialogTheme);
        builder.setItems(items, new ItemClickListener(this));
        AlertDialog alert = builder.create();
        // Cancelable so back or an outside touch closes the dialog and triggers the cancel
        // listener.
        alert.setCancelable(true);
        alert.setOnCancelListener(new CancelListener(this));

        // Keep the dialog unfocusable while it is shown so the activity's system bar state is kept
        if (owner.form.fullScreen)
            alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        alert.show();

        // Copy the activity's system UI visibility to the dialog, then make it focusable again
        if (owner.form.fullScreen) {
            // Copy only after show(), once the dialog window has a decor view.
            alert.getWindow().getDecorView().setSystemUiVisibility(owner.form.getWindow().getDecorView().getSystemUiVisibility());

            alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}
