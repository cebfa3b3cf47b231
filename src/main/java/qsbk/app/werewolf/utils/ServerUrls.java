/*
 * Holds the server addresses for the app as mutable static strings, grouped into a release host
 * set and four test host sets. At class load every endpoint is built from the release set. init()
 * reads the "test_mode" preference, chooses one host set (empty means release, "1" to "3" pick
 * their own sets, any other value picks the fourth), and then rebuilds every endpoint string from
 * the chosen base. Because each endpoint is a plain string joined at assignment, it only follows
 * the selected host after init() has run. Code that copied a field before that keeps the release
 * address.
 */
package qsbk.app.werewolf.utils;

import android.text.TextUtils;

import qsbk.app.core.utils.PreferenceUtils;

public class ServerUrls {
    /**
     * Release host set; each set of five has a user API base, room join and personal join socket
     * templates, a personal room HTTP base and a match access socket, and init() copies one whole
     * set into the public fields.
     */
    private static final String BASE_USER_URL_RELEASE = "https://api.game.example";
    private static final String JOIN_URL_RELEASE = "wss://broker.game.example/join/%s";
    private static final String JOIN_PERSONAL_URL_RELEASE = "wss://broker.game.example/join_personal/%s";
    private static final String BASE_PERSONAL_URL_RELEASE = "https://broker.game.example";
    private static final String ACCESS_URL_RELEASE = "wss://match.game.example/access";

    /**
     * Test host sets selected by test_mode "1", "2", "3" and any other non-empty value, in that
     * order.
     */
    private static final String BASE_USER_URL_TEST = "http://dev.game.example:46663";
    private static final String JOIN_URL_TEST = "ws://dev.game.example:46669/join/%s";
    private static final String JOIN_PERSONAL_URL_TEST = "ws://dev.game.example:46669/join_personal/%s";
    private static final String BASE_PERSONAL_URL_TEST = "http://dev.game.example:46669";
    private static final String ACCESS_URL_TEST = "ws://dev.game.example:46662/access";

    private static final String BASE_USER_URL_TEST2 = "http://test-api.game.example";
    private static final String JOIN_URL_TEST2 = "ws://test-broker.game.example/join/%s";
    private static final String JOIN_PERSONAL_URL_TEST2 = "ws://test-broker.game.example/join_personal/%s";
    private static final String BASE_PERSONAL_URL_TEST2 = "http://test-broker.game.example";
    private static final String ACCESS_URL_TEST2 = "ws://test-match.game.example/access";

    private static final String BASE_USER_URL_TEST3 = "http://203.0.113.5:46663";
    private static final String JOIN_URL_TEST3 = "ws://203.0.113.5:46664/join/%s";
    private static final String JOIN_PERSONAL_URL_TEST3 = "ws://203.0.113.5:46664/join_personal/%s";
    private static final String BASE_PERSONAL_URL_TEST3 = "http://203.0.113.5:46664";
    private static final String ACCESS_URL_TEST3 = "ws://203.0.113.5:46662/access";

    private static final String BASE_USER_URL_TEST4 = "http://203.0.113.5:46660";
    private static final String JOIN_URL_TEST4 = "ws://203.0.113.5:46661/join/%s";
    private static final String JOIN_PERSONAL_URL_TEST4 = "ws://203.0.113.5:46661/join_personal/%s";
    private static final String BASE_PERSONAL_URL_TEST4 = "http://203.0.113.5:46661";
    private static final String ACCESS_URL_TEST4 = "ws://203.0.113.5:46665/access";

    /**
     * Preference key read by getHostTestMode(); its stored string, not a boolean, chooses the host
     * set.
     */
    public static final String TEST_MODE = "test_mode";
    /**
     * Static page prefixes; init() uses the test one for all four test modes.
     */
    public static final String STATIC_URL_PREFIX_TEST = "http://test-api.game.example/statics";
    public static final String STATIC_URL_PREFIX_RELEASE = "https://static.game.example";

    /**
     * Starts at the release prefix so the help links below are valid before init() runs; Java
     * initializes these statics top to bottom, so this must stay above its users.
     */
    public static String STATIC_URL_PREFIX = STATIC_URL_PREFIX_RELEASE;
    /**
     * Help and ranking pages joined to the prefix once at load; init() rebuilds them from the
     * chosen prefix, and a field left out of that rebuild would keep the release host.
     */
    public static String HELP_BASE = STATIC_URL_PREFIX + "/html/teach.html";
    /**
     * The %s is filled by String.format with a type value, e.g. String.format(HELP_AREA, "2")
     * gives ".../html/teach.html?type=2".
     */
    public static String HELP_AREA = STATIC_URL_PREFIX + "/html/teach.html?type=%s";
    public static String HELP_AREA_NEW = STATIC_URL_PREFIX + "/new_teach/index.html?type=%s";
    public static String HELP_ROLE = STATIC_URL_PREFIX + "/new_teach/role.html";
    public static String HELP_GAME_FLOW = STATIC_URL_PREFIX + "/new_teach/flow.html";
    public static String HELP_TERM = STATIC_URL_PREFIX + "/new_teach/term.html";
    public static String HELP_VIDEO = STATIC_URL_PREFIX + "/new_teach/video.html";
    public static String RANKING_SHARE = STATIC_URL_PREFIX + "/html/explain.html";

    /**
     * Join socket templates whose %s is filled with a room key by String.format; no endpoint in
     * this class is built from them, so callers format them directly.
     */
    public static String BASE_JOIN_URL = JOIN_URL_RELEASE;
    public static String BASE_PERSONAL_JOIN_URL = JOIN_PERSONAL_URL_RELEASE;
    public static final String DEFAULT_SHARE_URL = "http://a.app.qq.com/o/simple.jsp?pkgname=qsbk.app.werewolf";
    public static String BASE_ACCESS_URL = ACCESS_URL_RELEASE;
    public static String BASE_PERSONAL_URL = BASE_PERSONAL_URL_RELEASE;
    /**
     * Base for nearly every endpoint below; it must be declared before them because the
     * concatenations read its value at load.
     */
    public static String BASE_URL = BASE_USER_URL_RELEASE;

    /**
     * Every endpoint from here on is repeated in init(); a new endpoint added only here would
     * always point at the release host, even in test mode.
     */
    public static String LOGIN = BASE_URL + "/user/signin";
    public static String PHONE_BIND = BASE_URL + "/phone/bind";//绑定手机
    public static String GET_PHONE_CODE = BASE_URL + "/phone/sms";//验证码
    public static String GET_COUNTRY_CODE = BASE_URL + "/phone/cn";
    public static String PHONE_LOGIN = BASE_URL + "/phone/signin";//手机登录
    public static String LOGOUT = BASE_URL + "/user/logout";
    public static String UPLOAD_HEAD_TOKEN = BASE_URL + "/user/upload/token";
    /**
     * %s takes a user id, e.g. String.format(GET_USER_INFO, "42") gives BASE_URL +
     * "/user/42/info".
     */
    public static String GET_USER_INFO = BASE_URL + "/user/%s/info";
    public static String MODIFY_USER_INFO = BASE_URL + "/user/modify";
    public static String THIRD_BIND = BASE_URL + "/user/third/bind";
    public static String VERSION_CHECK = BASE_URL + "/werewolf/version";
    public static String INROOM_CHECK = BASE_URL + "/user/inroom";
    public static String USER_FOLLOW = BASE_URL + "/user/%s/follow";
    public static String USER_UNFOLLOW = BASE_URL + "/user/%s/unfollow";
    public static String USER_FRIEND_LIST = BASE_URL + "/user/%s/friend/list";
    public static String USER_FRIEND_LIST_NEW = BASE_URL + "/user/friend/list";
    public static String USER_FOLLOW_LIST = BASE_URL + "/user/%s/follow/list";
    public static String USER_FOLLOW_LIST_NEW = BASE_URL + "/user/follow/list";
    public static String USER_FOLLOWED_LIST = BASE_URL + "/user/%s/followed/list";
    public static String USER_SEARCH = BASE_URL + "/user/search";
    
    public static String GAME_LIST = BASE_URL + "/werewolf/game/list/%s";
    public static String GAME_LIST_NEW = BASE_URL + "/werewolf/game/list/new";
    public static String GAME_SEARCH = BASE_URL + "/werewolf/game/search";
        
    public static String POPULAR_ROOMS = BASE_URL + "/werewolf/recommend/good_player";
    public static String PUSH_UNKNOWN_STATE_BIND = BASE_URL + "/push/bind"; // 本地绑定未登录情况下的
    public static String PUSH_UNBIND = BASE_URL + "/push/unbind"; // 本地退出未登录情况下的
    public static String PUSH_LOGIN_STATE_BIND = BASE_URL + "/push/user/bind";
    public static String HOME_GAME_ITEM = BASE_URL + "/werewolf/list/config";
    public static String FEEDBACK = BASE_URL + "/werewolf/feedback";
    public static String REPORT = BASE_URL + "/werewolf/report";
    public static String USER_SIG = BASE_URL + "/user/sig"; // 腾讯云IMSDK
    /**
     * App id for the IM SDK, switched by init() together with the host set; all four test modes
     * share one value.
     */
    public static int IM_APP_ID = 1400000000;
    public static String STREAM_STAT = BASE_URL + "/werewolf/stream/statistic";
    public static String RANK_WEEK = BASE_URL + "/werewolf/rank/week";
    public static String RANK_WEEK_TOP = BASE_URL + "/werewolf/rank/week/top";
    public static String RANK_LAST_WEEK = BASE_URL + "/werewolf/rank/last_week/top";
    public static String RANK_MONTH = BASE_URL + "/werewolf/rank/month/top";
    public static String RANK_LAST_MONTH = BASE_URL + "/werewolf/rank/last_month/top";
    public static String RANK_SEASON = BASE_URL + "/werewolf/rank/season/top";
    public static String RANK_LAST_SEASON = BASE_URL + "/werewolf/rank/last_season/top";
    public static String RANK_INFO = BASE_URL + "/user/rank";
    public static String HISTORY = BASE_URL + "/user/%s/history_new";
    public static String HISTORY_DETAIL = BASE_URL + "/round/detail/%s";
    public static String PLAYER_ROLE = BASE_URL + "/werewolf/player/role";
    public static String PRIVATE_ROOM_CREATE = BASE_URL + "/werewolf/room/personal";
    /**
     * Built on BASE_PERSONAL_URL rather than BASE_URL, so private room checks go to the broker
     * host of the chosen set.
     */
    public static String PRIVATE_ROOM_CHECK = BASE_PERSONAL_URL + "/personal/check";
    public static String INVITE_USER = BASE_URL + "/room/invite";
    public static String GROUP_INVITE_USER = BASE_URL + "/group/invite";
    public static String GAME_AGAIN = BASE_URL + "/werewolf/room/again";
    public static String USER_PRESTREAM = BASE_URL + "/user/prestream";
    /**
     * $1 and $2 are literal tokens, not String.format specifiers, so callers must substitute them
     * by text replacement.
     */
    public static String PRIVATE_ROOM_SHARE_URL = BASE_URL + "/werewolf/web/share?uid=$1&room_id=$2";
    public static String USER_ANSWER_QUESTION = BASE_URL + "/user/new_test";
    public static String WHEN_ENTER = BASE_URL + "/user/when_enter";
    public static String USER_FRIEND_ONLINE = BASE_URL + "/user/friend/online_count";
    public static String ROOM_AUDIENCES = BASE_URL + "/werewolf/display/audience";

    //充值相关
    public static String PRICE_LIST = BASE_URL + "/config/price/list";
    public static String GIFT_LIST = BASE_URL + "/config/gift/list";
    /**
     * Positional %1$s and %2$s let String.format fill two arguments in a fixed order.
     */
    public static String ALI_PAY = BASE_URL + "/ali/charge/%1$s/%2$s";
    public static String WECHAT_PAY = BASE_URL + "/wx/charge/%1$s/%2$s";
    public static String SET_PROCESSING = BASE_URL + "/set_processing/%1$s/%2$s";
    public static String GET_BALANCE = BASE_URL + "/user/balance";
    public static String COUPON = BASE_URL + "/werewolf/user/%s/coupon";
    public static String EXCHANGE_COIN = BASE_URL + "/werewolf/exchange/coupon";
    public static String MONTH_CARD = BASE_URL + "/config/goods/list";
    public static String GOODS_PAY = BASE_URL + "/charge/%1$s/goods";
    public static String EXCHANGE_LIST = BASE_URL + "/werewolf/exchange/coupon/record";

    /**
     * Must run before any endpoint field is read for a request, since every field is overwritten
     * here. Calling it again after the preference changes switches all hosts, but strings already
     * handed out are not updated.
     */
    public static void init() {
        // Read once so all branches test the same value; a missing key yields the empty default.
        String hostTestMode = getHostTestMode();
        // Empty or missing mode restores the release set, which also undoes an earlier test
        // selection in the same process.
        if (TextUtils.isEmpty(hostTestMode)) {// release
            BASE_URL = ServerUrls.BASE_USER_URL_RELEASE;
            BASE_JOIN_URL = ServerUrls.JOIN_URL_RELEASE;
            BASE_PERSONAL_JOIN_URL = ServerUrls.JOIN_PERSONAL_URL_RELEASE;
            BASE_PERSONAL_URL = ServerUrls.BASE_PERSONAL_URL_RELEASE;
            BASE_ACCESS_URL = ServerUrls.ACCESS_URL_RELEASE;
            ServerUrls.IM_APP_ID = 1400000000;
            STATIC_URL_PREFIX = STATIC_URL_PREFIX_RELEASE;
        } else if ("1".equals(hostTestMode)) {
            BASE_URL = ServerUrls.BASE_USER_URL_TEST;
            BASE_JOIN_URL = ServerUrls.JOIN_URL_TEST;
            BASE_PERSONAL_JOIN_URL = ServerUrls.JOIN_PERSONAL_URL_TEST;
            BASE_PERSONAL_URL = ServerUrls.BASE_PERSONAL_URL_TEST;
            BASE_ACCESS_URL = ServerUrls.ACCESS_URL_TEST;
            ServerUrls.IM_APP_ID = 1400000001;
            STATIC_URL_PREFIX = STATIC_URL_PREFIX_TEST;
        } else if ("2".equals(hostTestMode)) {
            BASE_URL = ServerUrls.BASE_USER_URL_TEST2;
            BASE_JOIN_URL = ServerUrls.JOIN_URL_TEST2;
            BASE_PERSONAL_JOIN_URL = ServerUrls.JOIN_PERSONAL_URL_TEST2;
            BASE_PERSONAL_URL = ServerUrls.BASE_PERSONAL_URL_TEST2;
            BASE_ACCESS_URL = ServerUrls.ACCESS_URL_TEST2;
            ServerUrls.IM_APP_ID = 1400000001;
            STATIC_URL_PREFIX = STATIC_URL_PREFIX_TEST;
        } else if ("3".equals(hostTestMode)) {
            BASE_URL = ServerUrls.BASE_USER_URL_TEST3;
            BASE_JOIN_URL = ServerUrls.JOIN_URL_TEST3;
            BASE_PERSONAL_JOIN_URL = ServerUrls.JOIN_PERSONAL_URL_TEST3;
            BASE_PERSONAL_URL = ServerUrls.BASE_PERSONAL_URL_TEST3;
            BASE_ACCESS_URL = ServerUrls.ACCESS_URL_TEST3;
            ServerUrls.IM_APP_ID = 1400000001;
            STATIC_URL_PREFIX = STATIC_URL_PREFIX_TEST;
        } else {
            BASE_URL = ServerUrls.BASE_USER_URL_TEST4;
            BASE_JOIN_URL = ServerUrls.JOIN_URL_TEST4;
            BASE_PERSONAL_JOIN_URL = ServerUrls.JOIN_PERSONAL_URL_TEST4;
            BASE_PERSONAL_URL = ServerUrls.BASE_PERSONAL_URL_TEST4;
            BASE_ACCESS_URL = ServerUrls.ACCESS_URL_TEST4;
            ServerUrls.IM_APP_ID = 1400000001;
            STATIC_URL_PREFIX = STATIC_URL_PREFIX_TEST;
        }
        // 动态生成url
        LOGIN = BASE_URL + "/user/signin";
        // Each endpoint is rebuilt with the same suffix as its declaration, now joined to the base
        // chosen above; the two lists must stay in step.
        PHONE_BIND = BASE_URL + "/phone/bind";
        GET_PHONE_CODE = BASE_URL + "/phone/sms";
        GET_COUNTRY_CODE = BASE_URL + "/phone/cn";
        PHONE_LOGIN = BASE_URL + "/phone/signin";
        LOGOUT = BASE_URL + "/user/logout";
        UPLOAD_HEAD_TOKEN = BASE_URL + "/user/upload/token";
        GET_USER_INFO = BASE_URL + "/user/%s/info";
        MODIFY_USER_INFO = BASE_URL + "/user/modify";
        THIRD_BIND = BASE_URL + "/user/third/bind";
        VERSION_CHECK = BASE_URL + "/werewolf/version";
        INROOM_CHECK = BASE_URL + "/user/inroom";
        USER_FOLLOW = BASE_URL + "/user/%s/follow";
        USER_UNFOLLOW = BASE_URL + "/user/%s/unfollow";
        USER_FRIEND_LIST = BASE_URL + "/user/%s/friend/list";
        USER_FRIEND_LIST_NEW = BASE_URL + "/user/friend/list";
        USER_FOLLOW_LIST = BASE_URL + "/user/%s/follow/list";
        USER_FOLLOW_LIST_NEW = BASE_URL + "/user/follow/list";
        USER_FOLLOWED_LIST = BASE_URL + "/user/%s/followed/list";
        USER_SEARCH = BASE_URL + "/user/search";
        GAME_LIST = BASE_URL + "/werewolf/game/list/%s";
        GAME_LIST_NEW = BASE_URL + "/werewolf/game/list/new";
        GAME_SEARCH = BASE_URL + "/werewolf/game/search";
        POPULAR_ROOMS = BASE_URL + "/werewolf/recommend/good_player";
        PUSH_UNKNOWN_STATE_BIND = BASE_URL + "/push/bind";
        PUSH_UNBIND = BASE_URL + "/push/unbind";
        PUSH_LOGIN_STATE_BIND = BASE_URL + "/push/user/bind";
        HOME_GAME_ITEM = BASE_URL + "/werewolf/list/config";
        FEEDBACK = BASE_URL + "/werewolf/feedback";
        REPORT = BASE_URL + "/werewolf/report";
        USER_SIG = BASE_URL + "/user/sig";
        STREAM_STAT = BASE_URL + "/werewolf/stream/statistic";
        RANK_WEEK = BASE_URL + "/werewolf/rank/week";
        RANK_WEEK_TOP = BASE_URL + "/werewolf/rank/week/top";
        RANK_LAST_WEEK = BASE_URL + "/werewolf/rank/last_week/top";
        RANK_MONTH = BASE_URL + "/werewolf/rank/month/top";
        RANK_LAST_MONTH = BASE_URL + "/werewolf/rank/last_month/top";
        RANK_SEASON = BASE_URL + "/werewolf/rank/season/top";
        RANK_LAST_SEASON = BASE_URL + "/werewolf/rank/last_season/top";
        RANK_INFO = BASE_URL + "/user/rank";
        HISTORY = BASE_URL + "/user/%s/history_new";
        HISTORY_DETAIL = BASE_URL + "/round/detail/%s";
        PLAYER_ROLE = BASE_URL + "/werewolf/player/role";
        PRIVATE_ROOM_CREATE = BASE_URL + "/werewolf/room/personal";
        // Uses the personal base chosen above, matching its declaration.
        PRIVATE_ROOM_CHECK = BASE_PERSONAL_URL + "/personal/check";
        INVITE_USER = BASE_URL + "/room/invite";
        GROUP_INVITE_USER = BASE_URL + "/group/invite";
        GAME_AGAIN = BASE_URL + "/werewolf/room/again";
        USER_PRESTREAM = BASE_URL + "/user/prestream";
        // The $1 and $2 tokens are kept as literal text, as in the declaration.
        PRIVATE_ROOM_SHARE_URL = BASE_URL + "/werewolf/web/share?uid=$1&room_id=$2";
        USER_ANSWER_QUESTION = BASE_URL + "/user/new_test";
        WHEN_ENTER = BASE_URL + "/user/when_enter";

        PRICE_LIST = BASE_URL + "/config/price/list";
        GIFT_LIST = BASE_URL + "/config/gift/list";
        // Payment templates keep their positional placeholders for String.format.
        ALI_PAY = BASE_URL + "/ali/charge/%1$s/%2$s";
        WECHAT_PAY = BASE_URL + "/wx/charge/%1$s/%2$s";
        SET_PROCESSING = BASE_URL + "/set_processing/%1$s/%2$s";
        GET_BALANCE = BASE_URL + "/user/balance";
        COUPON = BASE_URL + "/werewolf/user/%s/coupon";
        EXCHANGE_COIN = BASE_URL + "/werewolf/exchange/coupon";
        MONTH_CARD = BASE_URL + "/config/goods/list";
        GOODS_PAY = BASE_URL + "/charge/%1$s/goods";
        EXCHANGE_LIST = BASE_URL + "/werewolf/exchange/coupon/record";
        USER_FRIEND_ONLINE = BASE_URL + "/user/friend/online_count";
        ROOM_AUDIENCES = BASE_URL + "/werewolf/display/audience";

        // Help pages use STATIC_URL_PREFIX, so they must be rebuilt after the branch that set it.
        HELP_BASE = STATIC_URL_PREFIX + "/html/teach.html";
        HELP_AREA = STATIC_URL_PREFIX + "/html/teach.html?type=%s";
        HELP_AREA_NEW = STATIC_URL_PREFIX + "/new_teach/index.html?type=%s";
        HELP_ROLE = STATIC_URL_PREFIX + "/new_teach/role.html";
        HELP_GAME_FLOW = STATIC_URL_PREFIX + "/new_teach/flow.html";
        HELP_TERM = STATIC_URL_PREFIX + "/new_teach/term.html";
        HELP_VIDEO = STATIC_URL_PREFIX + "/new_teach/video.html";
        RANKING_SHARE = STATIC_URL_PREFIX + "/html/explain.html";
    }

    public static String getHostTestMode() {
        // Missing key returns "", which init() and isInTestMode() both treat as release.
        return PreferenceUtils.instance().getString(TEST_MODE, "");
    }

    /**
     * True for any non-empty stored value, including ones that fall through to the fourth test
     * set.
     */
    public static boolean isInTestMode() {
        return !TextUtils.isEmpty(getHostTestMode());
    }
}
