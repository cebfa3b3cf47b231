package qsbk.app.werewolf.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.widget.GuideMaskView;
import qsbk.app.werewolf.widget.SoundClickListener;

public class GuideActivity extends ScreenShotListenActivity {

    public static final String POSITION = "position";
    public static final String TIPS = "tips";

    /**
     * Serves both as the request code in launch and as the result code set after the last step.
     */
    public static final int SHOW_GUIDE = 1001;
    private GuideMaskView mMaskView;
    private TextView mGuideTipsView;
    private ImageView mGuideFingerView;
    private View mIKnownView;

    private Rect mRect;
    private ArrayList<Rect> mRects;
    private ArrayList<String> mTips;
    /**
     * Index of the next step to show. requestLayout increments it after each shown step, so it
     * also counts the steps shown so far.
     */
    private int currentGuide = 0;

    /**
     * rects and tips are matched by index. The rects are expected in the coordinate space of the
     * guide's FrameLayout, because their top and bottom feed margins directly.
     */
    public static void launch(Activity activity, ArrayList<Rect> rects, ArrayList<String> tips) {
        Intent intent = new Intent(activity, GuideActivity.class);
        intent.putExtra(POSITION, rects);
        intent.putExtra(TIPS, tips);
        activity.startActivityForResult(intent, SHOW_GUIDE);
        AppHelper.noOverridePendingTransition(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void initView() {
        mMaskView = ($(R.id.guide_mask));
        mGuideTipsView = ($(R.id.guide_tips));
        mGuideFingerView = ($(R.id.guide_finger));
        mIKnownView = $(R.id.i_known);
    }

    @Override
    protected void initData() {
        mRects = getIntent().getParcelableArrayListExtra(POSITION);
        // With no rects there is nothing to highlight.
        if (mRects == null || mRects.isEmpty()) {
            finish();
        }
        mTips = getIntent().getStringArrayListExtra(TIPS);
        requestLayout();
        mMaskView.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                requestLayout();
            }
        });

        mIKnownView.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                finish();
            }
        });

    }

    private void requestLayout() {
        // The guide ends once the index reaches the list size. With 2 rects, the third call sees
        // currentGuide == 2 and takes the else branch.
        if (mRects != null && mRects.size() > currentGuide) {
            mRect = mRects.get(currentGuide);
            mMaskView.setRect(mRects.get(currentGuide));

            FrameLayout.LayoutParams tipsLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Places the tip 5dp below the highlighted rect's bottom edge.
            tipsLayoutParams.topMargin = mRect.bottom + AppHelper.dp2Int(5);

            tipsLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;//居中
            mGuideTipsView.setLayoutParams(tipsLayoutParams);

            // If tips is null or shorter than rects, the text view keeps whatever it showed for
            // the previous step.
            if (mTips != null && mTips.size() > currentGuide) {
                mGuideTipsView.setText(mTips.get(currentGuide));
            }

            FrameLayout.LayoutParams fingerLayout = (FrameLayout.LayoutParams) mGuideFingerView.getLayoutParams();
            // Centres a span of dp2Int(96) pixels on the rect's vertical centre. For example, with
            // top 200, height 40 and dp2Int(96) = 288, the margin is 200 - (288 - 40) / 2 = 76.
            fingerLayout.topMargin = (mRect.top - (AppHelper.dp2Int(96) - mRect.height()) / 2);
            mGuideFingerView.setLayoutParams(fingerLayout);
            mGuideFingerView.setVisibility(View.VISIBLE);

            currentGuide += 1;
        } else {
            setResult(SHOW_GUIDE);
            finish();
        }
    }


}
