/*
 * Extends the shared user-info dialog so it remembers which list row it was opened from and, when
 * dismissed, passes that row index and the dialog's user to an optional listener before closing.
 */
package qsbk.app.werewolf.ui.friend;

import android.content.Context;
import android.support.v4.app.Fragment;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.WUser;

/**
 * Desc: friend info
 */
public class UserInfoDialog extends qsbk.app.werewolf.dialog.UserInfoDialog {

    private int mPosition;
    private OnUserInfoCloseListener closeListener;

    public UserInfoDialog(Context context, WUser friend) {
        super(context, friend, R.style.SimpleDialog_Fullscreen);
    }

    public UserInfoDialog(Fragment fragment, WUser friend, int position) {
        super(fragment, friend);
        // Sets the inherited mFriend field again with the given user.
        this.mFriend = friend;
        this.mPosition = position;
    }

    public void setOnUserInfoCloseListener(OnUserInfoCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public void dismiss() {
        // The listener runs before super.dismiss, while the dialog is still open.
        if (closeListener != null) {
            closeListener.onInfoDialogClose(mPosition, mFriend);
        }
        super.dismiss();
    }

    public interface OnUserInfoCloseListener {
        void onInfoDialogClose(int position, WUser friend);
    }
}
