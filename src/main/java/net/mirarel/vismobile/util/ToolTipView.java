/*
 * Alert dialog that neither dims the screen behind it nor draws a background.
 */
package net.mirarel.vismobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

public class ToolTipView extends AlertDialog {


	public ToolTipView(Context context) {
		super(context);
		// Set in the constructor, so each instance gets both window changes before any content is
		// added.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);  
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
