/*
 * Base activity that shares the content in mShare to WeChat chats or timeline, QQ or Qzone, and
 * records share statistics. Subclasses set mShare and mFrom, and may call getShareBitmapFromUrl to
 * prepare a thumbnail, before calling a share method. Each share method builds a request from the
 * getShare helpers, then toSetShareType stores the channel and logs a "click" event. Results
 * arrive two ways: WeChat through a local broadcast with action WX_STATE registered in onCreate,
 * and QQ/Qzone through an IUiListener fed from onActivityResult. Both success paths end in
 * notifyAndStatShare.
 */
package qsbk.app.werewolf.ui.share;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.qiushibaike.statsdk.StatAgent;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

import qsbk.app.core.model.Share;
import qsbk.app.core.model.User;
import qsbk.app.core.model.ShareItem;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.rx_support.RxSupportActivity;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.utils.BitmapUtils;
import qsbk.app.werewolf.utils.ToastUtils;

public abstract class BaseShareActivity extends RxSupportActivity {

    /**
     * Possible mFrom values. SCREEN_SHARE sends a local image file, and WEB uses caption and
     * wb_info as title and summary.
     */
    public static final String SCREEN_SHARE = "screen_share";
    public static final String INVITE_CODE_SHARE = "invite_code";
    public static final String PRIVATE_ROOM_SHARE = "private_room";
    public static final String WEB = "web";

    /**
     * Query parameter that getShareUrl appends with the channel name as its value.
     */
    public static final String FROM = "from";

    /**
     * Local broadcast action whose "share_result" extra carries the WeChat outcome.
     */
    public static final String WX_STATE = "werewolf_share";

    protected Tencent mTencent;

    protected IWXAPI mWechat;

    protected ArrayList<ShareItem> mShareItems;

    /**
     * Thumbnail source for WeChat shares; getShareBitmapFromUrl fills it, falling back to the app
     * icon.
     */
    protected Bitmap thumbBitmap;

    protected String mFrom;
    /**
     * Channel name of the latest share, passed to every stat event.
     */
    protected String mShareType;
    protected Share mShare;

    /**
     * Never null after onCreate, because a missing user is replaced by an empty User.
     */
    private User mLoginUser;

    private boolean tryShareToSinaAgain = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoginUser = JsonUtils.getInstance().getUserInfoProvider().getUser();
        if (mLoginUser == null) {
            mLoginUser = new User();
        }
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mWechatReceiver, new IntentFilter(WX_STATE));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first created the activity.
        setIntent(intent);
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return true;
    }

    @Override
    protected boolean isNeedHideStatusBar() {
        return true;
    }

    /**
     * Does nothing while a usable thumbnail exists. If the fetch has not delivered by the check
     * below, the app icon is used for now, and a later result overwrites it.
     */
    protected void getShareBitmapFromUrl(String imageUrl) {
        if (thumbBitmap == null || thumbBitmap.isRecycled()) {
            final ImageRequest request = ImageRequest.fromUri(imageUrl);
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    // The pipeline owns the delivered bitmap, so an immutable ARGB_8888 copy is
                    // kept in the field.
                    thumbBitmap = bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                }
            }, CallerThreadExecutor.getInstance());

            if (thumbBitmap == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
                thumbBitmap = bitmap;
            }
        }
    }

    /**
     * Appends the source channel to mShare.url. Example: "page?x=1" with "qq" gives
     * "page?x=1&from=qq", and "page" gives "page?from=qq". The test is > 0, so a '?' at index 0
     * counts as absent. Returns "" without a url.
     */
    protected String getShareUrl(String from) {
        String url = "";
        if (mShare != null && !TextUtils.isEmpty(mShare.url)) {
            url = mShare.url;
            if (url.indexOf("?") > 0) {
                url = url + "&";
            } else {
                url = url + "?";
            }
            url = url + FROM + "=" + from;
        }
        return url;
    }

    /**
     * Falls back to the app name when mShare or its title is missing.
     */
    protected String getShareTitle() {
        String title = getString(R.string.app_name);
        if (mShare != null && !TextUtils.isEmpty(mShare.title)) {
            title = mShare.title;
        }
        return title;
    }

    protected String getShareCaption() {
        String caption = getString(R.string.app_name);
        if (mShare != null && !TextUtils.isEmpty(mShare.caption)) {
            caption = mShare.caption;
        }
        return caption;
    }

    /**
     * Returns "" when mShare or wb_info is missing.
     */
    protected String getShareWbInfo() {
        String wbInfo = "";
        if (mShare != null && !TextUtils.isEmpty(mShare.wb_info)) {
            wbInfo = mShare.wb_info;
        }
        return wbInfo;
    }

    /**
     * With a caption, yields caption + "【" + wb_info + "：" + url + "】". Without a caption but with
     * wb_info, yields wb_info + "：" + url. Otherwise it yields just the url.
     */
    protected String getShareText(String from) {
        String sharetext = "";
        if (mShare != null) {
            sharetext = getShareUrl(from);
            if (!TextUtils.isEmpty(mShare.caption)) {
                if (TextUtils.isEmpty(mShare.wb_info)) {
                    // Writes the default label into mShare itself, so later getShareWbInfo calls
                    // return it too.
                    mShare.wb_info = "传送门";
                }
                sharetext = mShare.caption + "【" + mShare.wb_info + "：" + sharetext + "】";
            } else if (!TextUtils.isEmpty(mShare.wb_info)) {
                sharetext = mShare.wb_info + "：" + sharetext;
            }
        }
        return sharetext;
    }

    /**
     * Can return null when mShare.imageUrl is null.
     */
    protected String getSharePicUrl() {
        String imageUrl = "";
        if (mShare != null) {
            imageUrl = mShare.imageUrl;
        }
        return imageUrl;
    }

    public void shareToWechat() {
        // 0 会话 1 朋友圈
        wechatShare(0);
        // The click stat is logged even when wechatShare returned early, for example when WeChat
        // is not installed.
        toSetShareType("wx");
    }

    public void shareToWechatTimeline() {
        wechatShare(1);
        toSetShareType("wxtl");
    }

    private void wechatShare(int flag) {
        final String appId = "YOUR_WECHAT_APP_ID";
        mWechat = WXAPIFactory.createWXAPI(this, appId);
        mWechat.registerApp(appId);

        if (!mWechat.isWXAppInstalled()) {
            ToastUtils.show(R.string.login_wechat_not_installed);
            return;
        }

        // A 120-pixel square crop of thumbBitmap, or null when there is none; the thumbnail step
        // below then falls back to thumbBitmap.
        Bitmap bitmap = createThumbBitmap(120);

        String url = getShareUrl(flag == 1 ? "wxtl" : "wx");

        WXMediaMessage msg = null;
        // A screen share decodes the local file named by mShare.imageUrl and sends nothing if
        // decoding fails; mShare must be set here.
        if (SCREEN_SHARE.equals(mFrom)) {
            Bitmap bitmapObj = BitmapUtils.decodeFile(new File(mShare.imageUrl));
            if(bitmapObj==null)
                return;
            WXImageObject imageObject = new WXImageObject(bitmapObj);
            msg = new WXMediaMessage();
            msg.mediaObject = imageObject;
        } else {
            WXWebpageObject webPageObject = new WXWebpageObject();
            webPageObject.webpageUrl = url;
            msg = new WXMediaMessage(webPageObject);
            // Web shares use caption and wb_info, timeline shares use the caption twice, and chat
            // shares use title and caption.
            if (WEB.equals(mFrom)) {
                msg.title = getShareCaption();
                msg.description = getShareWbInfo();
            } else if (flag == 1) {
                msg.title = getShareCaption();
                msg.description = getShareCaption();
            } else {
                msg.title = getShareTitle();
                msg.description = getShareCaption();
            }
        }

        if (bitmap != null) {
            msg.setThumbImage(bitmap);
        } else {
            msg.setThumbImage(thumbBitmap);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Flag 0 goes to a chat, and any other value goes to the timeline.
        if (flag == 0) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        mWechat.sendReq(req);
    }

    /**
     * Center-crops to a square on the shorter side, then scales. Example: 200x300 gives y =
     * (300-200)/2 = 50, a 200x200 crop starting at row 50, scaled to 120x120. Returns null with no
     * usable thumbBitmap.
     */
    private Bitmap createThumbBitmap(int thumbSize) {
        Bitmap retBitmap = null;
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {

            Bitmap srcBitmap = thumbBitmap;
            Bitmap imageCenter = null;

            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();

            if (srcHeight > srcWidth) {
                int y = (srcHeight - srcWidth) / 2;
                imageCenter = Bitmap.createBitmap(srcBitmap, 0, y, srcWidth, srcWidth);
            } else {
                int x = (srcWidth - srcHeight) / 2;
                imageCenter = Bitmap.createBitmap(srcBitmap, x, 0, srcHeight, srcHeight);
            }

            retBitmap = Bitmap.createScaledBitmap(imageCenter, thumbSize, thumbSize, false);
        }

        return retBitmap;
    }

    public void shareToQQ() {
        Bundle params = new Bundle();
        // A screen share sends only the local image path under req_type 5. Other shares send
        // title, summary, picture URL, app name and a link tagged from=qq under req_type 1.
        if (SCREEN_SHARE.equals(mFrom)) {
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", mShare.imageUrl);
        } else {
            params.putInt("req_type", 1);
            if (WEB.equals(mFrom)){
                params.putString("title", getShareCaption());
                params.putString("summary", getShareWbInfo());
            }else {
                params.putString("title", getShareTitle());
                params.putString("summary", getShareCaption());
            }
            params.putString("imageUrl", getSharePicUrl());
            params.putString("targetUrl", getShareUrl("qq"));
            params.putString("appName", getString(R.string.app_name));
        }
        // A new instance is made on each share and kept, so onActivityResult can forward the
        // result to the listener.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        mTencent.shareToQQ(this, params, mQQorQzoneShareUiListener);
        toSetShareType("qq");
    }

    /**
     * No SCREEN_SHARE branch exists, so every Qzone share is sent as a link. The image list stays
     * empty when there is no picture URL.
     */
    public void shareToQzone() {
        String imageUrl = getSharePicUrl();
        ArrayList<String> imgs = new ArrayList<>();
        if (!TextUtils.isEmpty(imageUrl)) {
            imgs.add(imageUrl);
        }
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        if (WEB.equals(mFrom)){
            params.putString("title", getShareCaption());
            params.putString("summary", getShareWbInfo());
        }else {
            params.putString("title", getShareTitle());
            params.putString("summary", getShareCaption());
        }
        params.putStringArrayList("imageUrl", imgs);
        params.putString("targetUrl", getShareUrl("qzone"));
        params.putString("appName", getString(R.string.app_name));
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        mTencent.shareToQzone(this, params, mQQorQzoneShareUiListener);
        toSetShareType("qzone");
    }

    protected void toSetShareType(String shareType) {
        mShareType = shareType;
        toStatShare();
    }

    protected void toStatShare() {
        toStatShare("click");
    }

    /**
     * Reloads the user if mLoginUser is null. The final argument joins the user's origin and
     * origin id with "_".
     */
    protected void toStatShare(String action) {
        if (mLoginUser == null) {
            mLoginUser = JsonUtils.getInstance().getUserInfoProvider().getUser();
            if (mLoginUser == null) {
                mLoginUser = new User();
            }
        }
        StatAgent.onEvent(this, getShareStatEventId(), getShareArticleId(), mShareType, action, mLoginUser.getOrigin() + "_" + mLoginUser.getOriginId());
    }

    /**
     * Hook for subclasses; the base class always reports "0".
     */
    protected String getShareArticleId() {
        return "0";
    }

    /**
     * Hook for subclasses to choose the stat event id.
     */
    protected String getShareStatEventId() {
        return "share_web";
    }

    /**
     * Only "success" and "cancel" are handled, and other values are ignored. Unlike the QQ cancel
     * path, a WeChat cancel does not finish the activity.
     */
    private BroadcastReceiver mWechatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("share_result");

            if (!TextUtils.isEmpty(result)) {
                if (result.equals("success")) {
                    notifyAndStatShare();
                } else if (result.equals("cancel")) {
                    ToastUtils.show(getString(R.string.share_user_cancel));
                }
            }
        }
    };

    private IUiListener mQQorQzoneShareUiListener = new IUiListener() {

        @Override
        public void onError(UiError uiError) {
            // An error only shows a toast, so the activity stays open for another attempt.
            ToastUtils.show(R.string.share_fail);
        }

        @Override
        public void onComplete(Object result) {
            notifyAndStatShare();
        }

        @Override
        public void onCancel() {
            ToastUtils.show(R.string.share_user_cancel);
            finish();
        }

    };



    @Override
    protected void onDestroy() {
        // Any exception is caught to let super.onDestroy() still run.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mWechatReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a QQ or Qzone share creates mTencent, so other results are not forwarded.
        if (mTencent!=null)
            Tencent.onActivityResultData(requestCode, resultCode, data, mQQorQzoneShareUiListener);
    }

    // 通知 成功和统计
    protected void notifyAndStatShare() {
        // The success stat is logged before finish.
        ToastUtils.show(R.string.share_success);
        toStatShare("success");
        finish();
    }



    /**
     * Finishes without calling super. If this activity was the only one in its task, it starts
     * MainActivity so the user lands on the main screen instead of leaving the app.
     */
    @Override
    public void onBackPressed() {
        finish();
        if (this.isTaskRoot()) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
    }
}
