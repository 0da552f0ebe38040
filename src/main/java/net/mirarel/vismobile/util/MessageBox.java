/*
 * Shows a one-button alert dialog on the given Activity and closes it when OK is pressed.
 */
package net.mirarel.vismobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class MessageBox {
    private Activity act;
    /**
     * Kept as a field so the anonymous OK listener can reach the dialog that show() built.
     */
    private AlertDialog dialog;

    public MessageBox(Activity activity) {
        this.act=activity;
    }

    public void show(String title,String msg){
        // Builder.show() both creates and displays the dialog, and like all Android UI calls this
        // must run on the main thread.
        dialog = new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialog.cancel();
                            }
                        }).show();
    }
}
