/*
 * Shows the outcome of the sheriff election. When the message reports an elected player, the base
 * class fills the player info and the number and badge icon are shown. Otherwise the avatar is
 * replaced by a no-sheriff image and the number and badge are hidden. The result text is set in
 * both cases.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.PlayerInfoDialog;
import qsbk.app.werewolf.model.RunForSheriffVoteResultMessage;
import qsbk.app.werewolf.utils.ImageLoader;

public class SheriffResultDialog extends PlayerInfoDialog {
    protected ImageView ivSheriff;

    public SheriffResultDialog(Fragment fragment) {
        super(fragment);
    }

    public SheriffResultDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_base_player_info;
    }

    @Override
    protected void initView() {
        super.initView();
        ivSheriff = (ImageView) findViewById(R.id.iv_sheriff);
    }

    @Override
    protected void initData() {
        // super.initData runs only in the elected branch, so the other branch must set up the
        // avatar view itself.
        RunForSheriffVoteResultMessage message = (RunForSheriffVoteResultMessage) mCountDownMessage;
        tvText.setText(message.getResult());
        if (message.isRunForResult()) {
            super.initData();
            tvNumber.setVisibility(View.VISIBLE);
            ivSheriff.setVisibility(View.VISIBLE);
        } else {
            String url = ImageLoader.getResPath(R.drawable.room_no_sheriff).toString();
            // Casts ivAvatar to SimpleDraweeView to reach its hierarchy, so the base layout must
            // supply that view type.
            SimpleDraweeView avatarView = (SimpleDraweeView) ivAvatar;
            GenericDraweeHierarchy hierarchy = avatarView.getHierarchy();
            if (hierarchy != null) {
                // Removes the background and circle rounding so the no-sheriff image is not
                // cropped or framed like an avatar; it is then loaded with CENTER_INSIDE.
                hierarchy.setBackgroundImage(null);
                hierarchy.setRoundingParams(new RoundingParams().setRoundAsCircle(false));
            }
            ImageLoader.getInstance().loadImage(avatarView, url, null, 300,
                    ScalingUtils.ScaleType.CENTER_INSIDE);
            tvNumber.setVisibility(View.GONE);
            ivSheriff.setVisibility(View.GONE);
        }
    }

    @Override
    public String getMessage() {
        return "竞选结果";
    }
}
