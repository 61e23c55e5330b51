package com.ixlazo.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The app's own dialogs: short status messages, a loader, an HTML page and the "new message from
 * support" notice. One dialog is open at a time: each show replaces the open one, and close()
 * dismisses whatever is open (or does nothing when nothing is).
 */
public class CustomAlert {
    private AlertDialog dialog;

    /**
     * Every alert is shown in the Context its call passes, so the one given here is not kept.
     */
    public CustomAlert(Context context) {
    }

    /**
     * A short message with an icon for its type: 1 success, 2 error, 4 gift found, any other type
     * (the server's error_type) a waiting icon.
     */
    public void showMiniAlert(Context context, int type, String title, String msg) {
        close();

        dialog = new MaterialAlertDialogBuilder(context, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.alert_mini_white)
                .setPositiveButton("OK", null)
                .show();

        ImageView icon = dialog.findViewById(R.id.icon);
        if (type == 1) {
            icon.setImageResource(R.drawable.icon_success_rounded);
        } else if (type == 2) {
            icon.setImageResource(R.drawable.icon_error_rounded);
        } else if (type == 4) {
            icon.setImageResource(R.drawable.image_gift);
        } else {
            icon.setImageResource(R.drawable.icon_waiting_rounded);
        }

        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.text)).setText(msg);
    }

    /**
     * A loader with a message. The user cannot dismiss it; the caller closes it with close().
     */
    public void showLoader(Context context, String msg) {
        close();

        dialog = new MaterialAlertDialogBuilder(context, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.alert_loader_white)
                .setCancelable(false)
                .show();

        ((TextView) dialog.findViewById(R.id.text)).setText(msg);
    }

    /**
     * A page with a title and an HTML text (for example the chat rules).
     */
    public void showPageInfo(Context context, String title, String text) {
        close();

        dialog = new MaterialAlertDialogBuilder(context, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.alert_page_info_white)
                .setPositiveButton("Закрыть", null)
                .show();

        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) dialog.findViewById(R.id.text)).setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        } else {
            ((TextView) dialog.findViewById(R.id.text)).setText(Html.fromHtml(text));
        }
    }

    /**
     * A success message, shown like a mini alert of type 1.
     */
    public void showSuccess(Context context, String title, String msg) {
        showMiniAlert(context, 1, title, msg);
    }

    /**
     * Tells the user that support wrote to them and offers to open the support chat.
     */
    public void showNewMessageFromSupport(final Context context, String title, String msg) {
        close();

        dialog = new MaterialAlertDialogBuilder(context, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.alert_new_message_white)
                .setPositiveButton("Открыть", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog_interface, int id) {
                        context.startActivity(new Intent(context, SupportActivity.class));
                    }
                })
                .setNegativeButton("Позже", null)
                .show();

        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.text)).setText(msg);
    }

    /**
     * Dismisses the open dialog, if any.
     */
    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
