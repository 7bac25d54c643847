// Stand-in for the support library's ActionBar: wraps the framework's android.app.ActionBar;
// show() shows it and setTitle(int) sets its title.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the action bar. */
    public void show() {
        bar.show();
    }

    /** Sets the title from a string resource. */
    public void setTitle(int titleRes) {
        bar.setTitle(titleRes);
    }
}
