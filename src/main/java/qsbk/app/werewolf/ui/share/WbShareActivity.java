/*
 * Posts a Share to Weibo through the Weibo SDK and reports the outcome. onCreate registers with
 * the Weibo client. initData loads a 120-pixel square thumbnail with Fresco, falling back to the
 * app icon. The first onResume builds the text-and-image message and sends it with the stored
 * token. If no valid token is stored, it starts SSO login instead, and WeiboAuthHandler saves the
 * new token and sends once more. The client's reply arrives through onNewIntent, or through
 * onCreate on re-creation, and reaches onResponse, which toasts, records statistics and closes.
 */
package qsbk.app.werewolf.ui.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.qiushibaike.statsdk.StatAgent;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.File;

import qsbk.app.core.model.Share;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.rx_support.RxSupportActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.BitmapUtils;
import qsbk.app.werewolf.utils.ToastUtils;

public class WbShareActivity extends RxSupportActivity implements IWeiboHandler.Response {
    private Share mShare;
    private Bitmap thumbBitmap;
    private String mFrom;
    private boolean needHideNavigationBar;
    protected SsoHandler mSinaSsoHandler;
    protected IWeiboShareAPI mSinaWeiboShareAPI;
    protected AuthInfo mSinAuthInfo;
    private boolean mShareStarted;

    public static void launch(Context context, Share share, String from) {
        Intent intent = new Intent(context, WbShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("share", share);
        bundle.putSerializable("from", from);
        intent.putExtras(bundle);
        context.startActivity(intent);
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).overridePendingTransition(R.anim.roll_up, R.anim.still_when_up);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSinaWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        mSinaWeiboShareAPI.registerApp();    //将应用注册到微博客户端
        // Only when the activity is being re-created is the current intent handed over as a
        // possible reply from the Weibo client.
        if (savedInstanceState != null) {
            mSinaWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the reply, so later reads see the new intent.
        setIntent(intent);
        if (mSinaWeiboShareAPI != null) {
            mSinaWeiboShareAPI.handleWeiboResponse(intent, this);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wb_share;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected boolean isNeedHideStatusBar() {
        return true;
    }

    @Override
    public boolean isNeedHideNavigationBar() {
        return true;
    }

    @Override
    protected void initData() {
        mShare = (Share) getIntent().getSerializableExtra("share");
        if (mShare == null) {
            finish();
        }
        mFrom = getIntent().getStringExtra("from");
        getShareBitmapFromUrl(mShare != null && !TextUtils.isEmpty(mShare.imageUrl) ? mShare.imageUrl : "");
        // Scales whatever the fetch above left in thumbBitmap.
        thumbBitmap = createThumbBitmap(120);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSinaSsoHandler != null) {
            // A login done through the Weibo app returns here. The SSO handler needs this result
            // to finish and call WeiboAuthHandler.
            mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Code 0 counts as success and gets a toast plus a "success" statistic. Code 1 means the
        // user cancelled and code 2 means failure; any other code only closes. onBackPressed runs
        // after every branch.
        switch (baseResponse.errCode) {
            case 0:
                notifyAndStatShare();
                break;
            case 1:
                ToastUtils.show(getString(R.string.share_user_cancel));
                break;
            case 2:
                ToastUtils.show(R.string.share_fail);
                break;
            default:
                break;
        }
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first resume only; later sends come from WeiboAuthHandler after login.
        if (!mShareStarted) {
            mShareStarted = true;
            shareToSina();
        }
    }

    public void shareToSina() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();//初始化微博的分享消息
        TextObject textObject = new TextObject();
        textObject.text = getShareText();
        weiboMessage.textObject = textObject;

        ImageObject imageObject = new ImageObject();
        // For screenshots, the full image is decoded from mShare.imageUrl, which may by then be
        // the composed file. If it can't be decoded, the 120-pixel thumbnail is used, as it is for
        // every other source.
        if ("screen_share".equals(mFrom)) {
            // 截图分享时，分享给微博的是整张截图
            Bitmap imageBitmap = BitmapUtils.decodeFile(new File(mShare.imageUrl));
            if (imageBitmap != null) {
                imageObject.setImageObject(imageBitmap);
            } else {
                imageObject.setImageObject(thumbBitmap);
            }
        } else {
            imageObject.setImageObject(thumbBitmap);
        }
        weiboMessage.imageObject = imageObject;

        //初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        //用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        //发送请求消息到微博，唤起微博分享界面
        AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://redirect.example", "");
        Oauth2AccessToken accessToken = AccessTokenStore.readAccessToken(getApplicationContext());
        // With a valid stored token, the message goes straight to the Weibo client and a "click"
        // statistic is recorded. Otherwise login starts, and WeiboAuthHandler sends the message
        // once login completes.
        if (accessToken != null && accessToken.isSessionValid()) {
            String token = accessToken.getToken();
            mSinaWeiboShareAPI.sendRequest(this, request, authInfo, token, new WeiboAuthHandler());
            toStatShare("click");
        } else {
            mSinAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://redirect.example", "");
            mSinaSsoHandler = new SsoHandler(this, mSinAuthInfo);
            mSinaSsoHandler.authorize(new WeiboAuthHandler());
        }
    }

    /**
     * Does nothing while a usable thumbnail exists. The subscriber runs on the main thread. The
     * delivered bitmap is copied because Fresco keeps it valid only during the callback, then it
     * is cropped and scaled to 120 pixels. If subscribe returns before any result, the app icon is
     * decoded as a fallback, and a later result replaces it. Failures are ignored, which leaves
     * the icon in place.
     */
    protected void getShareBitmapFromUrl(String imageUrl) {
        if (thumbBitmap == null || thumbBitmap.isRecycled()) {
            ImageRequest request = ImageRequest.fromUri(imageUrl);

            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline()
                    .fetchDecodedImage(request, this);

            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    if (bitmap != null) {
                        thumbBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                        thumbBitmap = createThumbBitmap(120);
                    }
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {

                }
            }, UiThreadImmediateExecutorService.getInstance());

            if (thumbBitmap == null) {
                thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
            }
        }
    }

    /**
     * Used by both the direct send and the SSO login. onComplete saves the token and, the first
     * time only, sends the message again. Cancel or an error shows a toast and closes.
     */
    class WeiboAuthHandler implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle bundle) {
            // 从 Bundle 中解析 Token
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
            AccessTokenStore.writeAccessToken(getApplicationContext(), mAccessToken);
            if (tryShareToSinaAgain) {
                shareToSina();
                tryShareToSinaAgain = false;
            }
        }

        @Override
        public void onCancel() {
            ToastUtils.show(R.string.share_user_cancel);
            finish();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            ToastUtils.show(R.string.share_fail);
            finish();
        }

    }

    /**
     * Cleared after the first resend, so any later onComplete only stores the token.
     */
    private boolean tryShareToSinaAgain = true;

    /**
     * Centre-crops thumbBitmap to a square on its shorter side, then scales it to targetSize
     * without filtering. Returns null when there is no usable thumbBitmap. Example: 300×500 gives
     * y = (500 - 300) / 2 = 100, so a 300×300 crop is taken from (0, 100) and scaled to 120×120.
     * For 640×480, x = 80.
     */
    private Bitmap createThumbBitmap(int targetSize) {
        Bitmap retBitmap = null;
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            int width = thumbBitmap.getWidth();
            int height = thumbBitmap.getHeight();
            Bitmap squareBitmap;
            if (height > width) {
                int x = 0;
                int y = (height - width) / 2;
                squareBitmap = Bitmap.createBitmap(thumbBitmap, x, y, width, width);
            } else {
                int x = (width - height) / 2;
                int y = 0;
                squareBitmap = Bitmap.createBitmap(thumbBitmap, x, y, height, height);
            }
            retBitmap = Bitmap.createScaledBitmap(squareBitmap, targetSize, targetSize, false);
        }
        return retBitmap;
    }

    /**
     * Builds the Weibo text from url, caption and wb_info. With caption "C", url "U" and an empty
     * wb_info, wb_info is set to "传送门" on mShare itself and the result is "C【传送门：U】". With only
     * wb_info "W" it is "W：U". With neither it is just the url, and without a Share it is empty.
     */
    protected String getShareText() {
        String result = "";
        if (mShare != null) {
            result = mShare.url;
            if (!TextUtils.isEmpty(mShare.caption)) {
                if (TextUtils.isEmpty(mShare.wb_info)) {
                    mShare.wb_info = "传送门";
                }
                result = mShare.caption + "【" + mShare.wb_info + "：" + result + "】";
            } else if (!TextUtils.isEmpty(mShare.wb_info)) {
                result = mShare.wb_info + "：" + result;
            }
        }
        return result;
    }

    /**
     * 分享成功
     */
    private void notifyAndStatShare() {
        ToastUtils.show(R.string.share_success);
        toStatShare("success");
        finish();
    }

    /**
     * Records a "share_web" event for channel "wb" with the given step, "click" or "success", and
     * the user's origin and origin id joined by "_".
     */
    private void toStatShare(String way) {
        User user = AccountManager.getInstance().getUser();
        StatAgent.onEvent(this, "share_web","0" , "wb", way,  user.getOrigin() + "_" +  user.getOriginId());

    }


}
