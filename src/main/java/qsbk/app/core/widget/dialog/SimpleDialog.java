/*
 * Collects a title, a message and the text of one button, then turns them into an AlertDialog for
 * a DialogFragment; the setters return the same object so calls can be chained before build.
 */
package qsbk.app.core.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import qsbk.app.core.widget.DialogFragment;

/**
 * Describes a simple message dialog (title, message, one confirm button) shown through
 * JsonUtils.showDialogFragment. Override onPositiveActionClicked to act on the button.
 */
public class SimpleDialog {
    /**
     * Theme resource handed to the AlertDialog builder together with the fragment's activity.
     */
    private final int mStyleId;
    private String mTitle;
    private String mMessage;
    private String mPositiveAction;

    public SimpleDialog(int styleId) {
        mStyleId = styleId;
    }

    public SimpleDialog title(String title) {
        mTitle = title;
        return this;
    }

    public SimpleDialog message(String message) {
        mMessage = message;
        return this;
    }

    public SimpleDialog positiveAction(String action) {
        mPositiveAction = action;
        return this;
    }

    /** Closes the dialog. */
    public void onPositiveActionClicked(DialogFragment fragment) {
        fragment.dismissAllowingStateLoss();
    }

    /**
     * Reads the fields at call time, so setters called afterwards do not change a dialog already
     * built; the button routes to onPositiveActionClicked with this same fragment, so an override
     * replaces the default dismiss.
     */
    public Dialog build(final DialogFragment fragment) {
        return new AlertDialog.Builder(fragment.getActivity(), mStyleId)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(mPositiveAction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveActionClicked(fragment);
                    }
                })
                .create();
    }
}
