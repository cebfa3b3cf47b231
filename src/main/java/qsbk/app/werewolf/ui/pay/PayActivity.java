/*
 * Diamond purchase screen built on the base pay flow. It shows cached price items in a
 * three-column grid at once and starts a config refresh that replaces them, keeping the cached
 * list when the refresh fails or returns nothing. It reads the cached balance, fetches the current
 * one from the server, and fetches it again after any successful Alipay or WeChat payment. The
 * charge URLs it builds serve only as labels for failure stats.
 */
package qsbk.app.werewolf.ui.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import qsbk.app.core.model.DiamondItem;
import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.network.ApiClient;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ServerUrls;
import qsbk.app.werewolf.widget.SoundClickListener;

public class PayActivity extends BasePayActivity {

    protected RecyclerView mRecyclerView;
    protected PayDiamondAdapter mAdapter;
    protected long balance;
    protected ArrayList<DiamondItem> mItems = new ArrayList<>();
    private ProgressBar progressBar;

    public static void launch(Context context) {
        Intent intent = new Intent(context, PayActivity.class);
        context.startActivity(intent);
        AppHelper.noOverridePendingTransition(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pay_activity_new;
    }

    @Override
    protected void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        TextView tvTitle = ((TextView) findViewById(R.id.tv_title));
        tvTitle.setTypeface(FontCache.getMFTongXinFont());
        setTitle("购买钻石");
        ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
        ivClose.setImageResource(R.drawable.btn_close);
        ivClose.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View view) {
                PayActivity.this.finish();
            }
        });
    }

    @Override
    protected void initData() {
        // Set before loadCache calls updateConfigInfo.
        ConfigManager.instance().setPriceListUrl(ServerUrls.PRICE_LIST);
        // The cached balance fills the adapter right away; loadBalance then replaces it with the
        // server value.
        balance = JsonUtils.getInstance().getUserInfoProvider().getBalance();
        mAdapter = new PayDiamondAdapter(this, mItems, balance);
        mRecyclerView.setLayoutManager(getLayoutManager());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
        loadCache();
        loadBalance();
    }

    /**
     * Position 0 and position size+1 span all three columns, while item positions take one column
     * each. With 6 items, positions 1 to 6 fill two rows of three and position 7 spans the full
     * row.
     */
    protected RecyclerView.LayoutManager getLayoutManager() {
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 0 || (mItems != null && position == (mItems.size() + 1))) ? 3 : 1;
            }
        });
        return manager;
    }

    /**
     * Shows the cached list before the refresh starts. The callback keeps that list as a fallback,
     * so the grid is never left empty by a failed refresh while a cache exists.
     */
    private void loadCache() {
        mItems.clear();
        final List<DiamondItem> diamonds = getLocalDiamonds();
        mItems.clear();
        mItems.addAll(diamonds);
        mAdapter.setHelpMsg(ConfigManager.instance().getHelpMsg());
        mAdapter.setHelpUrl(ConfigManager.instance().getHelpUrl());
        mAdapter.notifyDataSetChanged();
        ConfigManager.instance().setUpdateConfigCallback(new ConfigManager.UpdateConfigCallback() {
            @Override
            public void onSuccess() {
                List<DiamondItem> newDiamonds = getLocalDiamonds();
                mItems.clear();
                // Any test item is added before the refreshed items, so it shows first in the
                // grid.
                addTestDiamonds();
                if (newDiamonds.size() > 0) {
                    mItems.addAll(newDiamonds);
                } else {
                    mItems.addAll(diamonds);
                }
                mAdapter.setHelpMsg(ConfigManager.instance().getHelpMsg());
                mAdapter.setHelpUrl(ConfigManager.instance().getHelpUrl());
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int errCode) {
                mItems.clear();
                mItems.addAll(diamonds);
                mAdapter.setHelpMsg(ConfigManager.instance().getHelpMsg());
                mAdapter.setHelpUrl(ConfigManager.instance().getHelpUrl());
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
            }
        });
        // The progress bar is shown here and hidden by the callback's onFinish.
        ConfigManager.instance().updateConfigInfo();
        progressBar.setVisibility(View.VISIBLE);
    }

    @NonNull
    private List<DiamondItem> getLocalDiamonds() {
        List<DiamondItem> localDiamonds = ConfigManager.instance().getLocalDiamonds();
        if (localDiamonds == null) {
            localDiamonds = new ArrayList<>();
        }
        return localDiamonds;
    }

    protected void addTestDiamonds() {
        // Needs both loggable builds and test mode; otherwise nothing is added.
        if (Logger.LOGGABLE && ServerUrls.isInTestMode()) {
            DiamondItem testItem = new DiamondItem();
            testItem.cd = "赠送$钻石";
            testItem.ce = 10;
            testItem.cn = 0;
            testItem.ct = "$钻石";
            testItem.mv = "1";
            testItem.pr = 0.01f;
            mItems.add(testItem);
        }
    }

    /**
     * Stores the server's "coin" value in the user info provider and then reads it back for the
     * adapter.
     */
    private void loadBalance() {
        wrapRequest(ApiManager.getInstance().getAccountLoader().getUserBalance())
                .subscribe(new ApiObserver() {
                    protected void onSuccess(JSONObject json) {
                        JsonUtils.getInstance().getUserInfoProvider().setBalance(json.optLong("coin"));
                        balance = JsonUtils.getInstance().getUserInfoProvider().getBalance();
                        mAdapter.setBanlance(balance);
                    }
                });
    }

    @Override
    protected String getAlipayRequestUrl(float money) {
        // For example, appFlag 1 and money 6.0 give base URL + "/ali/charge/1/6.0"; the base class
        // uses it only in stats events.
        return ApiClient.getInstance().getBaseUrl() + String.format("/ali/charge/%1$s/%2$s", appFlag, money);
    }

    @Override
    protected String getWechatPayRequestUrl(float money) {
        return ApiClient.getInstance().getBaseUrl() + String.format("/wx/charge/%1$s/%2$s", appFlag, money);
    }

    @Override
    protected void doAliPayCallback(Message msg) {
        updateBalance();
    }

    @Override
    protected void doWechatCallback(String ext_data) {
        updateBalance();
    }

    /**
     * Fetches "coin" again after a payment, updates the adapter, and stores it in the user info
     * provider so other screens see the new balance.
     */
    private void updateBalance() {
        wrapRequest(ApiManager.getInstance().getAccountLoader().getUserBalance())
                .subscribe(new ApiObserver() {
                    protected void onSuccess(JSONObject json) {
                        balance = json.optLong("coin");
                        mAdapter.setBanlance(balance);
                        JsonUtils.getInstance().getUserInfoProvider().setBalance(balance);
                    }
                });
    }

}
