/*
 * Extends the info dialog with a player card showing a number, an avatar and a line of text, all
 * found in the subclass stub layout once it is inflated. The number comes from the countdown
 * message and the avatar URL from a RoomFragment host. Both are filled in initData after the
 * countdown has started.
 */
package qsbk.app.werewolf.dialog.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.room.RoomFragment;
import qsbk.app.werewolf.utils.ImageLoader;

/**
 * 显示玩家信息
 */
public abstract class PlayerInfoDialog extends BaseInfoDialog {
    protected View flUser;
    protected ImageView ivAvatar;
    protected ImageView ivNumber;
    protected TextView tvNumber;
    protected TextView tvText;

    public PlayerInfoDialog(Fragment fragment) {
        super(fragment);
    }

    public PlayerInfoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void initView() {
        super.initView();
        flUser = findViewById(R.id.fl_user);
        ivAvatar = (ImageView) findViewById(R.id.avatar);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvText = (TextView) findViewById(R.id.tv_text);
    }

    @Override
    protected void initData() {
        super.initData();
        tvNumber.setText(String.valueOf(getPlayerNumber()));
        String url = null;
        // Without a RoomFragment host, the URL stays null and the avatar loader receives null.
        if (mFragment instanceof RoomFragment) {
            RoomFragment roomFragment = (RoomFragment) mFragment;
            url = roomFragment.getAvatar(getPlayerNumber());
        }
        ImageLoader.getInstance().loadAvatar((SimpleDraweeView) ivAvatar, url, ImageLoader.getInstance().getDialogAvatarOverlayDrawable());
    }

    /**
     * Returns 0 when no message is set, including after dismiss clears it.
     */
    protected int getPlayerNumber() {
        return mCountDownMessage != null ? mCountDownMessage.number : 0;
    }
}
