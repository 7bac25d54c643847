// Stand-in for the support library's AppCompatActivity: a framework Activity whose
// getSupportActionBar() wraps the window's own action bar, and whose custom retain hook is the
// framework's onRetainNonConfigurationInstance.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** Null when the theme gives the window no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // New wrapper per call; AppCompat returns one instance.
        return (bar == null) ? null : new ActionBar(bar);
    }

    /** The framework calls this across a configuration change; subclasses override the custom hook. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
