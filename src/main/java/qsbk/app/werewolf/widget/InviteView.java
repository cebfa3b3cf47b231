/*
 * Shows an invitation card with the inviter's avatar, name and message, plus ignore and accept
 * buttons, and hides itself after either is tapped. setData fills the views from an InviteContent
 * and wires both buttons. A listener set with setInviteClickListener receives the choice. Without
 * a listener, an accept opens the room activity directly, using the invitation's game type and
 * content id. Hiding resets the vertical translation and sets the view GONE.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.InviteContent;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.ThemeResources;

public class InviteView extends LinearLayout {
    private SimpleDraweeView ivAvatar;
    private TextView tvName, tvText, btnCancel, btnVote;

    private InviteContent mInviteContent;
    private InviteClickListener mInviteClickListener;

    public InviteView(Context context) {
        this(context, null);
    }

    public InviteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InviteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        removeAllViews();
        // Inflated with no parent, so the layout's root params are not applied; addView below
        // supplies full width and wrapped height instead.
        View view = LayoutInflater.from(context).inflate(R.layout.view_invite, null);
        ivAvatar = (SimpleDraweeView) view.findViewById(R.id.avatar);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvText = (TextView) view.findViewById(R.id.tv_text);
        btnCancel = (TextView) view.findViewById(R.id.btn_cancel);
        btnCancel.setTypeface(FontCache.getMFTongXinFont());
        btnVote = (TextView) view.findViewById(R.id.btn_vote);
        btnVote.setTypeface(FontCache.getMFTongXinFont());
        addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Must be called with a non-null argument before any button tap, since the views here and the
     * accept fallback both read mInviteContent.
     */
    public void setData(InviteContent inviteContent) {
        mInviteContent = inviteContent;
        ImageLoader.getInstance().loadAvatar(ivAvatar,
                mInviteContent.avatar, ImageLoader.getInstance().getInviteAvatarOverlayDrawable());
        tvName.setText(mInviteContent.name);
        tvText.setText(mInviteContent.getDialogMessage());

        // Both buttons are made visible and relabelled on every call, so a reused view shows both
        // choices again.
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setText(ThemeResources.getRealResStr(R.string.setting_ignore));
        btnVote.setVisibility(View.VISIBLE);
        btnVote.setText(ThemeResources.getRealResStr(R.string.setting_accept));

        btnCancel.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mInviteClickListener != null) {
                    mInviteClickListener.onIgnoreClick();
                }
                // Dismisses whether or not a listener is set.
                dismiss();
            }
        });

        btnVote.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onConfirmBtnClicked();
            }
        });
    }

    public void setInviteClickListener(InviteClickListener inviteClickListener) {
        mInviteClickListener = inviteClickListener;
    }

    /**
     * With a listener the choice is handed over; without one the room activity is opened here.
     * Either way the card is dismissed afterwards.
     */
    protected void onConfirmBtnClicked() {
        if (mInviteClickListener != null) {
            mInviteClickListener.onConfirmClick();
            dismiss();
        } else {
            RoomIndexActivity.launch(getContext(), mInviteContent.game_type, "group", mInviteContent.content_id);
            dismiss();
        }
    }

    private void dismiss() {
        // Clears any vertical offset, so a later show starts from the resting position.
        setTranslationY(0.0f);
        setVisibility(GONE);
    }

    public interface InviteClickListener {
        void onIgnoreClick();

        void onConfirmClick();
    }
}
