/*
 * Shows native Android dialogs and loading spinners on top of the Unity activity and sends each
 * dialog button press to a Unity object as a message with an empty payload. Every public method
 * only posts a Runnable to the activity's UI thread, so callers on the Unity thread return at once
 * and the dialog appears later. Spinners are kept by caller-chosen id in a shared map: showSpinner
 * adds to it and hideSpinner takes from it.
 */
package com.dorrinex.library.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * Shows native Android dialogs over the Unity activity and reports button presses back to the
 * "DorrinexLibrary_NativeUI" Unity object.
 */
public class NativeUI {

    /**
     * Open spinners by id. It is static, so all NativeUI instances share it, and every read and
     * write happens inside a UI-thread Runnable, which keeps access serialized without locks.
     */
    private static HashMap<String, Dialog> _spinners = new HashMap<String, Dialog>();

    /**
     * Dismisses and forgets the spinner under this id. An unknown or already hidden id does
     * nothing.
     */
    public void hideSpinner(final String spinnerId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = _spinners.get(spinnerId);
                if (dialog != null) {
                    dialog.dismiss();
                    _spinners.remove(spinnerId);
                }
            }
        });
    }

    /**
     * Shows a one-button alert. It is not cancelable, so back presses and outside taps cannot
     * close it; the button is the only way out, and it always sends AlertViewDidDismiss.
     */
    public void showAlertDialog(final String title, final String description, final String okButtonTitle) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setMessage(description)
                        .setTitle(title)
                        .setNeutralButton(okButtonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The dialog closes by itself after a button click. This message
                                // only tells Unity that it happened.
                                UnityPlayer.UnitySendMessage("DorrinexLibrary_NativeUI", "AlertViewDidDismiss", "");
                            }
                        }
                ).setCancelable(false).show();
            }
        });
    }

    /**
     * Shows a two-button dialog whose positive and negative buttons send ConfirmViewDidConfirm and
     * ConfirmViewDidCancel. Because it is not cancelable, a shown dialog ends with exactly one of
     * these two messages.
     */
    public void showConfirmDialog(final String title, final String description, final String confirmButtonTitle, final String cancelButtonTitle) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder aDialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setTitle(title)
                        .setMessage(description)
                        .setPositiveButton(confirmButtonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UnityPlayer.UnitySendMessage("DorrinexLibrary_NativeUI", "ConfirmViewDidConfirm", "");
                            }

                        })
                        .setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UnityPlayer.UnitySendMessage("DorrinexLibrary_NativeUI", "ConfirmViewDidCancel", "");
                            }
                        }).setCancelable(false);

                aDialog.show();
            }
        });
    }

    /**
     * Shows an untitled dialog holding only a ProgressBar and records it under spinnerId, so that
     * hideSpinner can dismiss it later.
     */
    public void showSpinner(final String spinnerId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar progressBar = new ProgressBar(UnityPlayer.currentActivity);
                progressBar.setBackgroundColor(0xFFFFFF);
                progressBar.setPadding(5, 5, 5, 5);

                final Dialog dialog = new Dialog(UnityPlayer.currentActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(progressBar);

                // A transparent window background leaves only the progress bar visible instead of
                // a dialog panel.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // The spinner ignores back presses and outside taps, so only hideSpinner, or a
                // later showSpinner with the same id, removes it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog's window to the windows
                // behind it, so the spinner does not block the rest of the screen.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                // A spinner already shown under this id is dismissed, as hideSpinner could no
                // longer reach it once put replaces it.
                Dialog shown = _spinners.put(spinnerId, dialog);
                if (shown != null) {
                    shown.dismiss();
                }
                // The map entry is already updated here, so a hideSpinner call queued after this
                // Runnable will find this dialog.
                dialog.show();
            }
        });
    }

}
