/*
 * Debug screen for switching the server environment the app talks to. Each button stores a mode
 * string under "test_mode" in preferences. update() then rebuilds ServerUrls, ApiClient and
 * ApiManager, shows the resulting broker, match and api hosts, and re-initialises the IM SDK.
 * After that, the game config is fetched again. The mode read in initView is kept, and finish()
 * compares it with the current mode so the caller gets RESULT_OK only when the environment
 * actually changed.
 */
package qsbk.app.werewolf.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.imsdk.TIMLogLevel;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMSdkConfig;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.ConfigResponse;
import qsbk.app.werewolf.network.ApiClient;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.rx_support.RxSupportActivity;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.ServerUrls;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 调试接入界面
 */
public class HostSettingActivity extends RxSupportActivity {

    /**
     * Request code a caller can pass to launch; launch itself accepts any code.
     */
    public static final int REQUEST_CODE = 2;

    private TextView mGameHost, mMatchHost, mUserHost;
    private Button mBtnRelease, mBtnTest, mBtnTest2, mBtnTest3, mBtnTest4;

    /**
     * Snapshot of ServerUrls.getHostTestMode() taken in initView. finish() compares against it, so
     * it must be set before the activity can close.
     */
    private String mConfigChanged;

    /**
     * Shared by all five buttons. An id not in the switch leaves the preference untouched but
     * still reaches update and the config request.
     */
    private View.OnClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.btn_release:
                    // The empty string selects the release environment; the other buttons store
                    // "1" to "4".
                    PreferenceUtils.instance().putString("test_mode", "");
                    ToastUtils.show("已切换到正式环境");
                    break;
                case R.id.btn_test:
                    PreferenceUtils.instance().putString("test_mode", "1");
                    ToastUtils.show("已切换到开发环境");
                    break;
                case R.id.btn_test2:
                    PreferenceUtils.instance().putString("test_mode", "2");
                    ToastUtils.show("已切换到测试环境");
                    break;

                case R.id.btn_test3:
                    PreferenceUtils.instance().putString("test_mode", "3");
                    ToastUtils.show("已切换到开发环境2");
                    break;

                case R.id.btn_test4:
                    PreferenceUtils.instance().putString("test_mode", "4");
                    ToastUtils.show("已切换到开发环境（新）");
                    break;
            }

            // update runs first so that the config request goes through the ApiManager instance
            // that was just reset.
            update();
            requestGameConfigFromServer();
        }
    };

    public static void launch(Activity activity, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, HostSettingActivity.class), requestCode);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_host_setting;
    }

    @Override
    protected void initView() {
        setTitle("API接口配置");
        setUp();
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mConfigChanged = ServerUrls.getHostTestMode();

        mMatchHost = (TextView) findViewById(R.id.host_match);
        mGameHost = (TextView) findViewById(R.id.host_game);
        mUserHost = (TextView) findViewById(R.id.host_profile);
        mBtnRelease = (Button) findViewById(R.id.btn_release);
        mBtnTest = (Button) findViewById(R.id.btn_test);
        mBtnTest2 = (Button) findViewById(R.id.btn_test2);
        mBtnTest3 = (Button) findViewById(R.id.btn_test3);
        mBtnTest4 = (Button) findViewById(R.id.btn_test4);

        // The "1" button is hidden, so from this screen only "", "2", "3" and "4" can be chosen.
        mBtnTest.setVisibility(View.GONE);
        mBtnRelease.setOnClickListener(mListener);
        mBtnTest.setOnClickListener(mListener);
        mBtnTest2.setOnClickListener(mListener);
        mBtnTest3.setOnClickListener(mListener);
        mBtnTest4.setOnClickListener(mListener);
    }

    /**
     * Rebuilds the URL and network singletons in order: ServerUrls, then ApiClient, then
     * ApiManager. It then shows the hosts and re-initialises the IM SDK with the current
     * IM_APP_ID, crash reporting, debug logging and a log folder "/yqlrs/" under external storage.
     */
    private void update() {
        ServerUrls.init();
        ApiClient.reInit();
        ApiManager.getInstance().reset();

        mGameHost.setText("broker: " + ServerUrls.BASE_JOIN_URL);
        mMatchHost.setText("match: " + ServerUrls.BASE_ACCESS_URL);
        mUserHost.setText("api: " + ServerUrls.BASE_URL);

        TIMSdkConfig config = new TIMSdkConfig(ServerUrls.IM_APP_ID)
                .enableCrashReport(true)
                .enableLogPrint(true)
                .setLogLevel(TIMLogLevel.DEBUG)
                .setLogPath(Environment.getExternalStorageDirectory().getPath() + "/yqlrs/");

        // 初始化 IMSDK
        TIMManager.getInstance().init(this.getApplicationContext(), config);
    }

    @Override
    protected void initData() {
        // Runs update once on open so the host labels reflect the stored mode even if no button is
        // pressed.
        update();
        setUp();

    }

    @Override
    public void finish() {
        // Switching to another mode and back before closing counts as unchanged and yields
        // RESULT_CANCELED.
        if (mConfigChanged.equals(ServerUrls.getHostTestMode())) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            setResult(Activity.RESULT_OK);
        }
        super.finish();
    }

    /**
     * 从服务器获取游戏配置
     */
    private void requestGameConfigFromServer() {
        // The response is parsed into ConfigResponse and stored in GameConfigCache. Failures get
        // only ApiObserver's default handling.
        wrapRequest(ApiManager.getInstance().getConfigLoader().getGameConfig())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        ConfigResponse config = JsonUtils.fromJson(response.toString(), ConfigResponse.class);
                        GameConfigCache.getInstance().updateConfig(config);
                    }
                });
    }
}
