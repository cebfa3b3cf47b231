/*
 * Home-page or game-zone entry from config, mapped with Gson names such as "pic", "ver" and
 * "switch". Entries nest through subItems, and isOpen is true only when the switch value is 1.
 */
package qsbk.app.werewolf.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 配置信息：平台内首页信息
 */
public class HomeGameItem implements Serializable {

    public String code;
    public String help;
    public String name;
    public String desc;
    @SerializedName("ver")
    public String version;
    public int pos;
    @SerializedName("pic")
    public String picUrl;
    public String title;
    public String content;
    public String reason;
    public String group_code;
    public int group;
    public int level;
    public int count;
    @SerializedName("sub")
    public List<HomeGameItem> subItems;
    @SerializedName("switch")
    public int open;

    public boolean isOpen() {
        return open == 1;
    }

    public String getCode() {
        return code;
    }

    /**
     * Identity is the code alone: items that differ only in other fields are equal, and
     * TextUtils.equals treats two null codes as equal. hashCode uses the same code, so hashed
     * collections agree with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HomeGameItem)) {
            return false;
        } else {
            HomeGameItem i = (HomeGameItem) o;
            return TextUtils.equals(code, i.code);
        }
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
