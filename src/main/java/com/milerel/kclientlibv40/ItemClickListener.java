/*
 * Stores the item tapped in the selection dialog as the popup result in the owner's per-context
 * variables.
 */
package com.milerel.kclientlibv40;

import android.content.DialogInterface;

class ItemClickListener implements DialogInterface.OnClickListener {
    final SelectionPopup selectionPopup;

    ItemClickListener(SelectionPopup selectionPopup_) {
        selectionPopup = selectionPopup_;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        SelectionPopup popup = selectionPopup;
        // Adding 1 keeps 0 free for cancellation, so tapping the first item stores 1.
        popup.owner.getVars(popup.context).popup.value = item + 1;
    }
}
