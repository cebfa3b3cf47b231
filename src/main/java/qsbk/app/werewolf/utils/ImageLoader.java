package qsbk.app.werewolf.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import cz.msebera.android.httpclient.util.TextUtils;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.widget.AvatarStrokeDrawable;
import qsbk.app.werewolf.widget.PreparedAvatarBorderDrawable;
import qsbk.app.werewolf.widget.UnreadyAvatarOverlayDrawable;

/**
 * 图片加载工具类
 */
public class ImageLoader {

    private static ImageLoader mInstance;

    /**
     * Lazily creates the single shared instance and is synchronized so concurrent first calls
     * cannot build two. The loaders and drawable getters are instance methods reached through
     * this; the static helpers do not need it.
     */
    public static synchronized ImageLoader getInstance() {
        if (mInstance == null) {
            mInstance = new ImageLoader();
        }
        return mInstance;
    }

    private ImageLoader() {

    }

    /**
     * Fresco's scheme prefix for local resources; the numeric id is appended right after the third
     * slash.
     */
    public final static String RES_PATH = "res:///";

    public static Uri getResPath(int id) {
        return Uri.parse(RES_PATH + id);
    }

    public static Uri getAvatarDefault() {
        return getResPath(R.drawable.ic_avatar_default);
    }

    public static Uri getImageDefault() {
        return getResPath(R.drawable.bg_image);
    }

    /**
     * 判断是否为有效的url地址
     */
    public static boolean isValidURI(String uri) {
        //empty
        if (null == uri || 0 == uri.length()) {
            // Null and empty input are rejected first, so the later indexOf and charAt calls
            // always see at least one character.
            return false;
        }
        //space
        if (uri.indexOf(" ") >= 0 || uri.indexOf("\n") >= 0) {
            // A space or newline anywhere rejects the string, for example a URL with an unencoded
            // space in its path.
            return false;
        }

        // Uri.parse reports a scheme only for text before a colon that comes ahead of any slash,
        // question mark or hash. A bare path such as /a/b.png has no scheme and fails here.
        if (null == Uri.parse(uri).getScheme()) {
            return false;
        }

        int firstDotIndex = uri.indexOf('.');
        if (firstDotIndex >= uri.length() - 2) {
            return false;
        }
        int firstColonIndex = uri.indexOf(':');

        if (!(firstDotIndex >= 0 || firstColonIndex >= 0)) {
            return false;
        }

        if (firstColonIndex >= 0) {
            // With no dot, or with the first dot after the colon, the colon is taken as the scheme
            // separator and every character before it must be an ASCII letter. http passes, while
            // a scheme containing a digit or a plus sign is rejected.
            if (firstDotIndex < 0 || firstDotIndex > firstColonIndex) {
                for (int index = 0; index < firstColonIndex; index++) {
                    char c = uri.charAt(index);
                    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                        continue;
                    }
                    return false;
                }
            } else if (firstColonIndex >= uri.length() - 2) {
                return false;
            } else {
                for (int index = firstColonIndex + 1; index < firstColonIndex + 3; index++) {
                    char c = uri.charAt(index);
                    if (c >= '0' && c <= '9') {
                        continue;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses the gradient stroke overlay with a transparent placeholder, circular rounding, no fade
     * and ic_avatar_default as the fallback.
     */
    public void loadAvatar(SimpleDraweeView imageView, String uri) {
        Drawable actualBorder = getAvatarOverlayDrawable();
        loadAvatar(imageView, uri, actualBorder);
    }

    /**
     * 加载配对成功的头像
     */
    public void loadMatchAvatar(SimpleDraweeView imageView, String uri) {
        Drawable actualBorder = getMatchAvatarOverlayDrawable();
        loadAvatar(imageView, uri, actualBorder);
    }

    /**
     * 加载配对未就绪的头像
     */
    public void loadMatchUnreadyAvatar(SimpleDraweeView imageView, String uri) {
        Drawable actualBorder = getMatchUnreadyAvatarOverlayDrawable();
        loadAvatar(imageView, uri, actualBorder);
    }

    public void loadAvatar(SimpleDraweeView imageView, String uri, Drawable actualBorder) {
        Drawable placeholder = getTransparentOverlayDrawable();
        loadAvatar(imageView, uri, actualBorder, placeholder);
    }

    /**
     * Lets the caller choose the fallback resource shown for an invalid URI or a failed setup,
     * while keeping circular rounding and no fade.
     */
    public void loadAvatar(SimpleDraweeView imageView, String uri, Drawable actualBorder, int emptyResId) {
        Drawable placeholder = getTransparentOverlayDrawable();
        loadAvatar(imageView, uri, actualBorder, placeholder, true, 0, emptyResId);
    }

    public void loadAvatar(SimpleDraweeView imageView, String uri, Drawable actualBorder, Drawable placeholder) {
        loadAvatar(imageView, uri, actualBorder, placeholder, true, 0);
    }

    /**
     * @param actualBorder 边线
     * @param placeholder  占位符
     * @param isCircle     是否圆形
     * @param fadeDuration 渐变动画时长
     */
    public void loadAvatar(SimpleDraweeView imageView, String uri, Drawable actualBorder, Drawable placeholder, boolean isCircle, int fadeDuration) {
        loadAvatar(imageView, uri, actualBorder, placeholder, isCircle, fadeDuration, R.drawable.ic_avatar_default);
    }

    /**
     * Changes the view's existing hierarchy in place, or a newly built one, and then either
     * attaches a controller for a valid URI or shows the emptyResId resource. Overlay,
     * placeholder, fade and CENTER_CROP are applied before the URI check, so when the view already
     * has a hierarchy they also apply to the fallback image.
     */
    public void loadAvatar(SimpleDraweeView imageView, String uri, Drawable actualBorder, Drawable placeholder, boolean isCircle, int fadeDuration, int emptyResId) {
        Context context = JsonUtils.getInstance().getAppContext();

        Logger.d("load image " + uri);
        try {
            GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
            // The application context is used only here, when the view has no hierarchy yet.
            if (null == hierarchy) {
                hierarchy = new GenericDraweeHierarchyBuilder(context.getResources()).build();
            }
            hierarchy.setFadeDuration(fadeDuration);
            hierarchy.setOverlayImage(actualBorder);
            hierarchy.setPlaceholderImage(placeholder);
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

            // When isCircle is false nothing is reset, so rounding params already on a reused
            // hierarchy stay in effect.
            if (isCircle) {
                hierarchy.setRoundingParams(RoundingParams.asCircle());
            }
            if (isValidURI(uri)) {
                // setForceStaticImage makes animated sources decode as a single still image.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                        .setImageDecodeOptions(new ImageDecodeOptionsBuilder().setForceStaticImage(true).build())
                        .build();
                // Passing the view's current controller lets Fresco reuse it rather than allocate
                // a new one each time the view is rebound.
                DraweeController dc = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(imageView.getController())
                        .build();
                dc.setHierarchy(hierarchy);
                imageView.setController(dc);
            } else {
                imageView.setImageURI(getResPath(emptyResId));
            }
        } catch (Exception e) {
            // Any exception during setup still leaves the view showing the emptyResId resource.
            e.printStackTrace();
            imageView.setImageURI(getResPath(emptyResId));
        }
    }

    public void loadImage(SimpleDraweeView imageView, String uri, Drawable placeholder) {
        loadImage(imageView, uri, placeholder, 0);
    }

    public void loadImage(SimpleDraweeView imageView, String uri, Drawable placeholder, int fadeDuration) {
        loadImage(imageView, uri, placeholder, fadeDuration, ScalingUtils.ScaleType.CENTER_CROP);
    }

    public void loadImage(SimpleDraweeView imageView, String uri, Drawable placeholder, int fadeDuration, ScalingUtils.ScaleType scaleType) {
        loadImage(imageView, uri, placeholder, fadeDuration, 0, scaleType);
    }

    /**
     * Unlike loadAvatar, this installs the hierarchy on the view with setHierarchy and loads
     * through setImageURI, with no overlay, no rounding and no forced static decoding.
     */
    public void loadImage(SimpleDraweeView imageView, String uri, Drawable placeholder, int fadeDuration, int emptyResId, ScalingUtils.ScaleType scaleType) {
        Context context = JsonUtils.getInstance().getAppContext();
        try {
            GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
            if (null == hierarchy) {
                hierarchy = new GenericDraweeHierarchyBuilder(context.getResources()).build();
            }
            hierarchy.setFadeDuration(fadeDuration);
            hierarchy.setPlaceholderImage(placeholder);
            hierarchy.setActualImageScaleType(scaleType);

            imageView.setHierarchy(hierarchy);

            if (isValidURI(uri)) {
                imageView.setImageURI(Uri.parse(uri));
            } else {
                imageView.setImageURI(getResPath(emptyResId));
            }
        } catch (Exception e) {
            e.printStackTrace();
            imageView.setImageURI(getResPath(emptyResId));
        }
    }

    /**
     * 正常的ImageView非圆角画图
     */
    public static void loadSimpleImage(ImageView imageView, int resId, ScalingUtils.ScaleType scaleType) {
        // The ImageView must actually be a SimpleDraweeView, or the cast throws
        // ClassCastException. Only the scale type of the hierarchy is changed.
        Uri uri = getResPath(resId);
        SimpleDraweeView draweeView = (SimpleDraweeView) imageView;
        GenericDraweeHierarchy hierarchy = draweeView.getHierarchy();
        if (null == hierarchy) {
            hierarchy = new GenericDraweeHierarchyBuilder(JsonUtils.getInstance().getAppContext().getResources()).build();
        }
        hierarchy.setActualImageScaleType(scaleType);
        draweeView.setHierarchy(hierarchy);

        imageView.setImageURI(uri);
    }

    /**
     * 释放内存缓存
     */
    public static void releaseMemoryCache(Uri uri) {
        // A null URI is ignored. Otherwise only the in-memory copy is evicted, so a later load can
        // still be served from the disk cache or the network.
        if (null != uri) {
            Fresco.getImagePipeline().evictFromMemoryCache(uri);
        }
    }

    /**
     * 获取图片硬盘缓存地址
     */
    public String getImageCachePath(String url) {
        // Looks up the main disk cache under a SimpleCacheKey built from the raw URL string. It
        // returns the file's absolute path, or null when no entry is found under that key.
        FileBinaryResource cache = (FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache().getResource(new SimpleCacheKey(url));
        File file = null == cache ? null : cache.getFile();
        if (null != file) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * 头像圆形图片边缘
     */
    private WeakReference<Drawable> mAvatarOverlayDrawable = null;

    public Drawable getAvatarOverlayDrawable() {
        // The WeakReference lets the overlay be collected once no hierarchy holds it. A cleared or
        // never-set reference causes a new overlay to be built and stored back in the field.
        Drawable drawable = null == mAvatarOverlayDrawable ? null : mAvatarOverlayDrawable.get();
        if (null == drawable) {
            // Unlike the single-color stroke overlays, this one takes a start color and an end
            // color, with the sizes 52 and 50 passed through AppHelper.dp2Int.
            Drawable overlayDrawable = new AvatarStrokeDrawable(AppHelper.dp2Int(52), AppHelper.dp2Int(50),
                    AppHelper.getColor(R.color.avatar_stroke_start),
                    AppHelper.getColor(R.color.avatar_stroke_end));

            // The new drawable itself is returned, so a freshly built one is not returned as null.
            mAvatarOverlayDrawable = new WeakReference<>(overlayDrawable);
            drawable = overlayDrawable;
        }
        return drawable;
    }

    /**
     * 朋友圆形头像边缘
     */
    private WeakReference<Drawable> mFriendOverlayDrawable = null;

    public Drawable getFriendOverlayDrawable() {
        return getAvatarOverlayDrawable(mFriendOverlayDrawable, 30, 29, R.color.black);
    }

    /**
     * 勋章墙圆形图片边缘
     */
    private WeakReference<Drawable> mGiftAvatarOverlayDrawable = null;

    public Drawable getGiftAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mGiftAvatarOverlayDrawable, 38, 36, R.color.black);
    }

    /**
     * 游戏界面圆形图片边缘
     */
    private WeakReference<Drawable> mGameAvatarOverlayDrawable = null;

    public Drawable getGameAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mGameAvatarOverlayDrawable, 32, 31, R.color.black);
    }

    /**
     * 人气投票界面圆形图片边缘
     */
    public Drawable getPopularAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mGameAvatarOverlayDrawable, 48, 46, R.color.black);
    }

    /**
     * 围观群众界面圆形图片边缘
     */
    public Drawable getAudienceAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mGameAvatarOverlayDrawable, 50, 48, R.color.black);
    }

    /**
     * 首页圆形图片边缘
     */
    private WeakReference<Drawable> mHomeAvatarOverlayDrawable = null;

    public Drawable getHomeAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mHomeAvatarOverlayDrawable, 38, 34, R.color.black);
    }

    /**
     * 头像展示页面圆形图片边缘
     */
    private WeakReference<Drawable> mUserInfoDialogAvatarOverlayDrawable = null;

    public Drawable getUserInfoDialogAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mUserInfoDialogAvatarOverlayDrawable, 46, 44, R.color.black);
    }

    /**
     * 服务器模拟卡片的非正常头像圆形图片边缘
     */
    private WeakReference<Drawable> mDialogAvatarOverlayDrawable = null;

    public Drawable getDialogAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mDialogAvatarOverlayDrawable, 46, 44, R.color.avatar_border);
    }

    /**
     * 服务器模拟卡片的死亡头像圆形图片边缘
     */
    private WeakReference<Drawable> mDialogDeadAvatarOverlayDrawable = null;

    public Drawable getDialogDeadAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mDialogDeadAvatarOverlayDrawable, 46, 44, R.color.gray);
    }

    /**
     * 服务器模拟卡片的自己的头像圆形图片边缘
     */
    private WeakReference<Drawable> mDialogMyAvatarOverlayDrawable = null;

    public Drawable getDialogMyAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mDialogMyAvatarOverlayDrawable, 46, 44, R.color.number);
    }

    /**
     * 邀请好友圆形图片边缘
     */
    private WeakReference<Drawable> mInviteAvatarOverlayDrawable = null;

    public Drawable getInviteAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mInviteAvatarOverlayDrawable, 52, 50, R.color.black);
    }

    /**
     * 房间信息圆形图片边缘
     */
    private WeakReference<Drawable> mPrivateRoomAvatarOverlayDrawable = null;

    public Drawable getPrivateRoomAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mPrivateRoomAvatarOverlayDrawable, 34, 32, R.color.private_room_avatar_border);
    }

    /**
     * 编辑头像圆形图片边缘
     */
    private WeakReference<Drawable> mEditAvatarOverlayDrawable = null;

    public Drawable getEditAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mEditAvatarOverlayDrawable, 74, 72, R.color.black);
    }

    /**
     * 白名单多选头像圆形图片边缘
     */
    private WeakReference<Drawable> mAvatarSelectedOverlayDrawable = null;

    public Drawable getAvatarSelectedOverlayDrawable() {
        return getAvatarOverlayDrawable(mAvatarSelectedOverlayDrawable, 52, 50, R.color.yellow);
    }

    /**
     * 排行榜头像圆形图片边缘
     */
    public Drawable getRankListAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mAvatarSelectedOverlayDrawable, 30, 28, R.color.black);
    }

    /**
     * 头像边框
     */
    private WeakReference<Drawable> mMatchAvatarOverlayDrawable = null;

    private Drawable getMatchAvatarOverlayDrawable() {
        Drawable drawable = null == mMatchAvatarOverlayDrawable ? null : mMatchAvatarOverlayDrawable.get();
        if (null == drawable) {
            // Built from three sizes (60, 57 and 55) and two colors, the prepared border color and
            // black. The result is stored in the field, so later match avatars share it while it
            // stays reachable.
            PreparedAvatarBorderDrawable overlayDrawable = new PreparedAvatarBorderDrawable(AppHelper.dp2Int(60), AppHelper.dp2Int(57),
                    AppHelper.dp2Int(55), AppHelper.getColor(R.color.avatar_border_prepared),
                    AppHelper.getColor(R.color.black));

            mMatchAvatarOverlayDrawable = new WeakReference<>(overlayDrawable);
            drawable = overlayDrawable;
        }
        return drawable;
    }

    /**
     * 配对未准备备头像边框
     */
    private WeakReference<Drawable> mMatchUnreadyAvatarOverlayDrawable = null;

    private Drawable getMatchUnreadyAvatarOverlayDrawable() {
        Drawable drawable = null == mMatchUnreadyAvatarOverlayDrawable ? null : mMatchUnreadyAvatarOverlayDrawable.get();
        if (null == drawable) {
            // Uses two sizes, 60 and 57, with black and a 50 percent transparent black. It is kept
            // through the field's weak reference in the same way as the match border.
            UnreadyAvatarOverlayDrawable overlayDrawable = new UnreadyAvatarOverlayDrawable(AppHelper.dp2Int(60), AppHelper.dp2Int(57),
                    AppHelper.getColor(R.color.black), AppHelper.getColor(R.color.black_50_percent_transparent));

            mMatchUnreadyAvatarOverlayDrawable = new WeakReference<>(overlayDrawable);
            drawable = overlayDrawable;
        }
        return drawable;
    }

    /**
     * 私人房间未准备头像边框
     */
    private WeakReference<Drawable> mPrivateRoomNotPreparedAvatarOverlayDrawable = null;

    public Drawable getPrivateRoomNotPreparedAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mPrivateRoomNotPreparedAvatarOverlayDrawable, 50, 49, R.color.black_50_percent_transparent);
    }

    /**
     * 私人房间已准备头像边框
     */
    private WeakReference<Drawable> mPrivateRoomPreparedAvatarOverlayDrawable = null;

    public Drawable getPrivateRoomPreparedAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mPrivateRoomPreparedAvatarOverlayDrawable, 50, 48, R.color.avatar_border_prepared);
    }

    /**
     * 群匹未准备头像边框
     */
    private WeakReference<Drawable> mGroupMatchNotPreparedAvatarOverlayDrawable = null;

    public Drawable getGroupMatchNotPreparedAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mGroupMatchNotPreparedAvatarOverlayDrawable, 40, 39, R.color.black);
    }

    /**
     * 群匹已准备头像边框
     */
    private WeakReference<Drawable> mGroupMatchPreparedAvatarOverlayDrawable = null;

    public Drawable getGroupMatchPreparedAvatarOverlayDrawable() {
        return getAvatarOverlayDrawable(mGroupMatchPreparedAvatarOverlayDrawable, 40, 37, R.color.avatar_border_prepared);
    }

    /**
     * Returns the drawable held by weakDrawable when that reference is non-null and not yet
     * cleared. Otherwise it builds a single-color AvatarStrokeDrawable from the two sizes, passed
     * through AppHelper.dp2Int, and the resolved color resource; for example, the friend overlay
     * uses 30, 29 and black.
     */
    public Drawable getAvatarOverlayDrawable(WeakReference<Drawable> weakDrawable, int size1, int size2, int colorRes) {
        Drawable drawable = null == weakDrawable ? null : weakDrawable.get();
        if (null == drawable) {
            Drawable overlayDrawable = new AvatarStrokeDrawable(AppHelper.dp2Int(size1), AppHelper.dp2Int(size2), AppHelper.getColor(colorRes));
            weakDrawable = new WeakReference<>(overlayDrawable);
            drawable = overlayDrawable;
        }
        return drawable;
    }

    /**
     * 默认图片裁切区域
     */
    private WeakReference<Drawable> mDefaultAvatarDrawable = null;

    public Drawable getDefaultAvatarDrawable() {
        return getDrawable(mDefaultAvatarDrawable, R.drawable.ic_avatar_default);
    }

    /**
     * 默认图片裁切区域
     */
    private WeakReference<Drawable> mDefaultImageDrawable = null;

    public Drawable getDefaultImageDrawable() {
        return getDrawable(mDefaultImageDrawable, R.drawable.bg_image);
    }

    /**
     * 透明边框
     */
    private WeakReference<Drawable> mTransparentOverlayDrawable = null;

    /**
     * Resolves R.color.transparent into a ColorDrawable. This is the placeholder used by the
     * avatar overloads that do not take one from the caller.
     */
    public Drawable getTransparentOverlayDrawable() {
        return getColorDrawable(mTransparentOverlayDrawable, R.color.transparent);
    }

    /**
     * 手机验证界面圆形图片边缘
     */
    private WeakReference<Drawable> mInfoConfirmAvatarOverlayDrawable = null;

    /**
     * Follows the same lookup as getAvatarOverlayDrawable(), with sizes 38 and 37 and black, and
     * keeps the result in mInfoConfirmAvatarOverlayDrawable.
     */
    public Drawable getSmallAvatarOverlayDrawable() {
        Drawable drawable = null == mInfoConfirmAvatarOverlayDrawable ? null : mInfoConfirmAvatarOverlayDrawable.get();
        if (null == drawable) {
            Drawable overlayDrawable = new AvatarStrokeDrawable(AppHelper.dp2Int(38), AppHelper.dp2Int(37), AppHelper.getColor(R.color.black));
            mInfoConfirmAvatarOverlayDrawable = new WeakReference<>(overlayDrawable);
            drawable = overlayDrawable;
        }
        return drawable;
    }

    /**
     * Returns the referenced drawable while it is still alive; otherwise it loads resource res
     * from the application resources with the single-argument getDrawable, which applies no theme.
     */
    public Drawable getDrawable(WeakReference<Drawable> weakDrawable, int res) {
        Drawable drawable = null == weakDrawable ? null : weakDrawable.get();
        if (null == drawable) {
            Drawable defDrawable = JsonUtils.getInstance().getAppContext().getResources().getDrawable(res);
            weakDrawable = new WeakReference<>(defDrawable);
            drawable = defDrawable;
        }
        return drawable;
    }

    /**
     * Follows the same pattern for solid colors: the color resource is resolved to an int and
     * wrapped in a ColorDrawable.
     */
    public Drawable getColorDrawable(WeakReference<Drawable> weakDrawable, int res) {
        Drawable drawable = null == weakDrawable ? null : weakDrawable.get();
        if (null == drawable) {
            ColorDrawable defDrawable = new ColorDrawable(JsonUtils.getInstance().getAppContext().getResources().getColor(res));
            weakDrawable = new WeakReference<>(defDrawable);
            drawable = defDrawable;
        }
        return drawable;
    }

    /**
     * 礼物
     */
    private WeakReference<Drawable> mGiftPlaceholderDrawable = null;

    public Drawable getGiftPlaceholderDrawable() {
        return getDrawable(mGiftPlaceholderDrawable, R.drawable.live_gift_default);
    }

    /**
     * 默认banner
     */
    private WeakReference<Drawable> mBannerPlaceholderDrawable = null;

    public Drawable getBannerlaceholderDrawable() {
        return getDrawable(mBannerPlaceholderDrawable, R.drawable.ic_default_banner);
    }

    /**
     * Decodes a raw resource as RGB_565, which uses two bytes per pixel instead of the four of
     * ARGB_8888 and gives up alpha and color depth to save memory. Returns null when both decode
     * attempts fail.
     */
    public static Bitmap getLowMemoryBitmap(int resId) {
        Bitmap lowBmp = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream source = JsonUtils.getInstance().getAppContext().getResources().openRawResource(resId);
        try {
            lowBmp = BitmapFactory.decodeStream(source, null, opt);
        } catch (OutOfMemoryError error) {
            // On OutOfMemoryError the first stream is closed, a garbage collection is requested,
            // and the resource is reopened from the start for one retry. A second failure is only
            // logged.
            error.printStackTrace();
            System.gc();
            closeQuietly(source);
            source = JsonUtils.getInstance().getAppContext().getResources().openRawResource(resId);
            try {
                lowBmp = BitmapFactory.decodeStream(source, null, opt);
            } catch (OutOfMemoryError e2) {
                e2.printStackTrace();
            }
        } finally {
            // Closes whichever stream is current: the original one after a success, or the
            // reopened one after a retry.
            closeQuietly(source);
        }
        if (null != lowBmp) {
            Logger.d("room", "getLowMemoryBitmap " + resId + " size " + getBitmapSize(lowBmp));
        }
        return lowBmp;
    }

    /**
     * Catches IOException so that a failure to close cannot hide the decode result or escape from
     * the finally block.
     */
    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the most precise size the platform offers: getAllocationByteCount on API 19 and later,
     * which can exceed the pixel data of a reused bitmap, and getByteCount on API 12 and later.
     * Otherwise it computes row bytes times height; a 100x100 RGB_565 bitmap gives 200 x 100 =
     * 20000 bytes.
     */
    public static int getBitmapSize(Bitmap bmp) {
        // KitKat and later
        if (Build.VERSION.SDK_INT >= 19) {
            return bmp.getAllocationByteCount();
        }
        // HC-MR1  
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bmp.getByteCount();
        }
        return bmp.getRowBytes() * bmp.getHeight();
    }

    /**
     * 成就格式：以 $ 结尾的地址模板，$ 会被替换
     * 默认礼包地址：/badge/default/xx.png
     *
     * @param format logo地址格式化
     * @param macro  宏
     * @return 返回最终logo地址
     */
    public static String formatAvatar(String format, String macro) {
        // Returns macro unchanged when either argument is null or empty, or when macro already
        // starts with http and is treated as a complete URL. Otherwise every $ in format is
        // replaced, so /badge/default/$.png with macro 7 gives /badge/default/7.png.
        if (TextUtils.isEmpty(format) || TextUtils.isEmpty(macro) || macro.startsWith("http")) {
            return macro;
        }
        return format.replace("$", macro);
    }
}
