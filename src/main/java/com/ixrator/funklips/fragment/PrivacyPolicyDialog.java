/*
 * Shows the privacy policy layout in an AlertDialog with a title and one close button.
 * onCreateDialog builds the dialog around the inflated layout. onCreateView runs after it and
 * gives the dialog window a rounded background and an animation style. It then returns the base
 * class result, so the AlertDialog's own view is what appears.
 */
package com.ixrator.funklips.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrator.funklips.R;

public class PrivacyPolicyDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private View dialogView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() gets the rounded background and the animation style here, before the view is
        // returned.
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
        // Inflated with a null parent because the AlertDialog, not a container, holds the view.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.privacy_policy_frag, null);
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(R.string.privacy_policy)
                .setPositiveButton(R.string.close, this)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
