// Stand-in for the support library's AlertDialog (shrunk name c) and its builder c.a: the builder
// collects title, message, view and buttons in its params object (field a; callers set the title
// f and the negative button l/n there directly) and a() builds a framework AlertDialog from them.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** What the builder collects; a, f, l and n are the names callers use. */
    public static class Params {
        public final Context a;
        public CharSequence f;                          // title
        public CharSequence l;                          // negative button text
        public DialogInterface.OnClickListener n;       // negative button listener
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Custom content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Message text. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Positive button, labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog; a button is added only when it was set. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
