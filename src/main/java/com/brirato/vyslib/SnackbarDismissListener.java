/*
 * Click listener that dismisses the one snackbar given to its constructor, used as the action of
 * indefinite snackbars.
 */
package com.brirato.vyslib;

import android.support.design.widget.Snackbar;
import android.view.View;

final class SnackbarDismissListener implements View.OnClickListener
{
    SnackbarDismissListener(Snackbar snackbar)
    {
        this.snackbar = snackbar;
    }

    @Override
    public final void onClick(View v)
    {
        snackbar.dismiss();
    }
    private final Snackbar snackbar;
}
