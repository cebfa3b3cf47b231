/*
 * Full-screen image viewer that animates an image out of a thumbnail and back. launch passes the
 * image URL and the thumbnail's screen rect. initData loads the URL into TransitionDraweeView, and
 * on the first pre-draw runEnterAnim grows it from that rect to its own bounds while the
 * background fades in. A plain ImageView stays invisible during the animation and appears when it
 * ends. That view is filled first from Fresco's disk cache, then from a decoded fetch of the URL
 * with its query removed. Tapping the image or pressing back runs runExitAnimation toward the
 * source rect and finishes with no window transition.
 */
package qsbk.app.werewolf.ui.common;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.BitmapUtils;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.werewolf.widget.imageview.TransitionDraweeView;

/**
 * 图片浏览
 */
public class ImageViewerActivity extends BaseActivity {

    /**
     * Start rect of the enter animation and target of the exit animation. It becomes an empty Rect
     * when no location was passed.
     */
    private Rect preLocation;
    /**
     * Screen bounds of transitionView, measured when the enter animation starts.
     */
    private Rect endBound;
    private TransitionDraweeView transitionView;
    private ImageView image;

    public static final String KEY_IMG_LOCATION = "image_location";
    public static final String IMAGE_URL = "image_url";

    private String imgUrl;
    /**
     * Makes back presses start the exit animation at most once.
     */
    private boolean isClosing;

    /**
     * Scale applied once the enter animation ends; fromScale is the scale used at the starting
     * rect.
     */
    ScalingUtils.ScaleType mToScale = ScalingUtils.ScaleType.FIT_CENTER;
    ScalingUtils.ScaleType fromScale = ScalingUtils.ScaleType.CENTER_CROP;

    public static void launch(Context ctx, String url, Rect fromLocation) {
        Intent intent = new Intent(ctx, ImageViewerActivity.class);
        intent.putExtra(IMAGE_URL, url);
        intent.putExtra(KEY_IMG_LOCATION, fromLocation);
        ctx.startActivity(intent);
        // The window transition is suppressed because the viewer animates the image itself.
        AppHelper.noOverridePendingTransition(ctx);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_viewer;
    }

    @Override
    protected void initView() {
        transitionView = (TransitionDraweeView) findViewById(R.id.transition_img);
        image = (ImageView) findViewById(R.id.image);
        image.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                runExitAnimation(new Runnable() {
                    @Override
                    public void run() {
                        // overridePendingTransition(0, 0) after finish removes the default close
                        // animation.
                        finish();
                        ImageViewerActivity.this.overridePendingTransition(0, 0);
                    }

                });
            }
        });
    }

    @Override
    protected boolean isNeedHideStatusBar() {
        return true;
    }

    @Override
    protected boolean isNeedHideNavigationBar() {
        return true;
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        imgUrl = intent.getStringExtra(IMAGE_URL);
        preLocation = intent.getParcelableExtra(KEY_IMG_LOCATION);
        // A null location becomes a zero-size rect at 0,0, so the image grows from the screen's
        // top-left corner.
        if (preLocation == null) {
            preLocation = new Rect();
        }
        if (!TextUtils.isEmpty(imgUrl)) {
            ImageRequest request = ImageRequest.fromUri(imgUrl);
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(transitionView.getController()).build();

            transitionView.setController(controller);
            transitionView.setPreScaleType(fromScale);
            // Bounds are known only after layout, so the enter animation waits for the first
            // pre-draw. The listener removes itself so the animation runs only once.
            transitionView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    transitionView.getViewTreeObserver().removeOnPreDrawListener(this);
                    runEnterAnim();
                    return true;
                }
            });

            // Looks up the disk cache under the full URL. A miss gives no resource, so the getFile
            // call throws and is caught, leaving image empty until the fetch below delivers.
            try {
                FileBinaryResource resource = (FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache().getResource(new SimpleCacheKey(imgUrl));
                Bitmap bp = BitmapUtils.decodeFile(resource.getFile());
                if (bp != null) {
                    image.setImageBitmap(bp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Example: "a.jpg?w=100" becomes "a.jpg" for the second request.
            if (imgUrl.contains("?")) {
                imgUrl = imgUrl.substring(0, imgUrl.indexOf("?"));
            }

            ImageRequest imageRequest = ImageRequest.fromUri(imgUrl);
            DataSource<CloseableReference<CloseableImage>> dataSource =
                    Fresco.getImagePipeline().fetchDecodedImage(imageRequest, getApplicationContext());

            dataSource.subscribe(new BaseBitmapDataSubscriber() {

                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    // The subscriber's bitmap belongs to the pipeline and is not valid after this
                    // callback returns, so it is copied. A null config falls back to ARGB_8888.
                    final Bitmap loadBitmap = bitmap == null ? null : bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                    // With CallerThreadExecutor, this callback runs on whatever thread delivers
                    // the result, so the view update is handed to the activity's postDelayed
                    // helper.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(loadBitmap);
                        }
                    });
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                }
            }, CallerThreadExecutor.getInstance());

        }
    }

    @Override
    public void onBackPressed() {
        if (!isClosing) {
            isClosing = true;
            runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    finish();
                    ImageViewerActivity.this.overridePendingTransition(0, 0);
                }
            });
        }
    }

    /**
     * Keeps the full ImageView hidden and the background transparent until the enter animation
     * ends.
     */
    protected void runEnterAnim() {
        image.setVisibility(View.INVISIBLE);
        transitionView.setBackgroundColor(AppHelper.getColor(R.color.transparent));

        int[] location = new int[2];
        transitionView.getLocationOnScreen(location);
        endBound = new Rect(location[0], location[1], location[0] + transitionView.getWidth(), location[1] + transitionView.getHeight());
        transitionView.setPreBounds(preLocation);
        transitionView.setAfterBounds(endBound);
        transitionView.setOnEnterAnimListener(new TransitionDraweeView.AnimListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                transitionView.getHierarchy().setActualImageScaleType(mToScale);
                image.setVisibility(View.VISIBLE);
                transitionView.setOnEnterAnimListener(null);
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                super.onAnimationUpdate(animation);
                // Rounds the fraction to an alpha in 0..255; a fraction of 0.5 gives (int)(127.5 +
                // 0.5) = 128.
                int alpha = (int) (255 * animation.getAnimatedFraction() + 0.5f);
                int color = Color.argb(alpha, 0x0b, 0x0d, 0x29);
                transitionView.setBackgroundColor(color);
            }
        });

        transitionView.startEnterAnim();
    }

    /**
     * Reverses the enter animation toward preLocation. It fades the background from opaque to
     * transparent over the same duration as the image transition, and runs endAction when the
     * image animation ends.
     */
    public void runExitAnimation(Runnable endAction) {
        image.setVisibility(View.INVISIBLE);
        transitionView.setPreBounds(preLocation);
        transitionView.setOnExitAnimListener(new TransitionDraweeView.AnimListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                endAction.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        transitionView.setFadeOut(true);
        transitionView.startExitAnim();
        // "backgroundColor" makes ObjectAnimator call setBackgroundColor, and ArgbEvaluator
        // interpolates each channel, alpha included.
        ObjectAnimator anim = ObjectAnimator.ofObject(transitionView, "backgroundColor", new ArgbEvaluator(), 0xFF0b0d29, 0x00000000);
        anim.setDuration(transitionView.getAnimDuration());
        anim.start();
    }

}
