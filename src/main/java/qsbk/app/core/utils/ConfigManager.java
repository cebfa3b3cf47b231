package qsbk.app.core.utils;

import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.model.DiamondItem;
import qsbk.app.core.model.GiftItem;
import qsbk.app.core.net.HttpRequestClient;
import qsbk.app.core.net.NetworkCallback;

/**
 * The price list (diamond packages, pay help text, gift prices and blossom thresholds) fetched
 * from the price list URL and kept in preferences, so the last copy is there offline. Answer keys:
 * "price_list" [DiamondItem], "help_msg", "help_url", "gift_list" [{gd, pr}], "blossom_hit" [int].
 */
public class ConfigManager {
    public interface UpdateConfigCallback {
        void onSuccess();

        void onFailed(int errCode);

        void onFinish();
    }

    private static final String KEY_PRICE_LIST = "core_price_list";
    private static ConfigManager sInstance;
    private String mPriceListUrl;
    private UpdateConfigCallback mCallback;

    public static synchronized ConfigManager instance() {
        if (sInstance == null) sInstance = new ConfigManager();
        return sInstance;
    }

    public void setPriceListUrl(String url) {
        mPriceListUrl = url;
    }

    public void setUpdateConfigCallback(UpdateConfigCallback callback) {
        mCallback = callback;
    }

    /** Fetches the price list; the callback set at the time of the answer hears the result. */
    public void updateConfigInfo() {
        HttpRequestClient.getInstance().get(mPriceListUrl, new NetworkCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                PreferenceUtils.instance().putString(KEY_PRICE_LIST, response.toString());
                if (mCallback != null) mCallback.onSuccess();
            }

            @Override
            public void onFailed(int code, String message) {
                if (mCallback != null) mCallback.onFailed(code);
            }

            @Override
            public void onFinished() {
                if (mCallback != null) mCallback.onFinish();
            }
        }, "price_list", true);
    }

    private JSONObject getLocalConfig() {
        try {
            return new JSONObject(PreferenceUtils.instance().getString(KEY_PRICE_LIST, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public List<DiamondItem> getLocalDiamonds() {
        JSONArray array = getLocalConfig().optJSONArray("price_list");
        return array == null ? null : JsonUtils.fromJson(array.toString(), new TypeToken<List<DiamondItem>>() {
        });
    }

    public String getHelpMsg() {
        return getLocalConfig().optString("help_msg");
    }

    public String getHelpUrl() {
        return getLocalConfig().optString("help_url");
    }

    /** The price of the gift, 0 when the list does not have it. */
    public long getGiftPriceById(long giftId) {
        JSONArray array = getLocalConfig().optJSONArray("gift_list");
        if (array != null) {
            List<GiftItem> gifts = JsonUtils.fromJson(array.toString(), new TypeToken<List<GiftItem>>() {
            });
            for (GiftItem gift : gifts) {
                if (gift.gd == giftId) return gift.pr;
            }
        }
        return 0;
    }

    /** Combo totals at which a gift blossoms; empty when none are set. */
    public List<Integer> getGiftBlossomHitValues() {
        List<Integer> values = new ArrayList<>();
        JSONArray array = getLocalConfig().optJSONArray("blossom_hit");
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optInt(i));
        }
        return values;
    }
}
