package com.longsh.optionframelibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Working replacement for the OptionMaterialDialog library, which no registry serves: an
 * AlertDialog with a title, a message or a content view, and two buttons that call the caller's
 * View.OnClickListener. The buttons do not dismiss by themselves; callers call dismiss().
 */
public class OptionMaterialDialog {
    private final AlertDialog dialog;
    private View.OnClickListener positive, negative;

    public OptionMaterialDialog(Context context) {
        dialog = new AlertDialog.Builder(context).create();
    }

    public OptionMaterialDialog setTitle(CharSequence title) {
        dialog.setTitle(title);
        return this;
    }

    public OptionMaterialDialog setMessage(CharSequence message) {
        dialog.setMessage(message);
        return this;
    }

    public OptionMaterialDialog setContentView(View view) {
        dialog.setView(view);
        return this;
    }

    public OptionMaterialDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, (DialogInterface.OnClickListener) null);
        positive = listener;
        return this;
    }

    public OptionMaterialDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, (DialogInterface.OnClickListener) null);
        negative = listener;
        return this;
    }

    public OptionMaterialDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public OptionMaterialDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
        return this;
    }

    public void show() {
        dialog.show();
        // Replaces the dialog's own handler, which would dismiss it before the caller runs.
        if (positive != null) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positive);
        if (negative != null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negative);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
