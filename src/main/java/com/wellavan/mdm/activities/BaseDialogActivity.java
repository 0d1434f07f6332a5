package com.wellavan.mdm.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. It holds one dialog at a time: either a progress dialog (spinner with
 * an optional title and message) or a status dialog (title, message and one button). Showing one
 * replaces the other. The dialog last asked for is remembered until it is cleared, so
 * restoreStatusDialog can bring it back. Every method may be called from any thread.
 */
public class BaseDialogActivity extends AppCompatActivity {

    private Dialog statusDialog = null;
    private boolean remembered = false;
    private boolean isProgress = false;
    private String dialogTitle;
    private String dialogMessage;
    private int buttonTextId;
    private DialogInterface.OnClickListener buttonListener;

    /**
     * Shows a spinner without text.
     */
    public void showProgressDialog() {
        showProgressDialog(null, null);
    }

    public void showProgressDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                remember(true, title, message, 0, null);
                openDialog();
            }
        });
    }

    /**
     * Closes and forgets the dialog if it is a progress dialog; a status dialog stays.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (remembered && isProgress) {
                    closeDialog();
                }
            }
        });
    }

    /**
     * Shows a message with one button. The button closes the dialog, then calls the listener if
     * one is given.
     */
    public void showStatusDialog(final String title, final String message, final int buttonTextId,
                                 final DialogInterface.OnClickListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                remember(false, title, message, buttonTextId, listener);
                openDialog();
            }
        });
    }

    /**
     * Closes and forgets whatever dialog is shown.
     */
    public void clearStatusDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeDialog();
            }
        });
    }

    /**
     * Shows the remembered dialog again if it is not showing.
     */
    public void restoreStatusDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (remembered && (statusDialog == null || !statusDialog.isShowing())) {
                    openDialog();
                }
            }
        });
    }

    public void showWaitDialog() {
        showProgressDialog();
    }

    public void hideWaitDialog() {
        hideProgressDialog();
    }

    public void showProgress() {
        showProgressDialog();
    }

    public void hideProgress() {
        hideProgressDialog();
    }

    @Override
    protected void onDestroy() {
        // The window goes with the activity; dismissing here keeps it from leaking.
        if (statusDialog != null) {
            statusDialog.dismiss();
            statusDialog = null;
        }
        super.onDestroy();
    }

    private void remember(boolean progress, String title, String message, int textId,
                          DialogInterface.OnClickListener listener) {
        remembered = true;
        isProgress = progress;
        dialogTitle = title;
        dialogMessage = message;
        buttonTextId = textId;
        buttonListener = listener;
    }

    private void openDialog() {
        if (statusDialog != null) {
            statusDialog.dismiss();
            statusDialog = null;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (isProgress) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(dialogTitle);
            progressDialog.setMessage(dialogMessage);
            statusDialog = progressDialog;
        } else {
            final DialogInterface.OnClickListener listener = buttonListener;
            statusDialog = new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setPositiveButton(buttonTextId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeDialog();
                            if (listener != null) {
                                listener.onClick(dialog, which);
                            }
                        }
                    })
                    .create();
        }
        statusDialog.setCancelable(false);
        statusDialog.show();
    }

    private void closeDialog() {
        remembered = false;
        buttonListener = null;
        if (statusDialog != null) {
            statusDialog.dismiss();
            statusDialog = null;
        }
    }
}
