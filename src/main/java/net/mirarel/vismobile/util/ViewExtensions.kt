package net.mirarel.vismobile.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * With EdgeToEdge the screen draws under the system bars: the view is padded by their insets so
 * that its content stays clear of them.
 */
fun Activity.setViewInsetsDrawer(view: View) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
    }
}
