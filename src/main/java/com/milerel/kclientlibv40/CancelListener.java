/*
 * Handles cancellation of the selection dialog built by SelectionPopup, writing the result into
 * the owner's per-context variables.
 */
package com.milerel.kclientlibv40;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
    final SelectionPopup selectionPopup;

    CancelListener(SelectionPopup selectionPopup_) {
        selectionPopup = selectionPopup_;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        SelectionPopup popup = selectionPopup;
        // Zero marks "no choice", since tapped items store 1 or more.
        popup.owner.getVars(popup.context).popup.value = 0;
    }
}
