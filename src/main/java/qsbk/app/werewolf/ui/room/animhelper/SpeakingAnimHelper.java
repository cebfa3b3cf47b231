/*
 * Animates the start of a player's speech. A copy of the player's avatar flies from that player's
 * seat toward the screen center and fades, the seat view bounces sideways, and a target view grows
 * while moving back by the same seat-to-center offset. All three animations start from one
 * startSpeaking call, their offsets come from the seat avatar's on-screen rectangle, and no state
 * is kept between calls.
 */
package qsbk.app.werewolf.ui.room.animhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ImageLoader;

/**
 * 聊天时候的动画
 */
public class SpeakingAnimHelper {

    /**
     * 开始聊天时的动画，完成小头像发射到屏幕中心
     * @param targetObj 从屏幕中心由小到大弹出的view
     * @param targetCor 聊天时候对应用户的那个position所在的view
     * @param layout  飞行的头像view
     * @param player 正在聊天的玩家
     */
    public void startSpeaking(final View targetObj, final View targetCor,
                              final SimpleDraweeView layout, final Player player) {
        // Any null argument makes the call return without doing anything.
        if (targetObj == null || targetCor == null || layout == null || player == null) {
            return;
        }
        // 取头像的位置作为动画起点
        Rect usePosition = new Rect();
        View cor =  targetCor.findViewById(R.id.avatar);
        cor.getGlobalVisibleRect(usePosition);
        // A zero-width or zero-height rectangle means the avatar is not on screen, and the method
        // returns before the flying view is moved or shown.
        if (usePosition.width() == 0 || usePosition.height() == 0) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
        // Margins are set from global screen coordinates, so the flying view lines up with the
        // avatar only if its FrameLayout parent starts at the screen's top-left corner.
        params.topMargin = usePosition.top;
        params.leftMargin = usePosition.left;
        layout.setLayoutParams(params);

        ImageLoader.getInstance().loadImage(layout, player.getUserAvatar(), ImageLoader.getInstance().getDialogAvatarOverlayDrawable());
        layout.setVisibility(View.VISIBLE);
        //头像中心到屏幕中心的距离 x y，可能为负数
        int destX = (ScreenUtils.getScreenWidth() - usePosition.left-usePosition.right)/2;
        int destY = (ScreenUtils.getScreenHeight() - usePosition.top-usePosition.bottom)/2;
        //组合动画：头像飞向屏幕中心并淡出
        AnimatorSet set = new AnimatorSet();
        // Keyframes move a third of the way per step and then hold, and alpha drops to 0 at the
        // fourth keyframe, so the avatar reaches the center and fades in roughly the first 60% of
        // the 540 ms.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(layout, "translationX", 0, destX/3, destX*2/3, destX, destX, destX);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(layout, "translationY", 0, destY/3, destY*2/3, destY, destY, destY);
        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(layout, "alpha",  1,1,1, 0, 0, 0);
        animatorX.setDuration(540);
        animatorY.setDuration(540);
        animatorAlpha.setDuration(540);
        set.playTogether(animatorX, animatorY, animatorAlpha);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden once done; the next call restarts translation from 0 and alpha from 1.
                layout.setVisibility(View.GONE);
            }
        });
        set.start();
        //动态改变目标用户view的X坐标，人往外弹
        ObjectAnimator animatorMine = ObjectAnimator.ofFloat(targetCor, "translationX", destX > 0 ? AppHelper.dp2Int(23) : -AppHelper.dp2Int(23), 0);
        animatorMine.setInterpolator(new BounceInterpolator());
        animatorMine.setDuration(800);
        animatorMine.start();


        //组合动画，targetObj 从屏幕中心由小到大出现
        AnimatorSet s = new AnimatorSet();
        // Starting at -destX reverses the seat-to-center shift, so a target laid out at the screen
        // center begins over the seat avatar and travels back; its scale stays at 5% for the first
        // three keyframes and then grows to full size.
        ObjectAnimator animatorFromX = ObjectAnimator.ofFloat(targetObj, "translationX", -destX, -destX*2/3, -destX/3, 0,0,0);
        ObjectAnimator animatorFromY = ObjectAnimator.ofFloat(targetObj, "translationY", -destY, -destY*2/3, -destY/3, 0,0,0);
        ObjectAnimator animatorFromSCX = ObjectAnimator.ofFloat(targetObj, "scaleX", 0.05f, 0.05f,0.05f, 0.4f, 0.7f, 1f);
        ObjectAnimator animatorFromSCY = ObjectAnimator.ofFloat(targetObj, "scaleY", 0.05f, 0.05f,0.05f, 0.4f, 0.7f, 1f);

        animatorFromX.setDuration(540);
        animatorFromY.setDuration(540);
        animatorFromSCX.setDuration(540);
        animatorFromSCY.setDuration(540);
        s.playTogether(animatorFromX, animatorFromY, animatorFromSCX, animatorFromSCY);
        s.start();
    }
}
