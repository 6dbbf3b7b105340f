package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks to confirm: the positive button runs the confirm listener, the negative one only closes.
 */
public class ConfirmDialog extends DialogFragment {
    private static DialogInterface.OnClickListener confirmListener;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;

    public static ConfirmDialog newInstance() {
        return new ConfirmDialog();
    }

    public static void setConfirmListener(DialogInterface.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, confirmListener)
                .setNegativeButton(negativeText, null)
                .create();
    }
}
