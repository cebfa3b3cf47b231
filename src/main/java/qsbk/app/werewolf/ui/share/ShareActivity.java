/*
 * Bottom share sheet. It reads a Share and a source tag from the intent, picks which targets to
 * offer for that source and shows them in a grid. A tapped target is dispatched by its result
 * code. A subclass may set mShare before initData, and the intent's "share" extra is then ignored.
 * On entry the grid slides up and the cancel button fades in. finish plays a roll-down and delays
 * the real finish by 300 ms. Weibo is handed to WbShareActivity, while copying and the system
 * chooser are handled here.
 */
package qsbk.app.werewolf.ui.share;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import qsbk.app.core.adapter.ShareAdapter;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.ShareItem;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 分享集合
 */
public class ShareActivity extends BaseShareActivity implements ShareAdapter.OnShareItemClickListener {
    private GridView mGridView;
    private ShareAdapter mAdapter;
    private TextView mCancelShare;

    private View mShareLayout;
    private TextView mShareTo;

    public static void launch(Context context, Share share) {
        launch(context, share, null);
    }

    /**
     * The source is stored with putSerializable but read back with getStringExtra; this works
     * because the value is a String.
     */
    public static void launch(Context context, Share share, String from) {
        Intent intent = new Intent(context, ShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("share", share);
        bundle.putSerializable("from", from);
        intent.putExtras(bundle);
        context.startActivity(intent);
        if (context instanceof BaseActivity) {
            ((BaseActivity)context).overridePendingTransition(R.anim.roll_up, R.anim.still_when_up);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        mShareLayout = findViewById(R.id.share_items);
        mShareTo = (TextView)findViewById(R.id.tv_share_to);
        mGridView = (GridView)findViewById(R.id.live_grid);
        mCancelShare = (TextView)findViewById(R.id.bt_cancel_share);

        // Starts fully transparent so that animShare can fade it in.
        mCancelShare.setAlpha(0);

        mShareTo.setTypeface(FontCache.getMFTongXinFont());
        mCancelShare.setTypeface(FontCache.getMFTongXinFont());

        mCancelShare.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (mShare == null) {
            mShare = (Share)intent.getSerializableExtra("share");
        }
        mFrom = intent.getStringExtra("from");

        if (mShare == null) {
            finish();
        }

        buildShareItems();

        mAdapter = new ShareAdapter(this, mShareItems, true, this);
        // Uses at most four columns. The two-item private-room set gets two columns, and the
        // six-item default set gets four, wrapping into a second row of two.
        mGridView.setNumColumns(mShareItems.size() < 4 ? mShareItems.size() : 4);
        mGridView.setAdapter(mAdapter);

        getShareThumbBitmapIfNull();
        animShare();
    }

    @Override
    protected boolean isNeedHideNavigationBar() {
        return true;
    }

    @Override
    protected boolean isNeedHideStatusBar() {
        return true;
    }

    /**
     * Posted to mHandler, so the thumbnail fetch runs on a later pass of the main loop, after
     * initData has returned.
     */
    private void getShareThumbBitmapIfNull() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getShareBitmapFromUrl(getSharePicUrl());
            }
        });
    }

    @Override
    public void finish() {
        // mShareLayout is null until initView has run; before that there is no sheet to animate
        // away. The Runnable calls ShareActivity.super.finish because calling finish() there would
        // re-enter this override and restart the animation. The 300 ms delay lets roll_down play
        // before the activity closes.
        if (mShareLayout != null) {
            mShareLayout.startAnimation(AnimationUtils.loadAnimation(JsonUtils.getInstance().getAppContext(), R.anim.roll_down));
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShareActivity.super.finish();
                    overridePendingTransition(0, 0);
                }
            }, 300);
        } else {
            super.finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * The list depends on mFrom. "private_room" offers two targets, "screen_share" and
     * "invite_code" four each, and any other value, null included, offers all six. The third
     * ShareItem argument is the code doShareItemClicked switches on, so the two must stay in step.
     */
    protected void buildShareItems() {
        mShareItems = new ArrayList<>();

        if ("private_room".equals(mFrom)) {
            mShareItems.add(new ShareItem(getShareItemWechat(), getString(R.string.share_wechat_friend), 1));
            mShareItems.add(new ShareItem(getShareItemQQ(), getString(R.string.share_qq_friend), 4));
        } else if ("screen_share".equals(mFrom)) {
            mShareItems.add(new ShareItem(getShareItemWechat(), getString(R.string.share_wechat_friend), 1));
            mShareItems.add(new ShareItem(getShareItemQQ(), getString(R.string.share_qq_friend), 4));
            mShareItems.add(new ShareItem(getShareItemWechatTimeline(), getString(R.string.share_friend_circle), 2));
            mShareItems.add(new ShareItem(getShareItemSina(), getString(R.string.share_sina_weibo), 3));
        } else if ("invite_code".equals(mFrom)) {
            mShareItems.add(new ShareItem(getShareItemWechat(), getString(R.string.share_wechat_friend), 1));
            mShareItems.add(new ShareItem(getShareItemWechatTimeline(), getString(R.string.share_friend_circle), 2));
            mShareItems.add(new ShareItem(getShareItemQQ(), getString(R.string.share_qq_friend), 4));
            mShareItems.add(new ShareItem(getShareItemQzone(), getString(R.string.share_qq_zone), 5));
        } else {
            mShareItems.add(new ShareItem(getShareItemWechat(), getString(R.string.share_wechat_friend), 1));
            mShareItems.add(new ShareItem(getShareItemWechatTimeline(), getString(R.string.share_friend_circle), 2));
            mShareItems.add(new ShareItem(getShareItemQQ(), getString(R.string.share_qq_friend), 4));
            mShareItems.add(new ShareItem(getShareItemQzone(), getString(R.string.share_qq_zone), 5));
            mShareItems.add(new ShareItem(getShareItemSina(), getString(R.string.share_sina_weibo), 3));
            mShareItems.add(new ShareItem(getShareItemCopy(), getString(R.string.share_copy_link), 6));
        }
    }

    public static int getShareItemWechatTimeline() {
        return R.drawable.ic_share_wechat_timeline;
    }

    public static int getShareItemWechat() {
        return R.drawable.ic_share_wechat;
    }

    public static int getShareItemQQ() {
        return R.drawable.ic_share_qq;
    }

    public static int getShareItemQzone() {
        return R.drawable.ic_share_qzone;
    }

    public static int getShareItemSina() {
        return R.drawable.ic_share_sina_weibo;
    }

    public static int getShareItemCopy() {
        return R.drawable.ic_share_copy;
    }

    @Override
    public void onShareItemClicked(int position) {
        WerewolfMusicManager.getInstance().playButtonPressMusic();
        // The grid position indexes mShareItems, the same list the adapter was built from.
        // Positions match only while that list is not rebuilt after the adapter is created.
        doShareItemClicked(mShareItems.get(position).resultCode);
    }

    /**
     * Result codes: 1 WeChat friend, 2 WeChat timeline, 3 Weibo, 4 QQ friend, 5 QQ zone, 6 copy
     * link, 9 system chooser. Any other code does nothing.
     */
    public void doShareItemClicked(int resultCode) {
        switch (resultCode) {
            case 1:
                shareToWechat();
                break;
            case 2:
                shareToWechatTimeline();
                break;
            case 4:
                shareToQQ();
                break;
            case 5:
                shareToQzone();
                break;
            case 6:
                shareToCopy();
                break;
            case 3:
               doShareSina();
                break;
            case 9:
                shareToMore();
                break;
        }
    }
    private void doShareSina(){
        // An empty source becomes "default"; WbShareActivity only checks it against
        // "screen_share". The sheet closes right after the launch.
        WbShareActivity.launch(this, mShare, TextUtils.isEmpty(mFrom) ? "default" : mFrom);
        finish();
    }

    private void shareToCopy() {
        // The "copy" variant of the share text goes to the clipboard. A toast confirms it, the
        // share type is recorded and the sheet closes.
        ClipData clipData = ClipData.newPlainText("data", getShareText("copy"));
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clipData);
        ToastUtils.show(R.string.share_copy_success);
        toSetShareType("copy");
        finish();
    }

    private void shareToMore() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getShareText("more"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the other targets, this path does not finish, so the sheet stays behind the
        // chooser.
        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
        toSetShareType("more");
    }

    @Override
    protected void onDestroy() {
        // Cancelling the set stops its animators from driving the grid and cancel button after the
        // activity is gone.
        if (mShareAnimSet != null) {
            mShareAnimSet.cancel();
            mShareAnimSet = null;
        }
        super.onDestroy();
    }

    private AnimatorSet mShareAnimSet;
    /**
     * The animation has two steps of 150 ms each, because setDuration on the set applies to each
     * child. First the grid moves from 450px below its bottom edge to 15px above its resting
     * offset. Then it settles the last 15px while the cancel button goes from 0.8 to full alpha.
     * Positions come from getTop and getBottom at call time. A later call replays the same set.
     */
    private void animShare() {
        if (mShareAnimSet == null) {
            mShareAnimSet = new AnimatorSet();
            int offset = 450;
            int translateY = mGridView.getBottom() + offset;
            int startTransY = mGridView.getTop();

            mShareAnimSet.play(ObjectAnimator.ofFloat(mGridView, "translationY", startTransY - 15, startTransY))
                    .with(ObjectAnimator.ofFloat(mCancelShare, "alpha", 0.8f, 1))
                    .after(ObjectAnimator.ofFloat(mGridView, "translationY", translateY, startTransY - 15));
            mShareAnimSet.setInterpolator(new AccelerateDecelerateInterpolator());
            mShareAnimSet.setDuration(150);
            mShareAnimSet.start();
        } else {
            mShareAnimSet.start();
        }
    }
}
