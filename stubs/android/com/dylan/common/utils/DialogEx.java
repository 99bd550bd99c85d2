/*
 * Stand-in for the dylan common library's DialogEx: a message dialog with positive and negative
 * buttons.
 */
package com.dylan.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogEx {

    public static AlertDialog showMessage(Context c, String title, String message, String okText, String cancelText,
            DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
        if (okText != null)
            builder.setPositiveButton(okText, onOk);
        if (cancelText != null)
            builder.setNegativeButton(cancelText, onCancel);
        return builder.show();
    }
}
