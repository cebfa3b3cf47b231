/*
 * Lets the user set their display name, avatar, gender and birthday, optionally filling the name
 * and avatar from a linked third-party account. launch packs the start type, current name, avatar
 * URL and a first-time flag into the intent, and initData reads them back before fetching the
 * stored profile from the server. The user's choices are held in the views and in mBirthTemp, and
 * commitAndFinish posts only the fields that differ from the loaded values. A new avatar follows
 * one chain: camera or gallery result, square crop, upload token, file upload, then a local
 * preview. For WeChat, the auth code arrives by local broadcast and is exchanged for a token
 * before requestBind(1) runs.
 */
package qsbk.app.werewolf.ui.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.gson.reflect.TypeToken;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.net.HttpRequestClient;
import qsbk.app.core.utils.AppUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.upload.QiniuUploader;
import qsbk.app.werewolf.upload.UploadCallback;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppRequestCallback;
import qsbk.app.werewolf.utils.DateUtils;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.HeaderPicHelper;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.KeyboardUtils;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.AvatarBottomSheet;
import qsbk.app.werewolf.widget.GenderBottomSheet;
import qsbk.app.werewolf.widget.SoundClickListener;

public class EditAvatarAndNameActivity extends BaseBindActivity {

    /**
     * Intent extra keys written by launch and read back in initData and initStartType.
     */
    public static final String START_TYPE = "start_type";
    public static final String AVATAR_URL = "avatar_url";
    public static final String USERNAME = "username";
    public static final String FIRST_SIGN = "first";

    private static final String WECHAT_ID = "YOUR_WECHAT_APP_ID";
    private static final String WECHAT_S = "YOUR_WECHAT_APP_SECRET";

    private IWXAPI mWechat;

    /**
     * Set just before the WeChat auth request is sent and cleared by the receiver, so only one
     * matching broadcast per request is acted on.
     */
    private boolean mWaitingWechatAuth = false;

    private static final String WX_GET_INFO_URL = "https://api.weixin.qq.com/sns/userinfo";
    /**
     * 调起微信授权之后，回调本界面的广播接收器的过滤意图
     */
    public static final String WX_STATE = "werewolf_get_info_token";
    private ImageView mAvatarIv;
    /**
     * Avatar URL from the intent, replaced by the server's avatar in refreshFromServer or by a
     * fetched third-party icon in onGetInfoSuccess.
     */
    private String mAvatarUrl;
    private TextView mUsernameTv;
    /**
     * Name from the intent; commitAndFinish compares the edited text against this value, and
     * refreshFromServer changes only the text view, not this field.
     */
    private String mUsername;

    private TextView mNextTv;

    private View mThirdTypeLayout;

    private View mWechatLayout;
    private View mQQLayout;
    private View mWeiboLayout;

    private View mBirthdayLayout;
    private TextView mTvBirthDay;
    /**
     * Birthday in epoch milliseconds as loaded from the server; 0 means none, and commitAndFinish
     * sends a birthday only when mBirthTemp differs from it.
     */
    private long mBirth;
    /**
     * Birthday chosen in the date picker, starting equal to mBirth once the server value loads.
     */
    private long mBirthTemp;
    private View mGenderLayout;
    private TextView mTvGender;

    private View mIvGenderArrow;

    /**
     * Gender code from the server ("f", "m" or another value), compared against the code derived
     * from the gender text on commit.
     */
    private String mGender;

    private StartType startType;

    /**
     * The numeric values are what travel in the START_TYPE extra; initStartType maps them back.
     */
    public enum StartType {
        SETUP(0),
        BIND(1),
        EDIT(2);
        int value;

        StartType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The StartType is stored as its int value because the intent carries only primitives and
     * strings here.
     */
    public static void launch(Context context, StartType type, String nick, String headPic, boolean isFirst) {
        Intent intent = new Intent(context, EditAvatarAndNameActivity.class);
        intent.putExtra(START_TYPE, type.getValue());
        intent.putExtra(AVATAR_URL, headPic);
        intent.putExtra(USERNAME, nick);
        intent.putExtra(FIRST_SIGN, isFirst);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_avatar_and_name;
    }

    /**
     * The receiver is registered here and unregistered in onDestroy, so WeChat auth broadcasts are
     * only handled while this activity exists; the avatar helper is built with savedInstanceState
     * so it can restore its own state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(mWechatTokenReceiver, new IntentFilter(WX_STATE));
        headerHelper = new HeaderPicHelper(this, savedInstanceState);
    }

    /**
     * Only looks up views and sets fonts; listeners and content are set later in initData.
     */
    @Override
    protected void initView() {
        mNextTv = ((TextView) findViewById(R.id.ic_login_edit_next));

        mAvatarIv = (ImageView) findViewById(R.id.avatar);
        mUsernameTv = ((TextView) findViewById(R.id.username));
        mUsernameTv.setTypeface(FontCache.getMFTongXinFont());

        ((TextView) findViewById(R.id.tv_notice)).setTypeface(FontCache.getMFTongXinFont());

        mThirdTypeLayout = findViewById(R.id.third_type_layout);
        mWechatLayout = findViewById(R.id.wechat_layout);
        mQQLayout = findViewById(R.id.qq_layout);
        mWeiboLayout = findViewById(R.id.weibo_layout);

        mNextTv.setTypeface(FontCache.getMFTongXinFont());

        mBirthdayLayout = findViewById(R.id.birthday_layout);
        mTvBirthDay = ((TextView) findViewById(R.id.birthday));
        mGenderLayout = findViewById(R.id.gender_layout);
        mIvGenderArrow = findViewById(R.id.iv_gender_select);
        mTvGender = ((TextView) findViewById(R.id.gender));

        ((TextView) findViewById(R.id.tv_title)).setTypeface(FontCache.getMFTongXinFont());
        ((TextView) findViewById(R.id.tv_title)).setText("编辑资料");

        ((TextView) findViewById(R.id.third_type_tip)).setTypeface(FontCache.getMFTongXinFont());
    }

    /**
     * Reads the intent, shows the cached avatar and name, wires click listeners, and starts a
     * server refresh when a user is logged in.
     */
    @Override
    protected void initData() {
        Intent intent = getIntent();
        // A missing start type falls back to SETUP.
        initStartType(intent.getIntExtra(START_TYPE, StartType.SETUP.getValue()));
        mAvatarUrl = intent.getStringExtra(AVATAR_URL);
        mUsername = intent.getStringExtra(USERNAME);

        findViewById(R.id.iv_close).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_close).setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                finish();
            }
        });

        // The placeholder is set first so an empty URL still shows a default avatar.
        mAvatarIv.setImageResource(R.drawable.ic_login_edit_avatar);
        if (!TextUtils.isEmpty(mAvatarUrl)) {
            ImageLoader.getInstance().loadAvatar((SimpleDraweeView) mAvatarIv, mAvatarUrl,
                    ImageLoader.getInstance().getEditAvatarOverlayDrawable());
        }
        if (!TextUtils.isEmpty(mUsername)) {
            mUsernameTv.setText(mUsername);
            // Moves the cursor to the end of the prefilled name so typing appends to it.
            Editable etext = mUsernameTv.getEditableText();
            Selection.setSelection(etext, etext.length());
        }
        mUsernameTv.clearFocus();

        mNextTv.setOnClickListener(mListener);
        mAvatarIv.setOnClickListener(mListener);
        // Third-party import is offered only on the first SETUP screen; in every other case the
        // whole row is hidden and its buttons get no listener.
        isFirst = getIntent().getBooleanExtra(FIRST_SIGN, false);
        // 是第一次的设置的时候
        if (isFirst && startType == StartType.SETUP) {
            mWechatLayout.setOnClickListener(mListener);
            mQQLayout.setOnClickListener(mListener);
            mWeiboLayout.setOnClickListener(mListener);
        } else {
            mThirdTypeLayout.setVisibility(View.GONE);
        }

        // The gender row is not wired here; refreshFromServer gives it a listener only when the
        // stored gender is neither "f" nor "m", so a known gender can't be changed on this screen.
        mBirthdayLayout.setOnClickListener(mListener);
        if (AccountManager.getInstance().isLogin()) {
            refreshFromServer(AccountManager.getInstance().getUser().id);
        }

    }

    private boolean isFirst = false;

    /**
     * Every exit path, including the close button and a successful save, opens MainActivity first
     * when this is the first-time flow.
     */
    @Override
    public void finish() {
        if (isFirst) {
            MainActivity.launch(this);
        }
        super.finish();
    }

    /**
     * 初始化开始界面的类型
     *
     * @param startTypeValue
     */
    private void initStartType(int startTypeValue) {
        // Values 0, 1 and 2 match StartType's values; any other number, such as 7, falls through
        // to EDIT.
        switch (startTypeValue) {
            case 0:
                startType = StartType.SETUP;
                break;
            case 1:
                startType = StartType.BIND;
                break;
            case 2:
                startType = StartType.EDIT;
                break;
            default:
                startType = StartType.EDIT;
                break;
        }
    }

    /**
     * Hides any progress dialog left by an upload or third-party fetch once the screen is no
     * longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        hideProgressDialog();
    }

    /**
     * 刷新用户信息
     *
     * @param id
     */
    private void refreshFromServer(long id) {
        // The response's "user" object replaces the stored account user before the views are
        // updated from it.
        wrapRequest(ApiManager.getInstance().getAccountLoader().getUserInfo(id)).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject result) {
                if (!result.isNull("user")) {
                    WUser user = AppUtils.fromJson(result.optJSONObject("user").toString(), new TypeToken<WUser>() {
                    });
                    AccountManager.getInstance().setUser(user);
                    // A non-empty server name that differs from the intent name is shown in the
                    // text view, so a later commit treats it as a changed name.
                    if (!TextUtils.isEmpty(user.name) && !TextUtils.equals(mUsername, user.name)) {
                        mUsernameTv.setText(user.name);
                    }
                    if (!TextUtils.isEmpty(user.avatar) && !TextUtils.equals(mAvatarUrl, user.avatar)) {
                        mAvatarUrl = user.avatar;
                        ImageLoader.getInstance().loadAvatar((SimpleDraweeView) mAvatarIv, mAvatarUrl,
                                ImageLoader.getInstance().getEditAvatarOverlayDrawable());
                    }
                    // "f" and "m" are shown as fixed labels; any other non-empty code leaves the
                    // label as is and unlocks the gender picker.
                    if (!TextUtils.isEmpty(user.gender)) {
                        if ("f".equals(user.gender)) {
                            mTvGender.setText("女");
                        } else if ("m".equals(user.gender)) {
                            mTvGender.setText("男");
                        } else {
                            mGenderLayout.setOnClickListener(mListener);
                            mIvGenderArrow.setVisibility(View.VISIBLE);
                        }
                        mGender = user.gender;
                    }
                    // The birthday is formatted from milliseconds to yyyy-MM-dd, and mBirthTemp is
                    // reset so an untouched picker counts as unchanged.
                    if (user.birth != 0) {
                        mTvBirthDay.setText(
                                new SimpleDateFormat("yyyy-MM-dd").format(user.birth));
                        mBirth = user.birth;
                        mBirthTemp = mBirth;
                    }
                }
            }
        });
    }

    /**
     * 更新个人信息
     */
    private void commitAndFinish() {
        // The gender label is mapped back to a code: "男" gives "m", "女" gives "f", and any other
        // text gives "u".
        String name = mUsernameTv.getText().toString().trim();
        String gender = mTvGender.getText().toString().trim();
        String genderCode;
        if (TextUtils.equals("男", gender)) {
            genderCode = "m";
        } else if (TextUtils.equals("女", gender)) {
            genderCode = "f";
        } else {
            genderCode = "u";
        }

        // An empty name ends silently, with no toast and no request.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        // A one-character name such as "A" shows a toast and stops here.
        if (name.length() < 2) {
            ToastUtils.show("用户名太短了，最少2位");
            return;
        }

        // 与本地一致不做请求
        if (TextUtils.equals(name, mUsername) && TextUtils.equals(genderCode, mGender)
                && mBirthTemp == mBirth) {
            finish();
            return;
        }
        // Each unchanged field is sent as null so the request carries only edits; e.g. a new
        // birthday with the same name and gender sends birthTmp as the millisecond string and null
        // for the other two.
        String nameTmp = name;
        if (TextUtils.equals(name, mUsername)) {
            nameTmp = null;
        }
        String birthTmp = null;
        if (mBirth != mBirthTemp) {
            birthTmp = String.valueOf(mBirthTemp);
        }
        String genderTmp = genderCode;
        if (TextUtils.equals(mGender, genderCode)) {
            genderTmp = null;
        }

        // The trailing empty string is passed as the fourth argument; ApiObserver(false) is used
        // here while the other requests use the no-argument constructor.
        wrapRequest(ApiManager.getInstance().getAccountLoader().postUserModify(nameTmp, birthTmp, genderTmp, "")).subscribe(new ApiObserver(false) {
            @Override
            protected void onSuccess(JSONObject result) {
                // The cached user gets all three edited values, whether or not each was sent.
                WUser user = AccountManager.getInstance().getUser();
                user.name = name;
                user.gender = genderCode;
                user.birth = mBirthTemp;
                AccountManager.getInstance().setUser(user);
                finish();
            }
        });
    }

    /**
     * Binds the account first, then fills the name and avatar from the chosen service; getWXToken
     * calls this with 1 after it sets the inherited token, openid, expires and sns fields.
     */
    @Override
    protected void requestBind(int type) {
        bindThird(type, token, sns, expires, openid);
        switch (type) {
            case 1: // 微信返回信息
                getWechatUserInfo();
                break;
            // Weibo's nickname is applied at once, and the avatar comes from a separate Weibo
            // lookup.
            case 2: // 新浪微博返回信息
                onGetInfoSuccess(nickname, null);
                getWeiboInfo();
                break;
            case 3: // QQ返回信息
                getQQInfo();
                break;
        }

    }

    /**
     * One listener serves all clickable views and branches on view id; the three third-party rows
     * show a progress dialog before starting their flow.
     */
    private View.OnClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View view) {
            switch (view.getId()) {
                case R.id.gender_layout:
                    toSelectGender();
                    break;
                case R.id.wechat_layout: // 点击微信图标
                    showProgressDialog("准备获取");
                    getWechatToken();
                    break;
                case R.id.qq_layout: // 点击QQ图标
                    showProgressDialog("准备获取");
                    toBindQQ();
                    break;
                case R.id.weibo_layout: // 点击微博图标
                    showProgressDialog("准备获取");
                    toBindSina();
                    break;
                case R.id.avatar:
                    toSelectPic();
                    break;
                case R.id.ic_login_edit_next: // 点击下一步
                    commitAndFinish();
                    break;
                case R.id.birthday_layout: // 选生日
                    toSelectBirth();
                    break;
            }
        }
    };

    /**
     * 弹出生日选择对话框
     */
    private void toSelectBirth() {
        // Opens on the chosen birthday if there is one, otherwise on today.
        Calendar calendar = Calendar.getInstance();
        if (mBirthTemp != 0) {
            calendar.setTime(new Date(mBirthTemp));
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so month+1 is shown and padded when below 10;
                // year 1995, month 2, day 7 gives "1995-03-07".
                String birth = String.valueOf(year) + "-" + (month < 9 ? "0" : "") + String.valueOf((month + 1))
                        + "-" + (dayOfMonth <= 9 ? "0" : "") + String.valueOf(dayOfMonth);
                String today = DateUtils.getToday(new Date(System.currentTimeMillis()));
                long difference = DateUtils.stringToDate(birth, "yyyy-MM-dd").getTime() - DateUtils.stringToDate(today, "yyyy-MM-dd").getTime();
                // Both dates are parsed at day precision, so picking today gives a difference of 0
                // and is rejected, the same as a future date.
                if (difference >= 0) {
                    ToastUtils.show("日期不得大于今天");
                    return;
                }
                mTvBirthDay.setText(birth);
                // Only mBirthTemp changes here; mBirth keeps the server value for the commit
                // comparison.
                mBirthTemp = DateUtils.stringToDate(birth, "yyyy-MM-dd").getTime();
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(this, 0, listener, year, month, day);
        dialog.show();
    }

    /**
     * 弹出选择性别对话框
     */
    private void toSelectGender() {
        // Skips showing the sheet while the activity is finishing, and hides the keyboard so the
        // name field does not keep focus.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        KeyboardUtils.hideSoftInput(getActivity());
        mUsernameTv.clearFocus();
        GenderBottomSheet sheet = new GenderBottomSheet(this);
        sheet.setOnGenderSelectListener(new GenderBottomSheet.GenderSelectListener() {
            @Override
            public void selectGender(String gender) {
                if ("f".equals(gender)) {
                    mTvGender.setText("女");
                } else if ("m".equals(gender)) {
                    mTvGender.setText("男");
                }
            }
        });
        sheet.setCanceledOnTouchOutside(true);
        sheet.show();
    }

    protected HeaderPicHelper headerHelper;

    /**
     * 弹出选择图像的窗口
     */
    private void toSelectPic() {
        // The sheet gets headerHelper so the camera or gallery result comes back through
        // onActivityResult with request code 0 or 1.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        KeyboardUtils.hideSoftInput(getActivity());
        mUsernameTv.clearFocus();
        AvatarBottomSheet sheet = new AvatarBottomSheet(this, headerHelper);
        sheet.setCanceledOnTouchOutside(true);
        sheet.show();
    }

    /**
     * Unregisters the WeChat broadcast receiver and detaches the WeChat API object before the
     * activity is torn down.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mWechatTokenReceiver);
        if (mWechat != null) {
            mWechat.detach();
            mWechat = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Cancelled or failed results return before super is called, so the base class never sees
        // them.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            case 0: // 拍照
                // The camera writes to the helper's capture URI rather than returning data, so
                // that URI is cropped.
                beginCrop(headerHelper.getCapturedUri());
                break;
            case 1: // 从相册选择
                if (result != null && result.getData() != null) {
                    beginCrop(result.getData());
                } else {
                    ToastUtils.show("选择的图片为空");
                }
                break;
            case 6709: // 裁剪完成
                // Crop output is read from the result, and its file path becomes the avatar to
                // upload.
                Uri uri = com.soundcloud.android.crop.Crop.getOutput(result);
                String path = uri.getPath();
                if (!TextUtils.isEmpty(path)) {
                    mSettedAvatarLocalPath = path;
                    submitAvatar(mSettedAvatarLocalPath);
                }
        }
    }

    private void beginCrop(Uri uri) {
        // A fresh cache file named with the current time receives the crop, so each crop gets its
        // own output.
        File outputfile = new File(this.getCacheDir(), "cropped_" + System.currentTimeMillis());
        if (outputfile.exists()) {
            outputfile.delete();
        }

        Uri output = Uri.fromFile(outputfile);
        // The crop is forced square and capped at 640 by 640; it returns with request code 6709.
        com.soundcloud.android.crop.Crop.of(uri, output).asSquare().withMaxSize(640, 640).start(this);
    }

    /**
     * Always commits, so the upload shows a progress dialog.
     */
    public void submitAvatar(String localPath) {
        obtainUploadToken(localPath, true);
    }

    private String mSettedAvatarLocalPath = null;

    /**
     * A non-empty path replaces the stored one, while an empty path reuses the last stored path;
     * needCommit only controls whether the progress dialog is shown.
     */
    public void obtainUploadToken(String pickAvatarLocalPath, final boolean needCommit) {
        if (!TextUtils.isEmpty(pickAvatarLocalPath)) {
            this.mSettedAvatarLocalPath = pickAvatarLocalPath;
        }
        if (!TextUtils.isEmpty(this.mSettedAvatarLocalPath)) {

            if (needCommit) {
                showProgressDialog("头像正在上传，请稍候...");
            }
            // The server returns an upload token and a file key; with no token the upload is
            // skipped, and onFinished hides the dialog either way.
            wrapRequest(ApiManager.getInstance().getAccountLoader().getUploadToken()).subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject result) {
                    String token = result.optString("token");
                    String key = result.optString("key");
                    if (!TextUtils.isEmpty(token)) {
                        uploadAvatarToQiniu(mSettedAvatarLocalPath, key, token);
                    }
                }
                @Override
                public void onFinished() {
                    hideProgressDialog();
                }

                @Override
                public void onFailed(int resultCode, String message) {
                    ToastUtils.show(message);
                }
            });
        }
    }

    public void uploadAvatarToQiniu(final String path, String key, String token) {
        // The user id and session token travel as extra upload parameters, and the upload response
        // carries the new avatar URL.
        final Map<String, String> params = new HashMap<>();
        params.put("user_id", Long.toString(AccountManager.getInstance().getUser().id));
        params.put("token", AccountManager.getInstance().getToken());
        QiniuUploader uploader = new QiniuUploader();
        uploader.addUploadListener(new UploadCallback() {
            @Override
            public void uploadProgress(String key, double percent) {

            }

            @Override
            public void uploadStat(String key, boolean success, String msg, JSONObject jsonObject) {
                // On success the returned avatar URL replaces the cached user's avatar when
                // present, and the local file is shown after a 500 ms delay.
                hideProgressDialog();
                if (success) {
                    ToastUtils.show("头像上传成功");
                    String avatar = jsonObject.optString("avatar");
                    if (!TextUtils.isEmpty(avatar)) {
                        WUser user = AccountManager.getInstance().getUser();
                        user.avatar = avatar;
                        AccountManager.getInstance().setUser(user);
                    }
                    // 延后显示本地头像
                    mAvatarIv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAvatarIv.setImageURI(Uri.parse("file://" + path));
                        }
                    }, 500);
                    // Other screens listening for "refresh_user_data" are told to reload the user.
                    Intent intent = new Intent();
                    intent.setAction("refresh_user_data");
                    LocalBroadcastManager.getInstance(AppUtils.getInstance().getAppContext()).sendBroadcast(intent);
                } else {
                    ToastUtils.show(msg);
                }
            }
        });
        uploader.uploadFile(path, key, token, params);
    }

    /**
     * 绑定第三方账号
     */
    private void bindThird(int type, String token, String sns, long expires, String openId) {
        // Stores a different int under the share-platform preference for each bind type 1, 2 and
        // 3; any other type leaves it unchanged.
        switch (type) {
            case 1:
                PreferenceUtils.instance().putInt("live_push_default_share_platform", 2);
                break;
            case 2:
                PreferenceUtils.instance().putInt("live_push_default_share_platform", 3);
                break;
            case 3:
                PreferenceUtils.instance().putInt("live_push_default_share_platform", 5);
                break;
        }
        // The inherited token, sns code, openid and expiry are posted to bind the account, with a
        // toast on success.
        wrapRequest(ApiManager.getInstance().getAccountLoader()
                .postUserThirdBind(token, sns, openId, expires)).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject result) {
                ToastUtils.show("获取成功，已绑定");
            }
        });
    }

    /**
     * 广播接收器，接收微信授权结果
     */
    private BroadcastReceiver mWechatTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            // A broadcast is handled only when it carries both state and code, a request is
            // pending, and the state equals WX_STATE; the pending flag is cleared before the token
            // exchange.
            String state = data.getStringExtra("state");
            String code = data.getStringExtra("code");
            if (state == null || code == null) return;
            if (!mWaitingWechatAuth || !WX_STATE.equals(state)) return;
            mWaitingWechatAuth = false;
            getWXToken(state, code);
        }
    };

    /**
     * 获取QQ信息
     */
    private void getQQInfo() {
        // Uses the QQ token held by the base class to query the QQ profile.
        UserInfo info = new UserInfo(this, getQQToken());
        info.getUserInfo(new IUiListener() {
            @Override
            public void onCancel() {
                hideProgressDialog();
                ToastUtils.show("您取消了操作");
            }

            @Override
            public void onComplete(Object obj) {
                Log.e("test", obj.toString());
                try {
                    JSONObject json = (JSONObject) obj;
                    int ret = json.optInt("ret");
                    // A non-zero ret ends here, before any name or icon is applied.
                    if (ret != 0) {
                        return;
                    }
                    showProgressDialog("正在获取");
                    String name = json.optString("nickname");
                    String iconUrl = null;
                    // Keys are tried in this order and the first non-empty one wins; if all are
                    // empty, iconUrl ends as an empty string and only the name is applied.
                    String[] keys = new String[]{"figureurl_qq_2", "figureurl_2", "figureurl_1", "figureurl_qq_1", "figureurl"};
                    for (String key : keys) {
                        iconUrl = json.optString(key);
                        if (!TextUtils.isEmpty(iconUrl)) break;
                    }
                    onGetInfoSuccess(name, iconUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(UiError err) {
                hideProgressDialog();
                ToastUtils.show("获取QQ用户信息失败");
            }
        });
    }

    /**
     * 获取新浪微博信息
     */
    private void getWeiboInfo() {
        // Needs uid, token and nickname; if any is empty, the dialog is hidden and no lookup is
        // made.
        if (TextUtils.isEmpty(openid) || TextUtils.isEmpty(token) || TextUtils.isEmpty(nickname)) {
            hideProgressDialog();
            return;
        }
        String url = "https://api.weibo.com/2/users/show.json";
        HttpRequestClient.getInstance().get(url, new AppRequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("access_token", token);
                params.put("uid", openid);
                params.put("screen_name", nickname);
                return params;
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // avatar_large is an empty string when absent, which onGetInfoSuccess treats as no
                // icon.
                String icon = jsonObject.optString("avatar_large");
                onGetInfoSuccess(null, icon);

            }

            @Override
            public void onFinished() {
                hideProgressDialog();
            }

            @Override
            public void onFailed(int responseCode, String message) {
                Log.e("test", responseCode + "  " + message);
                ToastUtils.show("获取新浪微博头像失败");
                hideProgressDialog();
            }
        });
    }

    /**
     * Shared by QQ, Weibo and WeChat results; a null or empty name leaves the field unchanged, and
     * a null or empty icon only hides the dialog.
     */
    private void onGetInfoSuccess(String name, final String iconUrl) {
        if (!TextUtils.isEmpty(name)) {
            mUsernameTv.setText(name);
        }
        if (!TextUtils.isEmpty(iconUrl)) {
            // The image is fetched and decoded through Fresco so it lands in the image cache; the
            // upload then reads the file from the cache path.
            ImageRequest request = ImageRequest.fromUri(iconUrl);
            Fresco.getImagePipeline().fetchDecodedImage(request, getApplicationContext())
                    .subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        protected void onNewResultImpl(Bitmap bitmap) {
                            mAvatarUrl = iconUrl;
                            // needCommit is false, so this upload runs without its own progress
                            // dialog; the dialog shown earlier is hidden right after the upload
                            // starts.
                            obtainUploadToken(ImageLoader.getInstance().getImageCachePath(iconUrl), false);
                            hideProgressDialog();
                        }

                        @Override
                        protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                            hideProgressDialog();
                        }
                    }, CallerThreadExecutor.getInstance());
        } else {
            hideProgressDialog();
        }
    }

    private void getWechatToken() {
        // The API object is kept in mWechat so onDestroy can detach it.
        mWechat = WXAPIFactory.createWXAPI(this, EditAvatarAndNameActivity.WECHAT_ID);
        mWechat.registerApp(EditAvatarAndNameActivity.WECHAT_ID);
        if (!mWechat.isWXAppInstalled()) {
            hideProgressDialog();
            ToastUtils.show(R.string.login_wechat_not_installed);
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = EditAvatarAndNameActivity.WX_STATE;
            // The flag is set before sendReq so the receiver accepts the reply, which must echo
            // WX_STATE as its state.
            mWaitingWechatAuth = true;
            mWechat.sendReq(req);
        }
    }

    /**
     * 获取微信用户信息
     */
    private void getWechatUserInfo() {
        // Uses the token and openid that getWXToken stored, with the name language set to zh_CN.
        HttpRequestClient.getInstance().get(WX_GET_INFO_URL, new AppRequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("access_token", token);
                params.put("openid", openid);
                params.put("lang", "zh_CN");
                return params;
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    showProgressDialog("正在获取");
                    // getString throws when nickname or headimgurl is missing, which leads to the
                    // failure toast instead of a partial fill.
                    String nickname = jsonObject.getString("nickname");
                    String imgUrl = jsonObject.getString("headimgurl");
                    onGetInfoSuccess(nickname, imgUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    ToastUtils.show(R.string.login_authorize_wechat_fail);
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
            }

            @Override
            public void onFailed(int responseCode, String message) {
                super.onFailed(responseCode, message);
                hideProgressDialog();
            }

        }, "Third_Part_Get_Info", true);
    }

    private void getWXToken(String state, String code) {
        // The app id, secret and auth code are placed into the access-token URL in that order.
        final String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%1$s&secret=%2$s&code=%3$s&grant_type=authorization_code",
                EditAvatarAndNameActivity.WECHAT_ID,
                EditAvatarAndNameActivity.WECHAT_S, code);
        // The HTTP call runs in doInBackground off the UI thread, and onPostExecute handles the
        // parsing and binding on the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String result = "";
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                try {
                    URL accessToken = new URL(url);
                    connection = (HttpURLConnection) accessToken.openConnection();
                    connection.setRequestMethod("GET");
                    // Read timeout is 5000 ms; any exception is only logged, so a failed call
                    // returns whatever text was read, often an empty string.
                    connection.setReadTimeout(5000);
                    InputStream inStream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inStream));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // The body is returned as one string because readLine drops the line breaks.
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                try {
                    // An empty or non-JSON body, or a missing access_token, openid or expires_in,
                    // throws JSONException and shows the WeChat failure toast.
                    JSONObject object = new JSONObject(s);
                    token = object.getString("access_token");
                    openid = object.getString("openid");
                    expires = object.getLong("expires_in");
                    sns = "wx";
                    type = "3";
                    // The inherited fields are filled before requestBind(1) because bindThird and
                    // getWechatUserInfo read them.
                    requestBind(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    ToastUtils.show(R.string.login_authorize_wechat_fail);
                }
            }

        }.execute();
    }

}
