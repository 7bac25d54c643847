// Stand-in for the support library's ActionBar (shrunk names): wraps the framework's
// android.app.ActionBar; b() shows it and a(int) sets its title.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the action bar. */
    public void b() {
        bar.show();
    }

    /** Sets the title from a string resource. */
    public void a(int titleRes) {
        bar.setTitle(titleRes);
    }
}
