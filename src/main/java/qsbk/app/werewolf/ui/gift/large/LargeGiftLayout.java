/*
 * Queues incoming gift messages and plays one large gift effect at a time inside this layout,
 * handing anything it cannot play to the listener as a small effect. addGift either starts a
 * message through loadAnim or appends it to the waiting list. loadAnim tries three paths in order:
 * a frame sequence from a per-gift directory on external storage, then a GiftAnimation registered
 * under the gift id, then the small-effect fallback. The frame path and the fallback both finish
 * in postNextAnim, which resets the sender row, marks the layout idle and feeds the next queued
 * message back into addGift. The isAvailable flag and the waiting list are the state that keeps
 * playback one at a time, and releaseResource tears down the listener, the queue, the cached
 * bitmaps and the frame view.
 */
package qsbk.app.werewolf.ui.gift.large;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.animation.DefaultGiftAnimation;
import qsbk.app.werewolf.animation.GiftAnimation;
import qsbk.app.werewolf.model.GiftMessage;
import qsbk.app.werewolf.ui.gift.GiftAnimListener;
import qsbk.app.werewolf.utils.ImageLoader;

public class LargeGiftLayout extends RelativeLayout {

    private static final String TAG = LargeGiftLayout.class.getSimpleName();

    private int mWidth;
    private int mHeight;
    public TextView tvGiftName;

    public RelativeLayout mUserInfoLayout;
    public ImageView ivAvatar;
    public TextView tvUserName;

    /**
     * True while nothing is playing. The constructor sets it, addGift clears it when a message
     * starts, and postNextAnim sets it again.
     */
    private boolean isAvailable;
    /**
     * Messages that arrive while busy. postNextAnim always takes index 0, so gifts play in arrival
     * order.
     */
    private ArrayList<GiftMessage> mWaitingItems = new ArrayList<GiftMessage>();
    /**
     * Decoded drawable resources keyed by resource id. They are held softly so the runtime can
     * reclaim them under memory pressure, and getGiftBitmap decodes again on a miss.
     */
    private HashMap<Integer, SoftReference<Bitmap>> largeGifts = new HashMap<Integer, SoftReference<Bitmap>>();
    /**
     * Native animations keyed by gift id. onMeasure fills it lazily through initAnimMap and
     * releaseResource empties it, so the next measure pass refills it.
     */
    private Map<Long, GiftAnimation> mAnimMap = new HashMap<>();
    /**
     * Native animation now playing, which onDraw draws through; postNextAnim resets it to null.
     */
    private GiftAnimation currentLargeAnimation;

    private GiftAnimListener mGiftMessageListener;
    private Context context;
    public Handler mHandler;
    /**
     * Frame view of the latest frame-sequence playback, kept so releaseResource can release it.
     */
    private FrameAnimationView frameAnimationView;

    public LargeGiftLayout(Context context) {
        this(context, null);
    }

    public LargeGiftLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the sender row into this layout and hides each part of it, so nothing shows until a
     * frame animation positions and reveals it.
     */
    private void init() {
        mHandler = new Handler();
        View inflateView = View.inflate(context, R.layout.large_gift_user_item, this);
        mUserInfoLayout = (RelativeLayout) inflateView.findViewById(R.id.large_part_without_text);
        ivAvatar = (ImageView) inflateView.findViewById(R.id.gift_avatar);
        tvUserName = (TextView) inflateView.findViewById(R.id.large_gift_username);
        tvGiftName = (TextView) inflateView.findViewById(R.id.large_gift_name);
        tvUserName.setVisibility(View.GONE);
        tvGiftName.setVisibility(View.GONE);
        ivAvatar.setVisibility(View.GONE);
        mUserInfoLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * isAvailable is cleared before loadAnim runs. A fallback that calls postNextAnim during
     * loading can therefore restart the queue, while any other addGift call made before then only
     * queues.
     */
    public void addGift(GiftMessage message) {
        if (isAvailable) {
            isAvailable = false;
            loadAnim(message);
        } else {
            mWaitingItems.add(message);
        }
    }

    private void initAnimMap() {
        addAnimToMap(new DefaultGiftAnimation());
    }

    /**
     * Stores each animation under its getGiftId value; a later animation with the same id replaces
     * the earlier one.
     */
    private void addAnimToMap(GiftAnimation... animations) {
        if (mAnimMap == null) {
            mAnimMap = new HashMap<>();
        }
        for (GiftAnimation animation : animations) {
            mAnimMap.put(animation.getGiftId(), animation);
        }
    }

    /**
     * Frame files on storage win over a registered native animation, and a gift with neither goes
     * straight to the small effect.
     */
    private void loadAnim(GiftMessage message) {
        if (isSupportFrameAnim(message)) {
            loadFrameAnimation(message);
        } else if (isSupportNativeAnim(message)) {
            loadNativeAnim(message);
        } else {
            showSmallGiftAnim(message);
        }
    }

    private void loadNativeAnim(GiftMessage message) {
        currentLargeAnimation = findAnim(message.getGiftId());
        if (currentLargeAnimation != null) {
            currentLargeAnimation.attach(context, this);
            try {
                currentLargeAnimation.loadAnim(message);
            } catch (Exception | Error e) {
                showSmallGiftAnim(message);
            }
        }
    }

    private GiftAnimation findAnim(long giftId) {
        return mAnimMap.get(giftId);
    }

    public boolean isSupportLargeAnim(GiftMessage message) {
        // isSupportWebpAnim always returns false, so the result depends only on the frame
        // directory and the native map.
        return isSupportFrameAnim(message) || isSupportNativeAnim(message) || isSupportWebpAnim(message);
    }

    private boolean isSupportNativeAnim(GiftMessage message) {
        return mAnimMap.containsKey(message.getGiftId());
    }

    private boolean isSupportWebpAnim(GiftMessage message) {
        return false;
    }

    private boolean isSupportFrameAnim(GiftMessage message) {
        // For gift id 12 this checks QbWolf/.Animation/12 under external storage. It qualifies
        // only if the directory exists and lists at least one entry, and list() gives null when
        // the path is not a readable directory.
        File animDir = new File(Environment.getExternalStorageDirectory() + "/QbWolf/.Animation/" + message.getGiftId());
        String[] animFramesInSdCard = animDir.list();
        return animDir.exists() && animFramesInSdCard != null && animFramesInSdCard.length > 0;
    }

    /**
     * Clears the animation and both image sources before detaching the view, so it no longer
     * references the bitmap.
     */
    public void removeAnimView(ImageView view) {
        view.clearAnimation();
        view.clearFocus();
        view.setImageDrawable(null);
        view.setImageBitmap(null);
        removeView(view);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The constructor calls setWillNotDraw(false), which is what lets this ViewGroup reach
        // onDraw and forward the canvas.
        if (currentLargeAnimation != null) {
            currentLargeAnimation.onDraw(canvas);
        }
    }

    /**
     * Returns true as soon as one bitmap is null or recycled, after the small effect has been
     * shown and the queue advanced. With no bitmaps passed it returns false.
     */
    public boolean termAnimIfBitmapInvalid(GiftMessage message, Bitmap... bitmaps) {
        boolean canShow = true;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null || bitmap.isRecycled()) {
                canShow = false;
                break;
            }
        }
        if (!canShow) {
            showSmallGiftAnim(message);
        }
        return !canShow;
    }

    public void showSmallGiftAnim(GiftMessage message) {
        if (mGiftMessageListener != null) {
            mGiftMessageListener.onShowSmallGiftAnim(message);
        }
        // The queue advances even when no listener is set, so a fallback never stalls later gifts.
        postNextAnim();
    }

    //人物
    private void setWebpUserPosition(View userview) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(userview.getWidth(), userview.getHeight());
        layoutParams.topMargin = -(int) userview.getY() + userview.getTop() + ScreenUtils.dp2Px(90);
        layoutParams.leftMargin = -(int) userview.getX() + userview.getLeft() + (mWidth - userview.getWidth()) / 2;
        userview.setLayoutParams(layoutParams);
        userview.setVisibility(VISIBLE);
    }

    /**
     * Resets the sender row's translation and hides it so the next gift starts from a clean
     * position. It marks the layout idle before taking the next message, so the addGift call below
     * starts that message at once instead of queueing it again.
     */
    public void postNextAnim() {
        ViewCompat.setTranslationX(mUserInfoLayout, 0);
        ViewCompat.setTranslationY(mUserInfoLayout, 0);
        //播放结束
        isAvailable = true;
        currentLargeAnimation = null;
        mUserInfoLayout.setVisibility(INVISIBLE);
        if (mWaitingItems != null && mWaitingItems.size() > 0) {
            GiftMessage giftMessage = null;
            // The head is removed under this object's lock, while the size check above is made
            // outside it.
            synchronized (this) {
                giftMessage = mWaitingItems.remove(0);
            }
            if (giftMessage != null) {
                addGift(giftMessage);
            }
        }
    }

    /**
     * Looks up the soft cache by drawable resource id and decodes again when the entry is missing,
     * cleared or recycled. On OutOfMemoryError it prints the trace, requests garbage collection
     * and caches nothing.
     */
    public Bitmap getGiftBitmap(int id) {
        SoftReference<Bitmap> sr = largeGifts.get(id);
        Bitmap bitmap = null;
        if (sr != null) {
            bitmap = sr.get();
        }
        if (bitmap == null || bitmap.isRecycled()) {
            try {
                bitmap = BitmapFactory.decodeResource(getResources(), id);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }
            if (bitmap != null) {
                sr = new SoftReference<Bitmap>(bitmap);
                largeGifts.put(id, sr);
            }
        }
        return bitmap;
    }

    private void loadUserInfo(final GiftMessage message) {
        ImageLoader.getInstance().loadAvatar((SimpleDraweeView) ivAvatar, message.getUserAvatar(),
                ImageLoader.getInstance().getGiftAvatarOverlayDrawable());
        tvUserName.setText(message.getUserName());
        tvGiftName.setText(message.getGiftContent());
        ivAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click reaches the listener only when one is set and the sender id is
                // positive.
                if (mGiftMessageListener != null && message.getUserId() > 0) {
                    mGiftMessageListener.onAnimAvatarClick(message.user);
                }
            }
        });
    }

    /**
     * The listener is dropped first, so teardown raises no callbacks. Removing handler callbacks
     * cancels pending placeholder removals from showSpecialAnimation, and only cached bitmaps not
     * already recycled are recycled.
     */
    public void releaseResource() {
        mGiftMessageListener = null;
        mWaitingItems.clear();
        mAnimMap.clear();
        mHandler.removeCallbacksAndMessages(null);
        if (currentLargeAnimation != null) {
            currentLargeAnimation.releaseResource();
        }

        removeAllViews();

        if (largeGifts != null && largeGifts.size() > 0) {
            for (SoftReference<Bitmap> reference : largeGifts.values())
                if (reference != null) {
                    Bitmap bitmap = reference.get();
                    if (bitmap == null || bitmap.isRecycled())
                        continue;
                    bitmap.recycle();
                }
            largeGifts.clear();
        }
        if (frameAnimationView != null) {
            frameAnimationView.release();
        }
    }

    public void setGiftMessageListener(GiftAnimListener mGiftMessageListener) {
        this.mGiftMessageListener = mGiftMessageListener;
    }

    public GiftAnimListener getGiftMessageListener() {
        return mGiftMessageListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured width feeds the centring in setWebpUserPosition.
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        if (mAnimMap == null || mAnimMap.isEmpty())
            initAnimMap();
    }

    /**
     * Starts idle and turns drawing on so onDraw runs for this RelativeLayout.
     */
    public LargeGiftLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        isAvailable = true;
        setWillNotDraw(false);
        init();
    }

    /**
     * Runs only when idle. It adds a zero-size placeholder at the given margins, and mHandler
     * removes it one second later.
     */
    public void showSpecialAnimation(int marin, int marinLeft, long giftId) {
        if (isAvailable) {
            final View view = new View(context);
            addView(view);
            LayoutParams layoutParams = new LayoutParams(0, 0);
            layoutParams.topMargin = marin;
            layoutParams.leftMargin = marinLeft;
            view.setLayoutParams(layoutParams);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeView(view);
                }
            }, 1000);
        }
    }

    //帧动画逻辑
    public void loadFrameAnimation(final GiftMessage message) {
        final ImageView iv_bg = new ImageView(context);
        iv_bg.setAlpha(0);
        addBackground(iv_bg);
        loadUserInfo(message);
        setWebpUserPosition(mUserInfoLayout);

        frameAnimationView = new FrameAnimationView(getContext());
        frameAnimationView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frameAnimationView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameAnimationView.setFramesInSdCard(Environment.getExternalStorageDirectory() + "/QbWolf/.Animation/" + message.getGiftId());
        frameAnimationView.setAnimationListener(new FrameAnimationView.AnimationListener() {
            @Override
            public void onStart() {
                showInAlpha(iv_bg);
            }

            @Override
            public void onEnd() {
                removeAnimView(frameAnimationView);
                removeAnimView(iv_bg);
                hideInAlpha(iv_bg);
                onLargeAnimEnd(message);
                postNextAnim();
            }
        });
        addView(frameAnimationView);
        frameAnimationView.play();
    }

    public void onLargeAnimEnd(GiftMessage message) {
        if (mGiftMessageListener != null) {
            mGiftMessageListener.onLargeAnimEnd(message);
        }
    }

    /**
     * Full-size black view; the caller sets its alpha to 0 first, so it stays invisible until
     * showInAlpha runs.
     */
    private void addBackground(ImageView iv_bg) {
        int bgColor = context.getResources().getColor(R.color.black);
        iv_bg.setBackgroundColor(bgColor);
        RelativeLayout.LayoutParams bgLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        iv_bg.setVisibility(View.VISIBLE);
        iv_bg.setLayoutParams(bgLayoutParams);
        addView(iv_bg);
    }

    private void showInAlpha(View view) {
        // Fades from 0 to 0.3 over 500ms, so the backdrop dims the content below it without
        // covering it fully.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0, 0.3f);
        objectAnimator.setDuration(500);
        view.setVisibility(View.VISIBLE);
        objectAnimator.start();
    }

    private void hideInAlpha(final View view) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.3f, 0f);
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }
}
