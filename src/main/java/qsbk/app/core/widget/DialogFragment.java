package qsbk.app.core.widget;

import android.app.Dialog;
import android.os.Bundle;

import qsbk.app.core.widget.dialog.SimpleDialog;

/** Shows a {@link SimpleDialog} as a fragment, so it follows the activity's lifecycle. */
public class DialogFragment extends android.support.v4.app.DialogFragment {
    private SimpleDialog mBuilder;

    public static DialogFragment newInstance(SimpleDialog builder) {
        DialogFragment fragment = new DialogFragment();
        fragment.mBuilder = builder;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mBuilder == null) {
            // Recreated by the system without its content: there is nothing to show.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return mBuilder != null ? mBuilder.build(this) : super.onCreateDialog(savedInstanceState);
    }
}
