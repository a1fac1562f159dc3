/*
 * Static dialog helpers: ask shows a question with two buttons, each running its runnable (a null
 * runnable just closes the dialog); msg shows a message with an OK button. The question cannot be
 * cancelled with Back, so one of its two answers always runs.
 */
package de.torteria.adfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MsgBox {

    public static void ask(Context ctx, String message, String positiveLabel, String negativeLabel,
                           final Runnable onPositive, final Runnable onNegative) {
        new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onPositive != null) {
                            onPositive.run();
                        }
                    }
                })
                .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onNegative != null) {
                            onNegative.run();
                        }
                    }
                })
                .show();
    }

    public static void msg(Context ctx, String message) {
        new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
