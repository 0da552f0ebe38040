/*
 * Runs the app under Robolectric as a text-only program. It starts the server through StandIn,
 * builds HomeActivity and prints the window title followed by the visible text of the view tree.
 */
package net.mirarel.vismobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric is its host (build/run.sh start): it starts the
 * facility server's stand-in, opens the launcher, HomeActivity, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        StandIn.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        System.out.println("== " + home.getTitle() + " ==");
        print(home.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first, and a hidden view skips its whole subtree. EditText is tested
     * before TextView because it is a TextView. Fields print as [hint: text], and a clickable
     * TextView, or one whose parent is clickable, prints in parentheses to mark it as a button.
     * Other groups recurse into their children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof EditText)
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        else if (view instanceof TextView)
            System.out.println(view.isClickable() || ((View) view.getParent()).isClickable()
                    ? "(" + ((TextView) view).getText() + ")" : ((TextView) view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
