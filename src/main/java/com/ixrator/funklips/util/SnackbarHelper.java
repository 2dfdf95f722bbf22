/*
 * Shows a short snackbar whose background is either the success or the error colour resource; the
 * two methods differ only in that colour.
 */
package com.ixrator.funklips.util;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.ixrator.funklips.R;

public class SnackbarHelper {

    /**
     * message is a string resource id, not literal text, since it goes to the int overload of
     * Snackbar.make; parentView is the view the snackbar uses to find where to attach.
     */
    public static void showSuccessSnackbar(Context context, View parentView, int message) {
        Snackbar snackbar = Snackbar.make(parentView, message, BaseTransientBottomBar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.color_success));
        snackbar.show();
    }

    public static void showErrorSnackbar(Context context, View parentView, int message) {
        Snackbar snackbar = Snackbar.make(parentView, message, BaseTransientBottomBar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.color_error));
        snackbar.show();
    }
}
