// Stand-in for the obfuscated support-library class android.support.v7.app.c (the AppCompat
// AlertDialog) and its builder c.a, which no package serves; it is an android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog
{
    protected c(Context context)
    {
        super(context);
    }

    /** Builder: message, view, OK and Cancel buttons, cancel listener; b() makes the dialog. */
    public static class a
    {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context)
        {
            this.context = context;
        }

        /** Message text. */
        public a b(CharSequence message)
        {
            this.message = message;
            return this;
        }

        /** Content view. */
        public a a(View view)
        {
            this.view = view;
            return this;
        }

        /** OK button. */
        public a a(DialogInterface.OnClickListener listener)
        {
            this.positiveListener = listener;
            return this;
        }

        /** Cancel button. */
        public a b(DialogInterface.OnClickListener listener)
        {
            this.negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            this.cancelListener = listener;
            return this;
        }

        /** Its argument was folded away: leaves the dialog as the other calls make it. */
        public a a()
        {
            return this;
        }

        /** Creates the dialog. */
        public c b()
        {
            c dialog = new c(context);
            if (message != null)
            {
                dialog.setMessage(message);
            }
            if (view != null)
            {
                dialog.setView(view);
            }
            if (positiveListener != null)
            {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null)
            {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            if (cancelListener != null)
            {
                dialog.setOnCancelListener(cancelListener);
            }
            return dialog;
        }
    }
}
