/*
 * Runs a login screen that offers three third-party sign-in buttons and a phone-number login
 * confirmed by an SMS code. Tapping the phone button slides in a panel whose custom keyboard
 * writes either into the phone field or the code field, depending on inputSign. A valid number
 * leads to requestCode, which asks the server for an SMS, switches to code mode and starts a
 * resend countdown. A fully entered code triggers startVerifyCode automatically. Both that path
 * and requestBind store the returned user, token and signature in AccountManager, then run
 * onLoginSuccess and toMain.
 */
package qsbk.app.werewolf.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;

import java.util.Random;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.MusicPlayer;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.UserProtocolDialog;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.push.PushHelper;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.common.HostSettingActivity;
import qsbk.app.werewolf.ui.login.countrycodepicker.CountryFlagUtils;
import qsbk.app.werewolf.ui.login.countrycodepicker.CountryPicker;
import qsbk.app.werewolf.ui.login.countrycodepicker.CountrySelectListener;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.PermissionUtils;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.AnimateLinearLayout;
import qsbk.app.werewolf.widget.ProgressView;
import qsbk.app.werewolf.widget.TakePlaceTextView;
import qsbk.app.werewolf.widget.WaitingProgressView;
import qsbk.app.werewolf.widget.keyboard.KeyboardActionListener;
import qsbk.app.werewolf.widget.keyboard.KeyboardView;

public class LoginActivity extends BaseBindActivity {

    /**
     * True while the phone panel is meant to be shown; hideInputTelephone only animates when it is
     * set, and onBackPressed uses it to close the panel instead of leaving.
     */
    protected boolean isShowTelephoneLayout = false;

    /**
     * Selects which field the keyboard callbacks edit and which sub-layout showInputTelephone
     * restores: INPUT_TELEPHONE_SIGN for the number, INPUT_VERIFY_CODE_SIGN once an SMS has been
     * requested.
     */
    private int inputSign = INPUT_TELEPHONE_SIGN;

    private View mTelephoneLayout;
    private TextView mTelephoneNumberEt;
    private TakePlaceTextView mVerifyCodeStringEt;
    private TextView mGetVerifyCodeAgainTv;

    private AnimateLinearLayout mLoginWechatLL;
    private AnimateLinearLayout mLoginSinaLL;
    private AnimateLinearLayout mLoginQQLL;
    private AnimateLinearLayout mPhoneLoginLL;
    protected View mLoginTelephoneLayout;
    private TextView mProtocolTv;

    protected ImageView mHideTelephoneLayout;
    private KeyboardView mKeyboardView;
    private ImageView mGetVerifyCodeIv;
    private ImageView mBackToTelephoneIv;
    private WaitingProgressView mVerifyCodeWaitingIv;
    protected View mLoginNormalLayout;
    protected View llProgress;
    private View mVerifyCodeTipLayout;
    private TextView mVerifyCodeTipTv;
    protected ProgressView mLoadingProgress;
    protected TextView mLoadingText;

    private static final int INPUT_TELEPHONE_SIGN = 0;
    private static final int INPUT_VERIFY_CODE_SIGN = 1;
    private View mVerifyCodeLayout;
    /**
     * Fallback dial code whenever a picker or server value is empty; while it is selected, numbers
     * must be exactly 11 characters in checkPhone and at least 11 in isPhoneReady.
     */
    public final static String DEFAULT_COUNTRY_CODE = "86";
    private static final int GET_CODE_LIMIT = 60000;
    /**
     * Together with REQUEST_LOGIN and request code 0, a RESULT_OK result for this request code
     * makes onActivityResult finish this screen with RESULT_OK.
     */
    private static final int REQUEST_CODE_REGISTER = 1001;
    public static final int REQUEST_LOGIN = 1002;

    /**
     * Captured from the field when the get-code button passes checkPhone, and reused by resend,
     * login and the tip text, so later edits to the field do not change it.
     */
    private String telePhoneNumber;
    private String verifyCode;
    private String countryCode;

    private ImageView mCountryIconIv;

    /**
     * Counts taps on the main layout for the hidden settings gesture; mTestModeFirstClickTime
     * holds the time of the first tap in the current sequence.
     */
    private int mTestModeClickCount = 0;
    private long mTestModeFirstClickTime;


    /**
     * Shared click dispatcher for the background, the login buttons, the phone panel, the code
     * controls and the country flag; any view with an id not listed falls through to default.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // hideInputTelephone runs before the flag is cleared because it does nothing when
                // isShowTelephoneLayout is already false.
                case R.id.login_bg:
                    hideInputTelephone();
                    isShowTelephoneLayout = false;
                    break;
                case R.id.btn_phone:
                    isShowTelephoneLayout = true;
                    showInputTelephone();
                    break;
                case R.id.btn_wechat:
                    showProgressDialog(getResources().getString(R.string.login_ready));
                    toBindWechat();
                    break;
                case R.id.btn_qq:
                    showProgressDialog(getResources().getString(R.string.login_ready));
                    toBindQQ();
                    break;
                case R.id.btn_sina:
                    showProgressDialog(getResources().getString(R.string.login_ready));
                    toBindSina();
                    break;
                // Explicit no-op so taps inside the panel neither close it nor reach the default
                // branch.
                case R.id.telephone_input_layout:
                    break;
                case R.id.get_verify_code:
                    showAndStartGetVerifyCode();
                    break;
                case R.id.back_to_telephone:
                    backToTelephone();
                    break;
                // Resends to the stored telePhoneNumber without running checkPhone again.
                case R.id.get_verify_code_again:
                    requestCode();
                    break;
                case R.id.country_icon:
                    selectCountryCode();
                    break;
                default:
                    // Reached, for example, by the waiting countdown view, whose id has no case of
                    // its own, so tapping it only dismisses the progress dialog.
                    hideProgressDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        mHideTelephoneLayout = (ImageView) findViewById(R.id.login_bg);
        // The same view is the background image and the tap target that closes the phone panel.
        ImageLoader.loadSimpleImage(mHideTelephoneLayout, R.drawable.bg_splash, ScalingUtils.ScaleType.CENTER_CROP);
        mLoginNormalLayout = findViewById(R.id.login_origin_layout);
        mPhoneLoginLL = (AnimateLinearLayout) findViewById(R.id.btn_phone);
        mLoginWechatLL = (AnimateLinearLayout) findViewById(R.id.btn_wechat);
        mLoginSinaLL = (AnimateLinearLayout) findViewById(R.id.btn_sina);
        mLoginQQLL = (AnimateLinearLayout) findViewById(R.id.btn_qq);
        mLoginTelephoneLayout = findViewById(R.id.telephone_input_layout);
        mKeyboardView = (KeyboardView) findViewById(R.id.keyboard);
        mTelephoneLayout = findViewById(R.id.telephone_layout);
        mCountryIconIv = (ImageView) findViewById(R.id.country_icon);
        mTelephoneNumberEt = (TextView) findViewById(R.id.telephone_number);
        mGetVerifyCodeIv = (ImageView) findViewById(R.id.get_verify_code);
        mGetVerifyCodeAgainTv = (TextView) findViewById(R.id.get_verify_code_again);
        mVerifyCodeLayout = findViewById(R.id.verify_code_layout);
        mBackToTelephoneIv = (ImageView) findViewById(R.id.back_to_telephone);
        mVerifyCodeStringEt = (TakePlaceTextView) findViewById(R.id.verify_code_string);
        mVerifyCodeWaitingIv = (WaitingProgressView) findViewById(R.id.verify_code_waiting);
        mProtocolTv = (TextView) findViewById(R.id.protocol);
        mVerifyCodeTipLayout = findViewById(R.id.verify_code_tip_layout);
        mVerifyCodeTipTv = (TextView) findViewById(R.id.verify_code_tip);
        llProgress = findViewById(R.id.ll_progress);
        mLoadingText = (TextView) findViewById(R.id.tv_loading);
        mLoadingText.setTypeface(FontCache.getMFTongXinFont());
        mLoadingProgress = (ProgressView) findViewById(R.id.load_progress);
        // Starting state: social buttons shown, phone panel removed, protocol text shown, code tip
        // hidden, and the progress row invisible but still taking layout space.
        mLoginNormalLayout.setVisibility(View.VISIBLE);
        mLoginTelephoneLayout.setVisibility(View.GONE);
        mProtocolTv.setVisibility(View.VISIBLE);
        mVerifyCodeTipLayout.setVisibility(View.GONE);
        llProgress.setVisibility(View.INVISIBLE);

        mHideTelephoneLayout.setOnClickListener(mListener);
        mPhoneLoginLL.setOnClickListener(mListener);
        mLoginWechatLL.setOnClickListener(mListener);
        mLoginSinaLL.setOnClickListener(mListener);
        mLoginQQLL.setOnClickListener(mListener);
        mVerifyCodeWaitingIv.setOnClickListener(mListener);
        mCountryIconIv.setOnClickListener(mListener);
        mProtocolTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProtocolDialog dialog = new UserProtocolDialog(LoginActivity.this,false);
                dialog.show();
            }
        });

        //hidden test mode
        mLoginNormalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seven taps within five seconds open HostSettingActivity. The first tap records
                // its time, and each later tap below seven resets the sequence if more than 5000
                // ms have passed. For example, taps at 0 s, 1 s and 6 s reset on the third tap, so
                // the count starts over at the next tap.
                mTestModeClickCount++;
                // The seventh tap launches without checking the elapsed time; the earlier taps
                // have already enforced the five-second window.
                if (mTestModeClickCount == 7) {
                    mTestModeClickCount = 0;
                    HostSettingActivity.launch(LoginActivity.this, 2);
                } else if (mTestModeClickCount == 1) {
                    mTestModeFirstClickTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - mTestModeFirstClickTime > 5000) {
                        mTestModeFirstClickTime = 0;
                        mTestModeClickCount = 0;
                    }
                }

            }
        });

        //设置键盘监听事件
        mKeyboardView.setOnKeyboardActionListener(new KeyboardActionListener() {
            @Override
            public void onNewText(String oldText, String addString) {
                // The phone branch appends to the field's current text from getPhone, while the
                // code branch appends to the keyboard's own oldText.
                if (inputSign == INPUT_TELEPHONE_SIGN)
                    mTelephoneNumberEt.setText(getPhone() + addString);
                else if (inputSign == INPUT_VERIFY_CODE_SIGN)
                    mVerifyCodeStringEt.setText(oldText + addString);
            }

            @Override
            public void afterTextChanged(String text) {
            }

            @Override
            public void onDelete() {

                // Removes the last character of whichever field is active, then pushes the
                // shortened text back into the keyboard so its buffer matches. Example: "1381"
                // becomes "138". An empty field stays empty.
                if (inputSign == INPUT_TELEPHONE_SIGN) {
                    String text = getPhone();
                    if (!TextUtils.isEmpty(text))
                        text = text.substring(0, text.length() - 1);
                    mTelephoneNumberEt.setText(text);
                    mKeyboardView.setText(text);
                } else if (inputSign == INPUT_VERIFY_CODE_SIGN) {
                    String text = getCode();
                    if (!TextUtils.isEmpty(text))
                        text = text.substring(0, text.length() - 1);
                    mVerifyCodeStringEt.setText(text);
                    mKeyboardView.setText(text);
                }
            }

            @Override
            public void onClear() {
                // Clearing the code field goes through initText on the custom view instead of
                // setting an empty string.
                if (inputSign == INPUT_TELEPHONE_SIGN) {
                    mTelephoneNumberEt.setText("");
                } else if (inputSign == INPUT_VERIFY_CODE_SIGN) {
                    mVerifyCodeStringEt.initText();
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // Resets the dial code, the keyboard buffer and the code field before the protocol text
        // and tip are set up.
        countryCode = DEFAULT_COUNTRY_CODE;
        mKeyboardView.clearInput();
        mVerifyCodeStringEt.clearText();
        String text = AppHelper.getString(R.string.login_i_agree);
        // highlight the last 9 characters (the protocol link)
        if (!TextUtils.isEmpty(text) && text.length() > 9) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // For a 20-character string both spans cover indices 11 to 20, which gives those nine
            // characters a fixed colour and an underline. Strings of nine characters or fewer are
            // left unstyled.
            builder.setSpan(new ForegroundColorSpan(0xff02adf2), text.length() - 9, text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(new UnderlineSpan(), text.length() - 9, text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            mProtocolTv.setText(builder);
        }

        String[] tips = getActivity().getApplicationContext().getResources().getStringArray(R.array.waiting_tips);
        // The remainder of a random int lies between -(length-1) and length-1, and Math.abs folds
        // it into a valid index. Example: with 3 tips, nextInt -7 gives -1, which becomes index 1.
        if (tips != null && tips.length > 0) {
            ((TextView) findViewById(R.id.tv_tips)).setText(tips[Math.abs(new Random().nextInt() % tips.length)]);
        }
    }

    private void selectCountryCode() {
        final CountryPicker picker = CountryPicker.newInstance(getString(R.string.country_picker_title));
        // The picker is built first but only shown when the activity is not finishing and still
        // has a window, so no fragment transaction is attempted on a dying screen.
        if (isFinishing() || getWindow() == null) return;
        picker.show(getSupportFragmentManager(), getString(R.string.country_search_hint));
        picker.setListener(new CountrySelectListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode) {
                // An empty dial code falls back to the default. The flag image changes only when
                // CountryFlagUtils returns an id other than -1, and the get-code button is
                // re-evaluated because the length rule depends on the dial code.
                countryCode = dialCode;
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = DEFAULT_COUNTRY_CODE;
                }
                int id = CountryFlagUtils.getCountryDrawableId(LoginActivity.this, countryCode);
                if (id != -1) {
                    mCountryIconIv.setImageResource(id);
                }
                mGetVerifyCodeIv.setEnabled(isPhoneReady());
                // The state-loss variant lets the picker close even if the activity state has
                // already been saved.
                picker.dismissAllowingStateLoss();
            }
        });
    }

    @Override
    protected void requestBind(int from) {
        // The dialog is posted to mHandler rather than shown directly, and is skipped if the
        // activity is finishing by the time the post runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    showProgressDialog(R.string.login_processing);
            }
        });
        // Stores a different integer preference for each of the three supported from values; other
        // values store nothing.
        switch (from) {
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
        // Sends the token, sns, openid and expires values inherited by this activity to the
        // third-party login endpoint.
        wrapRequest(ApiManager.getInstance().getAccountLoader().postThirdLoginNew(token, sns, openid, expires))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject json) {
                        ToastUtils.show(R.string.login_success);
                        // The nested user object is reserialized and parsed into WUser through a
                        // Gson TypeToken before being handed to AccountManager.
                        WUser user = JsonUtils.fromJson(json.optJSONObject("user").toString(), new TypeToken<WUser>() {});
                        AccountManager.getInstance().setUser(user);
                        AccountManager.getInstance().setToken(json.optString("token"));
                        AccountManager.getInstance().setUserSig(json.optString("usersig"));
                        // A first-time account sets isFirst and, on this path only, isThirdLogin.
                        if (json.optBoolean("first")) {
                            PreferenceUtils.instance().putBoolean("isFirst", true);
                            PreferenceUtils.instance().putBoolean("isThirdLogin", true);
                        }
                        onLoginSuccess();
                    }
                });

    }

    protected void hideInputTelephone() {
        if (isShowTelephoneLayout) {
            // Slides the panel from its place down by one screen height over 500 ms. The social
            // layout becomes visible at once, while the panel is removed only after the same 500
            // ms so the slide stays visible.
            int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
            Animation animation = new TranslateAnimation(0, 0, 0, screenHeight);
            animation.setDuration(500);
            animation.setFillAfter(false);
            mLoginTelephoneLayout.setAnimation(animation);
            animation.startNow();
            mLoginNormalLayout.setVisibility(View.VISIBLE);
            mLoginTelephoneLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoginTelephoneLayout.setVisibility(View.GONE);
                }
            }, 500);
        }
    }

    protected void showInputTelephone() {
        // Mirror of hideInputTelephone: the panel rises from one screen height below to its place
        // over 500 ms.
        mLoginNormalLayout.setVisibility(View.GONE);
        mLoginTelephoneLayout.setVisibility(View.VISIBLE);
        mLoginTelephoneLayout.setOnClickListener(mListener);
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        Animation animation = new TranslateAnimation(0, 0, screenHeight, 0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        mLoginTelephoneLayout.setAnimation(animation);
        animation.startNow();
        // Reopening after a code was requested returns straight to the code entry; otherwise the
        // number entry is shown.
        if (inputSign == INPUT_VERIFY_CODE_SIGN) {
            mTelephoneLayout.setVisibility(View.GONE);
            mVerifyCodeLayout.setVisibility(View.VISIBLE);
        } else if (inputSign == INPUT_TELEPHONE_SIGN) {
            mTelephoneLayout.setVisibility(View.VISIBLE);
            mVerifyCodeLayout.setVisibility(View.GONE);
        }

        mGetVerifyCodeIv.setOnClickListener(mListener);
        // Enabled once the trimmed number is long enough for the selected dial code.
        mGetVerifyCodeIv.setEnabled(isPhoneReady());
        // After every change to the number, the button's enabled state is recomputed so it follows
        // the length rule live.
        mTelephoneNumberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mGetVerifyCodeIv.setEnabled(isPhoneReady());
            }
        });
    }

    /**
     * The number is trimmed first. With dial code 86, "1380013800" (10 chars) is not ready and
     * "13800138000" (11) is; with any other dial code, one character is enough.
     */
    private boolean isPhoneReady() {
        String phone = getPhone().trim();
        if (TextUtils.equals(countryCode, DEFAULT_COUNTRY_CODE)) {
            return phone.length() >= 11;
        }
        return phone.length() > 0;
    }

    /**
     * The number is stored before validation so requestCode sends exactly what was checked.
     */
    private void showAndStartGetVerifyCode() {
        telePhoneNumber = getPhone();
        if (checkPhone()) {
            requestCode();
        }
    }

    private void requestCode() {
        // Re-enabled when the waiting countdown finishes or the request fails.
        mGetVerifyCodeIv.setEnabled(false);
        // Sends the stored number with the current dial code. onPreExecute shows a progress
        // dialog, and onFinished hides it on the handler.
        wrapRequest(ApiManager.getInstance().getAccountLoader().getPhoneSms(telePhoneNumber, getCountryCode()))
                .subscribe(new ApiObserver() {
                    @Override
                    public void onPreExecute() {
                        showProgressDialog(getString(R.string.register_verify_code_processing));
                    }

                    @Override
                    protected void onSuccess(JSONObject json) {
                        ToastUtils.show(R.string.register_verify_code_sent);
                        mTelephoneLayout.setVisibility(View.GONE);
                        mVerifyCodeLayout.setVisibility(View.VISIBLE);
                        // Success switches the keyboard to code mode and empties both the keyboard
                        // buffer and the code field, so leftover phone digits cannot leak into the
                        // code.
                        inputSign = INPUT_VERIFY_CODE_SIGN;
                        mKeyboardView.clearInput();
                        mVerifyCodeStringEt.setText("");
                        mBackToTelephoneIv.setOnClickListener(mListener);
                        mVerifyCodeStringEt.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Auto-submits once the code string contains no '-' and its length
                                // equals the view's place count. checkCode is not consulted on
                                // this path.
                                verifyCode = mVerifyCodeStringEt.getCodeString().toString();
                                if (!verifyCode.contains(String.valueOf('-')) &&
                                        verifyCode.length() == mVerifyCodeStringEt.getPlaceSize()) {
                                    verifyCode = verifyCode.trim();
                                    startVerifyCode();
                                }
                            }
                        });
                        // Starts the resend countdown. When it completes, the resend link appears,
                        // the waiting view hides and the get-code button is enabled again.
                        mVerifyCodeWaitingIv.startLoading(0);
                        mVerifyCodeWaitingIv.setListener(new WaitingProgressView.ProgressListener() {
                            @Override
                            public void onProgressDone() {
                                mGetVerifyCodeAgainTv.setVisibility(View.VISIBLE);
                                mGetVerifyCodeAgainTv.setOnClickListener(mListener);
                                mVerifyCodeWaitingIv.setVisibility(View.GONE);
                                mGetVerifyCodeIv.setEnabled(true);
                            }

                            @Override
                            public void progressing(int tag) {
                                // Early progress values (below 5) hide the resend link and show
                                // the waiting view, so a restarted countdown replaces the link.
                                if (tag < 5) {
                                    mGetVerifyCodeAgainTv.setVisibility(View.GONE);
                                    mVerifyCodeWaitingIv.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // The protocol line is swapped for a tip showing the number the SMS was
                        // sent to.
                        mProtocolTv.setVisibility(View.GONE);
                        mVerifyCodeTipTv.setText(getVerifyCodeTip());
                        mVerifyCodeTipLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFinished() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                            }
                        });
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        ToastUtils.show(msg);
                    }

                    // On a transport error the button is re-enabled; a server-side failure only
                    // shows the message.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mGetVerifyCodeIv.setEnabled(true);
                    }
                });
    }

    /**
     * Undoes requestCode's switch: it stops the countdown, restores the protocol line, returns the
     * keyboard to phone mode and clears both input buffers.
     */
    private void backToTelephone() {
        mTelephoneLayout.setVisibility(View.VISIBLE);
        mVerifyCodeLayout.setVisibility(View.GONE);
        mVerifyCodeWaitingIv.stopLoading();
        mProtocolTv.setVisibility(View.VISIBLE);
        mVerifyCodeTipLayout.setVisibility(View.GONE);
        inputSign = INPUT_TELEPHONE_SIGN;
        mKeyboardView.clearInput();
        mVerifyCodeStringEt.clearText();
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: empty, contains
     * a space, wrong length for dial code 86, then non-digits. Example: "1380013800a" passes the
     * length check with 11 characters but fails the digit check.
     */
    private boolean checkPhone() {
        String phone = getPhone();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(R.string.login_phone_number_require);
            return false;
        }
        if (phone.contains(" ")) {
            ToastUtils.show(R.string.login_phone_number_not_blank);
            return false;
        }
        if (phone.length() != 11 && TextUtils.equals(countryCode, DEFAULT_COUNTRY_CODE)) {
            ToastUtils.show(R.string.login_phone_number_length_not_right);
            return false;
        }
        if (!TextUtils.isDigitsOnly(phone)) {
            ToastUtils.show(R.string.login_phone_number_format_not_right);
            return false;
        }
        return true;
    }

    public String getPhone() {
        return mTelephoneNumberEt.getText().toString();
    }

    /**
     * Rejects an empty code, a code with spaces, or one whose length differs from the view's place
     * count.
     */
    private boolean checkCode() {
        String text = getCode();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.show(R.string.register_verify_code_require);
            return false;
        }

        if (text.contains(" ")) {
            ToastUtils.show(R.string.register_verify_code_not_blank);
            return false;
        }

        if (text.length() != mVerifyCodeStringEt.getPlaceSize()) {
            ToastUtils.show(R.string.register_verify_code_error);
            return false;
        }

        return true;
    }

    private String getCode() {
        return mVerifyCodeStringEt.getCodeString().toString();
    }

    private String getCountryCode() {
        return countryCode;
    }

    /**
     * Asks the server for a dial code under "cn"; an empty value or a failure falls back to the
     * default. The flag updates only on success with a known drawable id.
     */
    protected void setCountryCodeFromServer() {
        wrapRequest(ApiManager.getInstance().getAccountLoader().getPhoneCn()).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject json) {
                countryCode = json.optString("cn");
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = DEFAULT_COUNTRY_CODE;
                }
                int id = CountryFlagUtils.getCountryDrawableId(LoginActivity.this, countryCode);
                if (id != -1) {
                    mCountryIconIv.setImageResource(id);
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                countryCode = DEFAULT_COUNTRY_CODE;
            }
        });
    }

    /**
     * The tip text is the stored phone number as entered.
     */
    private String getVerifyCodeTip() {
        return telePhoneNumber;
    }

    /**
     * Guards startVerifyCode so that repeated text changes with a full code cannot start a second
     * login request while one is running; onFinished clears it.
     */
    private boolean isCodeVerifying = false;

    private void startVerifyCode() {
        verifyCode = getCode();
        // The request is built and the countdown stopped even when the guard below blocks
        // subscription.
        Observable<ResponseBody> loginRequest = wrapRequest(ApiManager.getInstance().getAccountLoader().postPhoneLogin(telePhoneNumber, getCountryCode(), verifyCode));
        mVerifyCodeWaitingIv.stopLoading();
        // Login is sent only when no verification is in flight and isOnResume, inherited from the
        // base class, is true.
        if (!isCodeVerifying && isOnResume) {
            isCodeVerifying = true;
            loginRequest.subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject json) {
                    ToastUtils.show(R.string.login_success);
                    WUser user = JsonUtils.fromJson(json.optJSONObject("user").toString(), new TypeToken<WUser>() {});
                    AccountManager.getInstance().setUser(user);
                    AccountManager.getInstance().setToken(json.optString("token"));
                    AccountManager.getInstance().setUserSig(json.optString("usersig"));
                    if (json.optBoolean("first")) {
                        PreferenceUtils.instance().putBoolean("isFirst", true);
                    }
                    onLoginSuccess();
                }

                @Override
                public void onFinished() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                        }
                    });
                    // The flag is reset here rather than in onSuccess, so it is cleared after both
                    // success and failure.
                    isCodeVerifying = false;
                }

                @Override
                public void onFailed(int code, String msg) {
                    ToastUtils.show(msg);
                    // A rejected code restarts the resend countdown that was stopped before the
                    // request.
                    mVerifyCodeWaitingIv.startLoading();
                }
            });
            // The dialog is shown after subscribing; onFinished posts its hiding to the handler,
            // which runs after this call.
            showProgressDialog(getString(R.string.login_processing));
        }
    }

    protected void hideLoadProgress() {
        llProgress.setVisibility(View.GONE);
    }

    private void onLoginSuccess() {
        // CountryFlagUtils is cleared only when the dial code is not "86".
        if (!"86".equals(countryCode)) {
            CountryFlagUtils.clear();
        }
        PushHelper.toBindPush(true);
        AccountManager.getInstance().setRefreshGameArea(true);
        toMain();
    }

    public void toMain() {
        // Without camera or microphone permission, the user is sent to the matching settings page
        // and navigation stops. Camera is checked first, so at most one settings page opens per
        // call.
        if (!PermissionUtils.isCameraPermissionAllowed(this)) {
            PermissionUtils.toPermissionSetting(this, PermissionUtils.PermissionType.Camera);
            return;
        }
        if (!PermissionUtils.isRecordAudioPermissionAllowed(this)) {
            PermissionUtils.toPermissionSetting(this, PermissionUtils.PermissionType.RecordAudio);
            return;
        }

        // If the progress row is showing, it is set to 100 with the matching label before leaving.
        if (llProgress.getVisibility() == View.VISIBLE) {
            mLoadingProgress.setProgress(100);
            mLoadingText.setText(ThemeResources.getRealResStr(R.string.login_loading, 100));
        }
        // Launching MainActivity, setting RESULT_OK and finishing run through the inherited
        // postDelayed helper, not at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.launch(getApplicationContext());
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same click path as tapping the background, which hides the panel
        // and clears the flag, instead of closing the screen.
        if (isShowTelephoneLayout) {
            mHideTelephoneLayout.performClick();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any progress dialog left from an earlier sign-in attempt is dismissed, and the four
        // login buttons are made clickable again; onWindowFocusChanged repeats this whenever focus
        // returns.
        hideProgressDialog();
        mPhoneLoginLL.setClickable(true);
        mLoginWechatLL.setClickable(true);
        mLoginSinaLL.setClickable(true);
        mLoginQQLL.setClickable(true);
        MusicPlayer.getInstance().stop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideProgressDialog();
            mPhoneLoginLL.setClickable(true);
            mLoginWechatLL.setClickable(true);
            mLoginSinaLL.setClickable(true);
            mLoginQQLL.setClickable(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result from a registration or login request, or from request code 0, closes
        // this screen with RESULT_OK; other results keep it open.
        if ((requestCode == REQUEST_CODE_REGISTER ||
                requestCode == 0 ||
                requestCode == REQUEST_LOGIN) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

}
