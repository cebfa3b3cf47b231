/*
 * Rotates queued team invitations through a TextSwitcher, one every nine seconds, sliding new text
 * in from the right and old text out to the left. addMessage appends to a queue. A handler
 * runnable calls update, which consumes the head of the queue, and then reposts itself. When the
 * queue is empty the view hides itself but the runnable keeps polling. Attaching starts the loop,
 * detaching cancels it, and clicking a message opens that team's room.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.ChatGroup;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.AppHelper;

public class HornTextSwitcher extends TextSwitcher implements ViewSwitcher.ViewFactory {
    /**
     * Milliseconds between messages: 9 * 1000 = 9000.
     */
    private final static long DELAY = 9 * 1000;
    private List<ChatGroup> mMessages;

    public HornTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HornTextSwitcher(Context context) {
        this(context, null);
    }

    private void init() {
        setFactory(this);
        mMessages = new ArrayList<ChatGroup>();

        // Offsets are in pixels of the full screen width, so text enters and leaves completely off
        // screen.
        Animation in = new TranslateAnimation(ScreenUtils.getScreenWidth(), 0, 0, 0);
        in.setDuration(500);
        setInAnimation(in);
        Animation out = new TranslateAnimation(0, -ScreenUtils.getScreenWidth(), 0, 0);
        out.setDuration(300);
        setOutAnimation(out);
    }

    private void update() {
        if (!mMessages.isEmpty()) {
            setVisibility(VISIBLE);
            // remove(0) consumes the message, so each one is shown only once, in arrival order.
            setText(mMessages.remove(0));
        } else {
            // The current child is hidden too, so it is not shown again when the switcher
            // reappears.
            getCurrentView().setVisibility(GONE);
            setVisibility(GONE);
        }
    }

    public void setText(final ChatGroup chatGroup) {
        // The off-screen child is filled before showNext swaps it in. Its click listener is
        // replaced with one for this chatGroup each time.
        final TextView tv = (TextView) getNextView();
        tv.setVisibility(VISIBLE);
        tv.setText(makeText(chatGroup));
        tv.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                RoomIndexActivity.launch(getContext(), chatGroup.area, "group", chatGroup.groupid);
            }
        });
        showNext();
    }

    public SpannableStringBuilder makeText(ChatGroup chatGroup) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // For uname "Tom" and size 3 this builds "Tom 邀请大家加入队伍，当前队伍人数3人。立即加入". The last four
        // characters, "立即加入", get the yellow colour and underline below.
        ssb.append(chatGroup.uname).append(' ').append("邀请大家加入队伍，当前队伍人数").append(String.valueOf(chatGroup.size)).append("人。").append("立即加入");
        if (!TextUtils.isEmpty(chatGroup.uname)) {
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#F6FF24")), 0, chatGroup.uname.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#F6FF24")), ssb.length() - 4, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new UnderlineSpan(), ssb.length() - 4, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ssb;
    }

    @Override
    public View makeView() {
        TextView textView = new Marquee(getContext());
        textView.setFocusable(true);
        textView.setSingleLine(true);
        textView.setFocusableInTouchMode(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(100);
        textView.setHeight(AppHelper.dp2Int(25));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(AppHelper.getColor(R.color.white));
        textView.setTextSize(12);
        return textView;
    }

    public void start() {
        // Removing pending callbacks first keeps only one loop running.
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }

    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            update();
            // Reposts even when the queue is empty, so the loop polls every 9 s until detached.
            mHandler.postDelayed(this, DELAY);
        }
    };

    public void addMessage(ChatGroup chatGroup) {
        mMessages.add(chatGroup);
        // A hidden view means the queue had run dry, so the new message is shown at once instead
        // of waiting up to 9 s.
        if (getVisibility() == GONE)
            start();
    }

    private boolean mAttach = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching resets the flag, so each fresh attach restarts the loop after 10 ms; repeated
        // attaches without a detach do not.
        if (!mAttach) {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 10);
        }
        mAttach = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mRunnable);
        mAttach = false;
    }
}
