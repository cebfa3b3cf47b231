/*
 * Stand-in game server (test source root): its in-memory state. Accounts made at sign-in, tokens,
 * the SMS codes it "sent", follows, balances, orders and every stored record (feedback, reports,
 * invites). Everything is guarded by the State class lock.
 */
package stubs.server;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public final class State {
    static final Random RND = new Random();
    static final Map<Long, User> USERS = new LinkedHashMap<>();
    static final Map<String, User> BY_TOKEN = new HashMap<>();
    /** Codes sent per phone number; any of them signs in. */
    static final Map<String, Set<String>> CODES = new HashMap<>();
    static final List<ObjectNode> FEEDBACK = new ArrayList<>(), REPORTS = new ArrayList<>(), INVITES = new ArrayList<>(),
            STREAM_STATS = new ArrayList<>(), ORDERS = new ArrayList<>();
    static final List<User> BOTS = new ArrayList<>();
    /** The home banners (Banner: id, pic_url, redirect_url, redirect_type). */
    static final List<ObjectNode> BANNERS = new ArrayList<>();
    /** The app's own release: the manifest's versionCode and versionName. */
    static final int APP_VERSION_CODE = 1;
    static final String APP_VERSION_NAME = "1.0.0";
    /** A newer version GameServer.release() published (UpdateInfo without url) and its APK, or null. */
    static ObjectNode release;
    static byte[] releaseApk;
    static String lastCode;
    private static long nextId = 10001;

    private State() {
    }

    /** One account: a person signed in by phone or a third party, or a seat-filling bot. */
    public static final class User {
        public final long id;
        public String name, avatar = "", gender = "u", intro = "", phone, sns, openid, token, usersig, pushName, pushToken;
        /** monCardExpire: the time (ms) the month card ends; cardDay: the last day (epoch day) it granted extra-time cards. */
        public long birth, monCardExpire, cardDay;
        public int exp, coin = 100, cards, cup, highCup, wWin, lWin, hWin, totalWin, signDays, otherCode, coupons, testPoint;
        public int online, usedRewards, usedCardRewards;
        public boolean bot;
        public String lastSignDay;
        public final Set<Long> follows = new LinkedHashSet<>(), followers = new LinkedHashSet<>();
        public final List<ObjectNode> history = new ArrayList<>(), ledger = new ArrayList<>();
        public final List<Integer> lastCups = new ArrayList<>();
        public final List<String> thirdBinds = new ArrayList<>();
        public final Set<Integer> stickers = new LinkedHashSet<>();

        User(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public int level() {
            return 1 + exp / 100;
        }

        /** Seconds the month card has left, 0 without a valid one (the app's mon_card_expire). */
        public long cardLeft() {
            return Math.max(0, (monCardExpire - System.currentTimeMillis()) / 1000);
        }

        public int inviteCode() {
            return (int) (100000 + id % 900000);
        }

        /** The WUser JSON, with the follow flags seen from viewer. */
        ObjectNode json(User viewer) {
            return Proto.obj("id", id, "name", name, "avatar", avatar, "gender", gender, "birth", birth,
                    "intro", intro, "level", level(), "exp", exp, "cup", cup, "high_cup", highCup, "last_cup",
                    lastCups.isEmpty() ? 0 : lastCups.get(lastCups.size() - 1), "w_win", wWin, "l_win", lWin, "h_win", hWin,
                    "total_win", totalWin, "up", 0, "online", online > 0 ? 1 : 0, "inroom", Room.inroom(id),
                    "mon_card_expire", cardLeft(), "coupon_receive", coupons,
                    "is_follow", viewer != null && viewer.follows.contains(id),
                    "is_followed", viewer != null && follows.contains(viewer.id));
        }
    }

    static synchronized User newUser(String name) {
        User u = new User(nextId++, name);
        if (u.name == null) u.name = "玩家" + u.id;
        USERS.put(u.id, u);
        return u;
    }

    /** Gives the user a fresh token (the old one stops working). */
    static synchronized void issueToken(User u) {
        if (u.token != null) BY_TOKEN.remove(u.token);
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.usersig = "sig" + Integer.toHexString(u.token.hashCode()) + u.id;
        BY_TOKEN.put(u.token, u);
    }

    static synchronized User byToken(String token) {
        return token == null ? null : BY_TOKEN.get(token);
    }

    static synchronized User byId(long id) {
        return USERS.get(id);
    }

    static synchronized User byPhone(String phone) {
        for (User u : USERS.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    static synchronized User bySns(String sns, String openid) {
        for (User u : USERS.values()) if (sns.equals(u.sns) && openid.equals(u.openid)) return u;
        return null;
    }

    /** The k-th bot account (made once, reused by every room). */
    static synchronized User bot(int k) {
        while (BOTS.size() <= k) {
            User b = newUser("机器人" + (BOTS.size() + 1));
            b.bot = true;
            b.gender = BOTS.size() % 2 == 0 ? "m" : "f";
            BOTS.add(b);
        }
        return BOTS.get(k);
    }

    static synchronized String sendCode(String phone) {
        String code = String.valueOf(100000 + RND.nextInt(900000));
        Set<String> sent = CODES.get(phone);
        if (sent == null) CODES.put(phone, sent = new LinkedHashSet<>());
        sent.add(code);
        lastCode = code;
        return code;
    }

    static synchronized boolean checkCode(String phone, String code) {
        Set<String> sent = CODES.get(phone);
        return code != null && code.matches("\\d{4,6}") && sent != null && sent.contains(code);
    }

    /** Adds (or with a negative amount takes) coins and writes the ledger line. */
    static synchronized void addCoin(User u, int coin, String action) {
        u.coin += coin;
        u.ledger.add(Proto.obj("action", action, "coin", coin, "money", u.coin, "created_at", Api.now(),
                "ts", System.currentTimeMillis(), "last_id", u.ledger.size() + 1));
    }
}
