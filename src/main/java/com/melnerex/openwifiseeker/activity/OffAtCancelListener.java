/*
 * When the off-at time picker is cancelled, the checkbox held by its change listener is unticked,
 * so backing out leaves the off-at box unchecked.
 */
package com.melnerex.openwifiseeker.activity;

import android.content.DialogInterface;

class OffAtCancelListener implements DialogInterface.OnCancelListener {
    final OffAtChangeListener listener;

    OffAtCancelListener(OffAtChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        listener.preference.setChecked(false);
    }
}
