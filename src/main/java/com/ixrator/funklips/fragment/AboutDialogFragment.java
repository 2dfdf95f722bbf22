/*
 * Shows an about dialog built in onCreateDialog from the about_fragment layout, with a title and a
 * close button. onCreateView only restyles the dialog window with a rounded background and an
 * animation, then returns the superclass view, so the AlertDialog content is what the user sees.
 * The close button's listener does nothing itself; the dialog closes through AlertDialog's normal
 * handling of a positive button.
 */
package com.ixrator.funklips.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrator.funklips.R;

/**
 * DialogFragment with about information
 */
public class AboutDialogFragment extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {

    private View aboutView = null;

    public AboutDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is non-null here because DialogFragment builds the dialog in onCreateDialog
        // before it calls onCreateView.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog, not a container, becomes the view's
        // parent through setView.
        aboutView = getActivity().getLayoutInflater().inflate(R.layout.about_fragment, null);
        return new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setView(aboutView)
                .setTitle(R.string.about)
                .setPositiveButton(R.string.close, this)
                .create();
    }

    /**
     * Left empty: pressing the positive button already closes the dialog, and nothing else happens
     * on close.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
