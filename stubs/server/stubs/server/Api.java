/*
 * Stand-in game server (test source root): the HTTP API on :46663, every endpoint of the app's
 * AccountApi, ConfigApi, GameApi and PayApi, of ServerUrls and the price list. Answers use the
 * envelope ApiObserver reads (err / err_msg, data at the top level, err -103 for an unknown token)
 * and are computed from the request and the in-memory state. POST fields arrive as the JSON string
 * body SignatureInterceptor writes (form bodies are read too); the token rides in the query.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static stubs.server.Proto.obj;

/**
 * Each request goes through dispatch, which gathers the parameters, serves a few raw resources
 * outside the lock, then resolves the caller from the query token and hands a path key to route
 * while holding the State.class lock. A Fail thrown anywhere inside becomes an err / err_msg
 * answer. The static tables below are the price data that several endpoints share, so gift and
 * sticker prices stay consistent between the lists and the purchase handlers.
 */
final class Api extends Dispatcher {
    /** main() prints each SMS code it "sends", so a person can sign in. */
    static volatile boolean echoCodes;
    /** Gift id, name, price in diamonds. */
    private static final Object[][] GIFTS = {{1, "鲜花", 1}, {2, "鸡蛋", 1}, {3, "掌声", 5}, {4, "跑车", 50}};
    /** Diamonds, extra diamonds, price in yuan of the charge items. */
    /** Most extra-time cards the month card grants at once. */
    private static final int MAX_OTC = 3;
    /**
     * Read by /config/price/list: column 0 becomes cn and the ct text, column 1 becomes ce, the mv
     * string and (when above 0) the cd bonus text, and column 2 becomes pr as a float. For
     * example, {300, 30, 30} gives cn 300, ce 30, pr 30.0.
     */
    private static final int[][] PRICES = {{60, 0, 6}, {300, 30, 30}, {980, 120, 98}, {1980, 300, 198}};
    /** Sticker groups (the mirror's tab names) with sticker id and price in diamonds (0 = free). */
    private static final Object[][] STICKERS = {{"精选", 1, 0}, {"精选", 2, 10}, {"头饰", 3, 20}, {"圣诞", 4, 30}, {"童趣", 5, 0}, {"特效", 6, 500}};
    /**
     * Fallback for a body that Proto.parse cannot read: it captures "name":"value" pairs whose
     * value ends right before the next ,"" or the closing brace. For example, {"a":"x","b":"y"}
     * gives a=x and b=y. The lazy group plus the lookahead lets a value hold a bare quote, but an
     * unquoted number or nested object is not captured.
     */
    private static final Pattern LOOSE_FIELD = Pattern.compile("\"([^\"]+)\":\"(.*?)\"(?=,\"|}\\s*$)");

    /** An API error: answered as err / err_msg. */
    private static final class Fail extends RuntimeException {
        /**
         * Sent as err. -103 is the code the client treats as a lost session; handlers use 1 for
         * ordinary refusals.
         */
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The order matters. The body is read once, in params, before anything else. The share page,
     * the release APK and sticker bundles are answered with no token check and outside the lock,
     * because they are plain downloads.
     */
    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        Map<String, String> p = params(request, url);
        String path = url.encodedPath();
        if (path.equals("/werewolf/web/share")) {
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body>"
                    + (p.containsKey("room_id") ? "房间 " + p.get("room_id") + "，" : "") + (p.containsKey("uid") ? "来自玩家 " + p.get("uid") + "，" : "")
                    + "一起来玩狼人杀</body></html>");
        }
        // The APK path carries the published version_code, the same number /werewolf/version puts
        // into its url. With no release published, that URL reaches route, matches no case there,
        // and gets a 404.
        if (State.release != null && path.equals("/download/werewolf-" + State.release.path("version_code").asInt() + ".apk")) {
            return new MockResponse().setBody(new Buffer().write(State.releaseApk));
        }
        // For /config/sticker/{id}/bundle, path segment 2 is the sticker id. The body is the same
        // text whose hash the sticker list reports as m.
        if (path.matches("/config/sticker/\\d+/bundle")) return new MockResponse().setBody(bundle(url.pathSegments().get(2)));
        // Each numeric path segment (optionally negative or decimal) becomes {}, so one switch
        // case serves every id. For example, /user/123/info becomes /user/{}/info and
        // /ali/charge/6/0 becomes /ali/charge/{}/{}. The lookahead keeps the slash that follows
        // the number.
        String key = path.replaceAll("/-?\\d+(\\.\\d+)?(?=/|$)", "/{}");
        String host = request.getHeader("Host");
        // The Host header is preferred, so every download, share and sticker URL handed back
        // points at the address the client actually used.
        String base = "http://" + (host != null ? host : url.host() + ":" + url.port());
        // Every handler reads and changes the static State and Room data, so requests are handled
        // one at a time under this class lock.
        synchronized (State.class) {
            try {
                // The session is the query's token (a POST body's token is a third party's, as in /user/third/bind).
                String token = url.queryParameter("token");
                State.User me = State.byToken(token);
                // A token that matches no user fails only outside the phone and signin paths, so a
                // client holding a stale token can still sign in again. No token or an empty token
                // just means me is null; endpoints that need a user then fail in need() with the
                // same -103.
                if (me == null && token != null && !token.isEmpty() && !path.startsWith("/phone/") && !path.startsWith("/user/signin")) {
                    throw new Fail(-103, "登录已失效，请重新登录");
                }
                ObjectNode body = route(key, url.pathSegments(), p, me, base);
                // A null from route means no case matched and gives a 404. A Fail is still
                // answered with HTTP 200, carrying err in the JSON.
                return body == null ? new MockResponse().setResponseCode(404) : json(body);
            } catch (Fail f) {
                return json(obj("err", f.code, "err_msg", f.getMessage()));
            }
        }
    }

    /**
     * Exact keys are tried first in the switch. Any key not handled there falls to the prefix and
     * regex checks after it, and null is returned when nothing matches. seg holds the raw path
     * segments, so a handler reads its ids from them by position.
     */
    private static ObjectNode route(String key, List<String> seg, Map<String, String> p, State.User me, String base) {
        switch (key) {
            case "/phone/cn":
                return obj("cn", "86");
            case "/phone/sms": {
                String pn = phone(p);
                // The code is stored by State.sendCode and is never part of the answer. It only
                // leaves the server through the console when echoCodes is set.
                String code = State.sendCode(pn);
                if (echoCodes) System.out.println("SMS code for " + pn + ": " + code);
                return obj("pn", pn);
            }
            case "/phone/signin": {
                String pn = phone(p);
                checkCode(pn, p);
                State.User u = State.byPhone(pn);
                // A phone with no owner creates an account on the spot. first tells the client
                // that the account is new.
                boolean first = u == null;
                if (first) {
                    u = State.newUser(null);
                    u.phone = pn;
                }
                return login(u, first);
            }
            case "/phone/bind": {
                need(me);
                String pn = phone(p);
                checkCode(pn, p);
                State.User owner = State.byPhone(pn);
                // A phone already bound to another account is refused. Binding the same phone to
                // its current owner again passes and changes nothing.
                if (owner != null && owner != me) throw new Fail(1, "该手机号已绑定其他帐号");
                me.phone = pn;
                return obj("user", me.json(me));
            }
            case "/user/signin":
            case "/user/signin/v1": {
                String sns = required(p, "sns"), openid = required(p, "openid");
                State.User u = State.bySns(sns, openid);
                boolean first = u == null;
                if (first) {
                    u = State.newUser(null);
                    u.sns = sns;
                    u.openid = openid;
                }
                return login(u, first);
            }
            case "/user/third/bind": {
                need(me);
                String sns = required(p, "sns"), openid = required(p, "openid");
                State.User owner = State.bySns(sns, openid);
                if (owner != null && owner != me) throw new Fail(1, "该帐号已绑定其他用户");
                // The third-party account is kept as one "sns:openid" string.
                me.thirdBinds.add(sns + ":" + openid);
                return obj("user", me.json(me));
            }
            case "/user/logout":
                need(me);
                // The token is dropped from BY_TOKEN and from the user, so that token no longer
                // resolves to this user on later requests.
                State.BY_TOKEN.remove(me.token);
                me.token = null;
                return obj();
            case "/user/{}/info":
                return obj("user", user(seg.get(1)).json(me));
            case "/user/balance":
                return obj("coin", need(me).coin);
            case "/user/rank": {
                List<Integer> cups = new ArrayList<>();
                long today = seconds(LocalDate.now());
                // Only ranked games that ended between local midnight today and 86400 seconds
                // later count. Adding at index 0 reverses the history order in the cups list.
                for (ObjectNode h : need(me).history) if (ranked(h, today, today + 86400)) cups.add(0, h.path("cup").asInt());
                // ts is the number of seconds until the next local midnight. For example, a
                // request at 23:00 gives 3600.
                long ts = seconds(LocalDate.now().plusDays(1)) - System.currentTimeMillis() / 1000;
                return obj("open", 1, "cups", cups, "ts", ts, "cup", me.cup, "level", me.level());
            }
            case "/user/sig":
                return obj("usersig", need(me).usersig);
            case "/user/inroom": {
                Room room = Room.get(Room.inroom(need(me).id));
                // When the user is in no room, inroom is 0 and game_type is an empty string.
                return obj("inroom", room == null ? 0 : room.id, "game_type", room == null ? "" : room.area);
            }
            case "/user/prestream":
                return obj("inroom", Room.inroom(need(me).id), "online", me.online);
            case "/user/when_enter":
                // grantCards changes state: calling this endpoint may add extra-time cards and
                // moves cardDay forward. A reward flag is 1 only while the earned count is above
                // the claimed count.
                return obj("banners", State.BANNERS, "add_otc", grantCards(need(me)), "max_otc", MAX_OTC,
                        "can_get_card_reward", invited(me) > me.usedCardRewards ? 1 : 0,
                        "can_get_play_reward", playedWith(me) > me.usedRewards ? 1 : 0, "can_sign", canSign(me) ? 1 : 0);
            case "/user/friend/list":
            case "/user/{}/friend/list":
            case "/user/follow/list":
            case "/user/{}/follow/list":
            case "/user/{}/followed/list": {
                // Keys starting with /user/{} read the user in path segment 1; the others read the
                // caller. The followed list comes from followers, the rest from follows. The
                // friend list keeps only mutual follows. The copy lets retainAll work without
                // touching the user's own set.
                State.User u = key.startsWith("/user/{}") ? user(seg.get(1)) : need(me);
                List<Long> ids = new ArrayList<>(key.endsWith("followed/list") ? u.followers : u.follows);
                if (key.endsWith("friend/list")) ids.retainAll(u.followers);
                return obj("feed", page(ids, p, u, me));
            }
            case "/user/friend/online_count": {
                int count = 0;
                // Counts the mutual follows whose online value is above 0.
                for (long id : need(me).follows) if (me.followers.contains(id) && State.byId(id).online > 0) count++;
                return obj("count", count);
            }
            case "/user/invite/code":
                return invite(need(me));
            case "/user/invite/use": {
                need(me);
                String code = required(p, "code");
                // otherCode 0 means no code has been taken yet, so each account can take a code
                // once. Taking one gives 5 cards.
                if (me.otherCode != 0) throw new Fail(1, "你已经使用过邀请码");
                if (code.equals(String.valueOf(me.inviteCode()))) throw new Fail(1, "不能使用自己的邀请码");
                State.User owner = null;
                // The loop runs to the end, so if two users shared a code, the last one met in
                // USERS would be the owner.
                for (State.User u : State.USERS.values()) if (String.valueOf(u.inviteCode()).equals(code)) owner = u;
                if (owner == null) throw new Fail(1, "邀请码无效");
                me.otherCode = owner.inviteCode();
                me.cards += 5;
                return invite(me);
            }
            case "/user/invite/reward": {
                boolean card = "1".equals(p.get("type"));
                // type "1" claims a card reward (5 cards); any other type claims a play reward (30
                // coins through addCoin). A claim is refused once the claimed count reaches the
                // earned count. For example, 3 invitees with 1 claimed allows two more card
                // claims.
                if (card ? invited(need(me)) <= me.usedCardRewards : playedWith(need(me)) <= me.usedRewards) {
                    throw new Fail(1, "没有可领取的奖励");
                }
                if (card) {
                    me.usedCardRewards++;
                    me.cards += 5;
                } else {
                    me.usedRewards++;
                    State.addCoin(me, 30, "邀请奖励");
                }
                return invite(me);
            }
            case "/push/bind":
            case "/push/user/bind":
                // Binding is answered even without a session; the push fields are stored only for
                // a signed-in caller.
                if (me != null) {
                    me.pushName = p.get("push_name");
                    me.pushToken = p.get("push_token");
                }
                return obj("push_name", p.get("push_name"));
            case "/push/unbind":
                if (me != null) me.pushToken = null;
                return obj();
            case "/user/{}/follow":
            case "/user/{}/unfollow": {
                State.User u = user(seg.get(1));
                // The target is looked up before need(me), so an unknown id fails with 1 before a
                // missing session is noticed. The follow edge is written on both users, keeping
                // follows and followers mirrored.
                if (u == need(me)) throw new Fail(1, "不能关注自己");
                boolean follow = key.endsWith("/follow");
                if (follow) {
                    me.follows.add(u.id);
                    u.followers.add(me.id);
                } else {
                    me.follows.remove(u.id);
                    u.followers.remove(me.id);
                }
                // is_followed tells whether the target follows the caller back.
                return obj("is_follow", follow, "is_followed", u.follows.contains(me.id));
            }
            case "/group/invite":
            case "/room/invite": {
                List<String> to = new ArrayList<>();
                // userids is comma-separated; blank entries are dropped and the rest trimmed. For
                // example, "3, ,5" gives [3, 5] and count 2.
                for (String id : p.getOrDefault("userids", "").split(",")) if (!id.trim().isEmpty()) to.add(id.trim());
                State.INVITES.add(obj("from", need(me).id, "to", to, "group_id", p.get("group_id"), "room_id", p.get("room_id")));
                return obj("count", to.size());
            }
            case "/user/modify": {
                need(me);
                String name = p.get("name");
                // A name that is given but blank is refused, while a missing name leaves the old
                // one. A birth that is not an integer is ignored without error.
                if (name != null && name.trim().isEmpty()) throw new Fail(1, "昵称不能为空");
                if (name != null) me.name = name.trim();
                if (p.get("birth") != null && p.get("birth").matches("-?\\d+")) me.birth = Long.parseLong(p.get("birth"));
                if (p.get("gender") != null) me.gender = p.get("gender");
                if (p.get("intro") != null) me.intro = p.get("intro");
                return obj("user", me.json(me));
            }
            case "/user/upload/token":
                return obj("token", UUID.randomUUID().toString(), "key", "avatar/" + need(me).id + "/" + System.currentTimeMillis());
            case "/user/{}/history_new":
                return obj("history", user(seg.get(1)).history);
            case "/round/detail/{}": {
                Room room = Room.get(Integer.parseInt(seg.get(2)));
                // Only finished rooms have a detail page. Path segment 2 is the room id.
                if (room == null || !room.over) throw new Fail(1, "对局不存在");
                return room.detail(me);
            }
            case "/user/search": {
                need(me);
                String name = required(p, "name");
                // A numeric query first tries it as a user id. If that finds nobody, the first
                // non-bot user, in USERS order, whose name contains the text is returned; with no
                // match, user is null.
                State.User found = name.matches("\\d+") ? State.byId(Long.parseLong(name)) : null;
                for (State.User u : State.USERS.values()) if (found == null && !u.bot && u.name.contains(name)) found = u;
                return obj("user", found == null ? null : found.json(me));
            }
            case "/user/new_test":
                // A point value that is missing or not a plain number is stored as 0.
                need(me).testPoint = number(p.get("point"), 0);
                return obj("point", me.testPoint);
            case "/user/sign_info":
                return obj("day_count", signDays(need(me)), "can_sign", canSign(me) ? 1 : 0);
            case "/user/sign": {
                // Signing is allowed once per local calendar date. It gives 1 card and 10 coins.
                // signDays runs before the increment, so a finished week starts again. For
                // example, a count of 7 on a new day becomes 0 and then 1.
                if (!canSign(need(me))) throw new Fail(1, "今天已经签到过了");
                int oldCard = me.cards, oldCoin = me.coin;
                me.signDays = signDays(me) + 1;
                me.lastSignDay = LocalDate.now().toString();
                me.cards++;
                State.addCoin(me, 10, "签到");
                return obj("old_card", oldCard, "card", me.cards, "old_coin", oldCoin, "coin", me.coin);
            }
            case "/werewolf/list/config":
                return config(base);
            case "/config/common/list":
                return obj("animation", Collections.emptyList());
            case "/config/gift/list": {
                List<ObjectNode> gifts = new ArrayList<>();
                for (Object[] g : GIFTS) gifts.add(obj("gd", g[0], "gn", g[1], "pr", g[2], "ig", "", "cb", false));
                // ver is the number of gifts; the time card price comes from Room.
                return obj("gift_data", gifts, "ver", GIFTS.length, "time_card", Room.TIME_CARD_PRICE);
            }
            case "/config/sticker/list": {
                // LinkedHashMap keeps the groups in the order they first appear in STICKERS, so 精选
                // holds ids 1 and 2 and comes first. m is the hex String.hashCode of the same text
                // served at the dwn URL.
                Map<String, List<ObjectNode>> groups = new LinkedHashMap<>();
                for (Object[] st : STICKERS) {
                    groups.computeIfAbsent((String) st[0], g -> new ArrayList<>()).add(obj("sid", st[1], "name", "", "img", "",
                            "dwn", base + "/config/sticker/" + st[1] + "/bundle", "comment", st[0] + "贴纸" + st[1],
                            "m", Integer.toHexString(bundle(String.valueOf(st[1])).hashCode()), "pri", st[2], "type", 0, "label", st[0]));
                }
                List<ObjectNode> data = new ArrayList<>();
                groups.forEach((name, items) -> data.add(obj("name", name, "data", items)));
                // own, the purchased stickers, is filled only for a signed-in caller.
                return obj("comment", "", "ver", 1, "own", me != null ? me.stickers : Collections.emptyList(), "stick_data", data);
            }
            case "/config/goods/list":
                return obj("mon_card_expire", me != null ? me.cardLeft() : 0, "month_card_price", 30,
                        "help_msg", "月卡有效期内每天可领取加时卡");
            case "/werewolf/version": {
                // With nothing newer published, the current release is the app's own version.
                ObjectNode release = State.release != null ? State.release.deepCopy()
                        : obj("force", 0, "intro", "", "version_code", State.APP_VERSION_CODE, "version_name", State.APP_VERSION_NAME);
                // deepCopy keeps the stored release free of the url field. put returns the same
                // node, so the release with its download URL is what gets answered.
                return release.put("url", base + "/download/werewolf-" + release.path("version_code").asInt() + ".apk");
            }
            case "/user/month_card_expire": {
                long left = need(me).cardLeft();
                // The notice is raised only for a user who has ever had a month card and has less
                // than 3 days (259200 seconds) left.
                return obj("is_notice", me.monCardExpire > 0 && left < 3 * 86400 ? 1 : 0, "mon_card_expire", left);
            }
            case "/config/qrtc":
                // 0 picks the RTMP push/pull transport: the QRTC one (qsbk.sdk.qrtc, VideoCallHelper) needs
                // the maker's native library libqsbkrtctools, which can't be had here, and every room entry
                // would stop at VideoCallController.create().
                return obj("qrtc", 0);
            case "/config/price/list": {
                List<ObjectNode> items = new ArrayList<>(), gifts = new ArrayList<>();
                for (int[] i : PRICES) {
                    // The prices come from PRICES as described at the table; cd stays empty for
                    // items with no bonus.
                    items.add(obj("cn", i[0], "ce", i[1], "ct", i[0] + "钻石", "cd", i[1] > 0 ? "赠送" + i[1] + "钻石" : "",
                            "mv", String.valueOf(i[1]), "pr", (float) i[2]));
                }
                for (Object[] g : GIFTS) gifts.add(obj("gd", g[0], "pr", g[2]));
                return obj("price_list", items, "help_msg", "充值遇到问题请在设置中反馈", "help_url", base + "/werewolf/web/share",
                        "gift_list", gifts, "blossom_hit", Arrays.asList(10, 66, 188));
            }
            case "/werewolf/rank/week":
                return obj("rank", cupRanking("week", 0));
            case "/werewolf/rank/week/top":
            case "/werewolf/rank/month/top":
            case "/werewolf/rank/season/top":
            case "/werewolf/rank/last_week/top":
            case "/werewolf/rank/last_month/top":
            case "/werewolf/rank/last_season/top": {
                // The unit comes from path segment 2 without its last_ prefix. For example,
                // last_month gives unit month with last true.
                String unit = seg.get(2).replace("last_", "");
                boolean last = !unit.equals(seg.get(2));
                List<ObjectNode> before = last ? Collections.<ObjectNode>emptyList() : cupRanking(unit, 1);
                // A current-period board ranks back 0 and sends the top 3 of the previous period
                // as last_rank. A last_ board ranks back 1 and sends no last_rank.
                return compete(cupRanking(unit, last ? 1 : 0), before.subList(0, Math.min(3, before.size())), me, p.get("page"), p.get("count"));
            }
            case "/werewolf/recommend/good_player": {
                List<ObjectNode> players = new ArrayList<>();
                for (Room r : Room.all()) {
                    if (r.over) continue;
                    // Seats are numbered from 1 to size. Only seats marked human are listed, and
                    // finished rooms are skipped.
                    for (int i = 1; i <= r.size; i++) {
                        State.User u = r.seat(i).user;
                        if (r.seat(i).human) players.add(obj("avatar", u.avatar, "gender", u.gender, "room_id", String.valueOf(r.id),
                                "user_name", u.name, "status", r.started ? "游戏中" : "等待中", "audience", r.watchers.size(),
                                "user_id", u.id, "age", "", "label", r.area, "label_color", ""));
                    }
                }
                return obj("players", players);
            }
            case "/werewolf/game/search": {
                String rid = required(p, "rid");
                // The rid must be all digits, and a room that is over is answered as an empty feed
                // with last_id "".
                Room room = rid.matches("\\d+") ? Room.get(Integer.parseInt(rid)) : null;
                boolean live = room != null && !room.over;
                return obj("feed", obj("datas", live ? Collections.singletonList(room.card()) : Collections.emptyList(), "last_id", live ? rid : ""));
            }
            case "/werewolf/feedback":
                State.FEEDBACK.add(obj("uid", me != null ? me.id : 0, "content", required(p, "content"), "contact", p.get("contact")));
                return obj("count", State.FEEDBACK.size());
            case "/werewolf/report":
                State.REPORTS.add(obj("from", need(me).id, "uid", p.get("uid"), "type", p.get("type"), "desc", p.get("desc"),
                        "roomid", p.get("roomid"), "seatno", p.get("seatno")));
                return obj("count", State.REPORTS.size());
            case "/werewolf/player/role":
                return role(p.getOrDefault("role", ""));
            case "/werewolf/stream/statistic":
                State.STREAM_STATS.add(obj("uid", me != null ? me.id : 0, "R", p.get("R"), "D", p.get("D")));
                return obj();
            case "/werewolf/display/audience": {
                String rid = p.getOrDefault("roomid", "");
                Room room = rid.matches("\\d+") ? Room.get(Integer.parseInt(rid)) : null;
                List<ObjectNode> audience = new ArrayList<>();
                if (room != null) for (State.User u : room.watcherUsers) audience.add(u.json(me));
                return obj("audience", audience);
            }
            case "/werewolf/exchange/coupon/record": {
                // Newest first, 20 a page after last_id ("0" = first page); money is the gift coupons spent, ts in seconds.
                List<ObjectNode> feeds = new ArrayList<>();
                // A last_id that is missing, 0 or longer than 9 digits gives the first page. The
                // ledger is walked from its end, so the newest lines come first.
                long after = number(p.get("last_id"), 0);
                for (int i = need(me).ledger.size() - 1; i >= 0 && feeds.size() < 20; i--) {
                    ObjectNode line = me.ledger.get(i);
                    // Only ledger lines of the exchange action are listed. money is 10 coupons per
                    // coin, the same rate /werewolf/exchange/coupon uses.
                    if (line.path("action").asText().equals("兑换") && (after == 0 || line.path("last_id").asLong() < after)) {
                        feeds.add(obj("action", "兑换", "coin", line.path("coin").asInt(), "money", line.path("coin").asInt() * 10,
                                "created_at", line.path("created_at").asText(), "ts", line.path("ts").asLong() / 1000, "last_id", line.path("last_id").asLong()));
                    }
                }
                return obj("feeds", feeds);
            }
            case "/werewolf/exchange/coupon": {
                // Coupons convert at 10 to 1 with integer division, and the remainder stays. For
                // example, 27 coupons give 2 coins and leave 7.
                int add = need(me).coupons / 10;
                if (add == 0) throw new Fail(1, "收到的礼物不足以兑换");
                me.coupons -= add * 10;
                State.addCoin(me, add, "兑换");
                return obj("money", me.coin, "add_coin", add);
            }
            case "/werewolf/user/{}/coupon": {
                State.User u = user(seg.get(2));
                return obj("coupon_receive", u.coupons, "exchange_coin", u.coupons / 10);
            }
            case "/charge/sticker": {
                // A missing or non-numeric stickerid becomes -1 and matches no sticker. The checks
                // run in order: the sticker must exist, must not already be owned, and its price
                // must be covered. Free stickers also go through and are recorded as owned.
                int sid = number(p.get("stickerid"), -1), price = -1;
                for (Object[] st : STICKERS) if ((Integer) st[1] == sid) price = (Integer) st[2];
                if (price < 0) throw new Fail(1, "贴纸不存在");
                if (need(me).stickers.contains(sid)) throw new Fail(1, "已经购买过该贴纸");
                if (me.coin < price) throw new Fail(1, "钻石不足");
                State.addCoin(me, -price, "购买贴纸" + sid);
                me.stickers.add(sid);
                return obj("balance", me.coin, "stickerid", sid);
            }
            case "/ali/charge/{}/{}":
            case "/wx/charge/{}/{}":
                // For /ali/charge/{}/{} and /wx/charge/{}/{}, path segment 0 picks the payment
                // channel and the last segment is passed as the money.
                return order(need(me), seg.get(0), seg.get(3), p.get("reward"), "diamond");
            case "/charge/{}/goods":
                // The money is fixed at "30", the same as month_card_price in /config/goods/list.
                // The channel is ali only when pay says so; otherwise it is wx.
                return order(need(me), "ali".equals(p.get("pay")) ? "ali" : "wx", "30", "0", p.getOrDefault("item", "month_card"));
            case "/werewolf/room/personal":
                // Without an area, the group room is opened in C-a.
                return obj("room_id", Match.openGroup(need(me), p.getOrDefault("area", "C-a")));
            case "/werewolf/room/again":
                return obj("inroom", Room.inroom(need(me).id));
            default:
        }
        // The area filter is the raw path segment 3 of /werewolf/game/list/{area}.
        if (key.startsWith("/werewolf/game/list/")) return games(seg.get(3), p.get("last_id"));
        // Only a three-segment /set_processing path is handled. Segment 2 is the out_trade_no, and
        // only the caller's own order is updated. paid is always answered as 0.
        if (key.startsWith("/set_processing/{}/") && seg.size() == 3) {
            need(me);
            for (ObjectNode o : State.ORDERS) {
                if (o.path("out_trade_no").asText().equals(seg.get(2)) && o.path("uid").asLong() == me.id) {
                    o.put("status", p.getOrDefault("status", ""));
                    return obj("record_id", o.get("record_id"), "status", o.get("status"), "paid", 0);
                }
            }
            throw new Fail(1, "订单不存在");
        }
        // Matches boards such as /werewolf/cup_rank; path segment 1 picks the board, and index and
        // size page it.
        if (key.matches("/werewolf/[a-z_]+_rank")) return compete(board(seg.get(1), p.getOrDefault("range", "")), Collections.<ObjectNode>emptyList(), me, p.get("index"), p.get("size"));
        return null;
    }

    // ---------------------------------------------------------------- helpers

    static MockResponse json(JsonNode body) {
        // Every JSON answer, success or Fail, goes through here with HTTP 200.
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(Proto.text(body));
    }

    static String now() {
        // Local time of the server, with no zone in the text.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static int giftPrice(int giftId) {
        // Gives -1 for an unknown gift id.
        for (Object[] g : GIFTS) if ((Integer) g[0] == giftId) return (Integer) g[2];
        return -1;
    }

    /** Query parameters plus the POST fields (a JSON string body, or a form). */
    private static Map<String, String> params(RecordedRequest request, HttpUrl url) {
        Map<String, String> p = new HashMap<>();
        // Query parameters go in first, so a body field with the same name replaces the query
        // value.
        for (String name : url.queryParameterNames()) p.put(name, url.queryParameter(name));
        String body = request.getBody().readUtf8().trim();
        // When the header is missing, String.valueOf gives "null", so the body is then tried as
        // JSON.
        String type = String.valueOf(request.getHeader("Content-Type"));
        if (type.contains("x-www-form-urlencoded")) {
            for (String pair : body.split("&")) {
                int i = pair.indexOf('=');
                // Pairs with no '=' or with an empty name are skipped.
                if (i > 0) p.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
            }
        } else if (!body.isEmpty()) {
            JsonNode node = Proto.parse(body);
            if (node != null) {
                // Each field is stored as asText, so a nested object or array becomes an empty
                // string.
                node.fields().forEachRemaining(e -> p.put(e.getKey(), e.getValue().asText()));
            } else {
                for (Matcher m = LOOSE_FIELD.matcher(body); m.find(); ) p.put(m.group(1), m.group(2));
            }
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** The effect bundle of a sticker (its md5 field is this text's hash). */
    private static String bundle(String sid) {
        // The text depends only on the id, so the list's m hash and the served bundle always
        // agree.
        return "sticker bundle " + sid;
    }

    private static State.User need(State.User me) {
        // Uses -103, the same code as an unknown token, so a missing session looks the same to the
        // client.
        if (me == null) throw new Fail(-103, "请先登录");
        return me;
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new Fail(1, "缺少参数" + name);
        return v.trim();
    }

    private static String phone(Map<String, String> p) {
        String pn = p.getOrDefault("pn", "").trim();
        // The phone must be 5 to 15 digits after trimming; a plus sign, spaces or dashes inside
        // are refused.
        if (!pn.matches("\\d{5,15}")) throw new Fail(1, "请输入正确的手机号");
        return pn;
    }

    private static void checkCode(String pn, Map<String, String> p) {
        // The code the user typed comes in the ic field.
        if (!State.checkCode(pn, p.get("ic"))) throw new Fail(1, "验证码错误，请重新输入");
    }

    private static State.User user(String id) {
        // Ids that are not all digits count as an unknown user.
        State.User u = id.matches("\\d+") ? State.byId(Long.parseLong(id)) : null;
        if (u == null) throw new Fail(1, "用户不存在");
        return u;
    }

    private static ObjectNode login(State.User u, boolean first) {
        // Match.replaced runs before the new token is issued.
        Match.replaced(u);
        State.issueToken(u);
        return obj("user", u.json(u), "token", u.token, "usersig", u.usersig, "first", first);
    }

    private static boolean canSign(State.User u) {
        // Compares today's ISO date text with the lastSignDay that /user/sign stores.
        return !LocalDate.now().toString().equals(u.lastSignDay);
    }

    /** The sign-in days of the running week: the count starts again the day after the seventh box. */
    private static int signDays(State.User u) {
        // The reset only happens once a new day can be signed, so on the day of the seventh
        // sign-in the count still reads 7.
        if (u.signDays >= 7 && canSign(u)) u.signDays = 0;
        return u.signDays;
    }

    private static int invited(State.User u) {
        int n = 0;
        // Counts every user whose taken code equals u's code.
        for (State.User o : State.USERS.values()) if (o.otherCode == u.inviteCode()) n++;
        return n;
    }

    /** How many of the people who took u's invite code have played a game with u. */
    private static int playedWith(State.User u) {
        int n = 0;
        for (State.User o : State.USERS.values()) {
            if (o.otherCode != u.inviteCode()) continue;
            for (Room r : Room.all()) {
                // Each invitee counts at most once, thanks to the break, if any finished room
                // seated both of them.
                if (r.over && r.seatOf(u.id) != null && r.seatOf(o.id) != null) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /** The invite screen's state: own code, the code taken, and the card and play rewards earned and claimed. */
    private static ObjectNode invite(State.User me) {
        return obj("code", me.inviteCode(), "other_code", me.otherCode, "all_card_reward", invited(me), "used_card_reward",
                me.usedCardRewards, "all_play_reward", playedWith(me), "used_play_reward", me.usedRewards, "card", me.cards, "coin", me.coin);
    }

    /** One page (page, count) of the users with these ids, with the follow counts of owner. */
    private static ObjectNode page(List<Long> ids, Map<String, String> p, State.User owner, State.User me) {
        // page and count are at least 1. For example, page 2 with count 20 lists ids 20 to 39, and
        // a page past the end lists nothing.
        int page = Math.max(1, number(p.get("page"), 1)), count = Math.max(1, number(p.get("count"), 20));
        List<ObjectNode> data = new ArrayList<>();
        for (int i = (page - 1) * count; i < Math.min(ids.size(), page * count); i++) data.add(State.byId(ids.get(i)).json(me));
        int friends = 0;
        for (long id : owner.follows) if (owner.followers.contains(id)) friends++;
        return obj("data", data, "friend_count", friends, "follow_count", owner.follows.size(), "followed_count", owner.followers.size());
    }

    private static int number(String s, int fallback) {
        // Only 1 to 9 digits are parsed, so parseInt cannot overflow. Negative, blank or longer
        // values give the fallback.
        return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : fallback;
    }

    /** A home rank board (RankInfo): ranked-game cups of the range, or gifts received, diamonds or level. */
    private static List<ObjectNode> board(String type, String range) {
        // cup_rank with range "total" ranks all time, and anything else ranks weeks; "last_week"
        // ranks the previous week.
        if ("cup_rank".equals(type)) return cupRanking("total".equals(range) ? "total" : "week", "last_week".equals(range) ? 1 : 0);
        // most_popular_rank ranks by coupons received and most_rich_rank by coins; any other board
        // type ranks by level.
        ToIntFunction<State.User> value = "most_popular_rank".equals(type) ? u -> u.coupons : "most_rich_rank".equals(type) ? u -> u.coin : State.User::level;
        List<State.User> people = new ArrayList<>();
        for (State.User u : State.USERS.values()) if (!u.bot) people.add(u);
        // Sorted with the highest value first; ties go to the lower user id.
        people.sort((a, b) -> value.applyAsInt(a) != value.applyAsInt(b) ? value.applyAsInt(b) - value.applyAsInt(a) : Long.compare(a.id, b.id));
        List<ObjectNode> rank = new ArrayList<>();
        for (State.User u : people) rank.add(rankInfo(u, rank.size() + 1, u.cup, u.totalWin, value.applyAsInt(u)));
        return rank;
    }

    /** People ranked by the cups of their ranked (R) games in this (back 0) or the last (back 1) week, month or season, or in total. */
    private static List<ObjectNode> cupRanking(String unit, int back) {
        // A week starts on this Monday, moved back by back weeks. total starts at epoch day 0. A
        // month starts on the 1st, moved back by back months. A season starts at the quarter start
        // (January, April, July or October) and moves back 3 months per step. For example, on May
        // 20 the season runs from April 1; with back 1, from January 1.
        LocalDate today = LocalDate.now(), from = "week".equals(unit) ? today.with(DayOfWeek.MONDAY).minusWeeks(back)
                : "total".equals(unit) ? LocalDate.ofEpochDay(0)
                : today.withDayOfMonth(1).minusMonths("month".equals(unit) ? back : (today.getMonthValue() - 1) % 3 + 3 * back);
        // to is exclusive. For total it is tomorrow, so games ending today count.
        LocalDate to = "week".equals(unit) ? from.plusWeeks(1) : "total".equals(unit) ? today.plusDays(1) : from.plusMonths("month".equals(unit) ? 1 : 3);
        // Only users with at least one ranked game in the window get a score, so everyone else is
        // left off the board.
        Map<State.User, int[]> scores = new LinkedHashMap<>();
        for (State.User u : State.USERS.values()) {
            for (ObjectNode h : u.history) {
                if (!ranked(h, seconds(from), seconds(to))) continue;
                int[] s = scores.computeIfAbsent(u, k -> new int[2]);
                s[0] += h.path("cup").asInt();
                s[1] += h.path("win").asInt();
            }
        }
        List<State.User> people = new ArrayList<>(scores.keySet());
        people.sort((a, b) -> scores.get(a)[0] != scores.get(b)[0] ? scores.get(b)[0] - scores.get(a)[0] : Long.compare(a.id, b.id));
        List<ObjectNode> rank = new ArrayList<>();
        for (State.User u : people) rank.add(rankInfo(u, rank.size() + 1, scores.get(u)[0], scores.get(u)[1], scores.get(u)[0]));
        return rank;
    }

    /** Whether a history record is a ranked game that ended in [from, to) (epoch seconds). */
    private static boolean ranked(ObjectNode record, long from, long to) {
        // end_at is in epoch seconds, and only game_type "R" counts as ranked.
        long at = record.path("end_at").asLong();
        return "R".equals(record.path("game_type").asText()) && at >= from && at < to;
    }

    private static long seconds(LocalDate day) {
        // Midnight in the server's default time zone.
        return day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private static ObjectNode rankInfo(State.User u, int rank, int cup, int win, int value) {
        return obj("user_id", u.id, "avatar", u.avatar, "name", u.name, "rank", rank, "up", 0, "online", u.online > 0 ? 1 : 0,
                "cup", cup, "win", win, "inroom", Room.inroom(u.id), "value", value);
    }

    private static ObjectNode compete(List<ObjectNode> all, List<ObjectNode> last, State.User me, String page, String count) {
        List<ObjectNode> rank = new ArrayList<>();
        // Converts page and count into a start offset. For example, page 3 with count 20 starts at
        // index 40.
        int c = Math.max(1, number(count, 20)), from = (Math.max(1, number(page, 1)) - 1) * c;
        for (int i = from; i < Math.min(all.size(), from + c); i++) rank.add(all.get(i));
        ObjectNode self = null;
        // self_rank is searched in the whole board, not just the page, and stays null when the
        // caller is not ranked.
        for (ObjectNode r : all) if (me != null && r.path("user_id").asLong() == me.id) self = r;
        return obj("rank", rank, "last_rank", last, "avatar_template", "$", "self_rank", self);
    }

    private static ObjectNode games(String area, String lastId) {
        // last_id is an exclusive upper bound on room ids. A missing or 0 value means no bound.
        int last = number(lastId, 0) > 0 ? number(lastId, 0) : Integer.MAX_VALUE;
        List<ObjectNode> datas = new ArrayList<>();
        List<Room> rooms = Room.all();
        // Room.all() is walked in reverse, and at most 20 rooms that are not over are taken.
        Collections.reverse(rooms);
        for (Room r : rooms) {
            // new matches every area. SG matches N and S, HG matches A, B and H, and C matches
            // every private C- area; any other value must equal the room's area.
            boolean match = area.equals("new") || area.equals(r.area) || area.equals("SG") && "NS".contains(r.area)
                    || area.equals("HG") && "ABH".contains(r.area) || area.equals("C") && r.area.startsWith("C");
            if (!r.over && r.id < last && match && datas.size() < 20) datas.add(r.card());
        }
        // The next page's last_id is the rid of the last room listed, or empty when nothing was
        // listed.
        String next = datas.isEmpty() ? "" : datas.get(datas.size() - 1).path("rid").asText();
        return obj("feed", obj("datas", datas, "last_id", next));
    }

    /**
     * A new user's first home visit gets one extra-time card; a valid month card grants one a day
     * since the last grant, at most MAX_OTC at once.
     */
    private static int grantCards(State.User me) {
        long today = LocalDate.now().toEpochDay();
        // cardDay 0 means cards were never granted. Nothing is granted when today already had a
        // grant, or when the month card has run out after an earlier grant.
        if (me.cardDay >= today || me.cardLeft() == 0 && me.cardDay != 0) return 0;
        // The first grant gives 1 card. Later grants give the days since the last one, capped at
        // MAX_OTC. For example, 2 days give 2 and 5 days give 3.
        int add = (int) Math.min(MAX_OTC, me.cardDay == 0 ? 1 : today - me.cardDay);
        me.cardDay = today;
        me.cards += add;
        return add;
    }

    /** Creates the order record; the answer carries res in the shape BasePayActivity parses. */
    private static ObjectNode order(State.User me, String pay, String money, String reward, String item) {
        // The record id is the order count plus 1. The trade number is "T", then the current
        // milliseconds, then that id.
        long recordId = State.ORDERS.size() + 1;
        String trade = "T" + System.currentTimeMillis() + recordId;
        State.ORDERS.add(obj("record_id", recordId, "out_trade_no", trade, "uid", me.id, "pay", pay, "money", money,
                "reward", reward, "item", item, "status", "created", "paid", 0));
        // ali gets key="value" pairs joined by &. wx gets JSON whose msg field is itself JSON
        // text.
        String res = pay.startsWith("ali")
                ? "partner=\"stub\"&out_trade_no=\"" + trade + "\"&subject=\"" + item + "\"&total_fee=\"" + money + "\""
                : Proto.text(obj("out_trade_no", trade, "msg", Proto.text(obj("appid", "stub", "partnerid", "stub",
                "prepayid", trade, "noncestr", UUID.randomUUID().toString(), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                "package", "Sign=WXPay", "sign", Integer.toHexString(trade.hashCode())))));
        return obj("err", 0, "record_id", recordId, "res", res);
    }

    private static ObjectNode role(String role) {
        // Each role letter has its own text; any other value, villager included, gets the default
        // text.
        switch (role) {
            case "W":
                return obj("skill", "每晚与同伴一起袭击一名玩家", "target", "消灭所有神职或所有村民");
            case "K":
                return obj("skill", "每晚与同伴一起袭击一名玩家，出局时（被毒除外）可开枪带走一名玩家", "target", "消灭所有神职或所有村民");
            case "S":
                return obj("skill", "每晚查验一名玩家是好人还是狼人", "target", "找出并放逐所有狼人");
            case "D":
                return obj("skill", "有一瓶解药和一瓶毒药，全程不能自救", "target", "找出并放逐所有狼人");
            case "H":
                return obj("skill", "出局时（被毒除外）可开枪带走一名玩家", "target", "找出并放逐所有狼人");
            case "G":
                return obj("skill", "每晚守护一名玩家，不能连续两晚守护同一人", "target", "找出并放逐所有狼人");
            case "F":
                return obj("skill", "被投票放逐时翻牌免死，之后不能投票", "target", "找出并放逐所有狼人");
            case "B":
                return obj("skill", "每晚与同伴一起袭击一名玩家，出局后狼弟获得一次单独杀人的机会", "target", "消灭所有神职或所有村民");
            case "Y":
                return obj("skill", "每晚与同伴一起袭击一名玩家，狼兄出局后的那一夜可以单独杀死一名玩家", "target", "消灭所有神职或所有村民");
            case "M":
                return obj("skill", "把水晶球、毒药或猎枪送给一名玩家，让他获得查验、毒杀或开枪的技能", "target", "找出并放逐所有狼人");
            case "R":
                return obj("skill", "第一夜从两张剩余身份牌中选择一张作为自己的身份", "target", "与所选身份的阵营一起获胜");
            case "C":
                return obj("skill", "第一夜选择两名玩家成为情侣，一方出局另一方殉情", "target", "情侣分属两个阵营时，与情侣一起活到最后");
            default:
                return obj("skill", "没有特殊技能，白天凭推理发言投票", "target", "找出并放逐所有狼人");
        }
    }

    /** ConfigResponse: the MATCH and PRIVATE area groups the lobby shows, shares, self-destruct. */
    private static ObjectNode config(String base) {
        // The match areas are N, S, A and B; the private areas are C-a to C-e. Each title is shown
        // next to the role summary built from Room.roles.
        String[][] match = {{"N", "9人标准局"}, {"S", "12人标准局"}, {"A", "6人欢乐局"}, {"B", "9人欢乐局"}};
        String[][] own = {{"C-a", "12人标准局"}, {"C-b", "12人狼王局"}, {"C-c", "12人白痴局"}, {"C-d", "12人黑商局"}, {"C-e", "12人盗丘局"}};
        // Each share holds just the placeholders its caller fills: none in the settings' and the rank
        // share; the team share's link template ($1 user, $2 team) and caption ($ team); the invite's
        // caption ($1 invite code) and link ($1 user).
        String page = base + "/werewolf/web/share";
        ObjectNode share = obj("url", page, "title", "狼人杀", "caption", "来和我一起玩狼人杀", "imageUrl", "");
        ObjectNode invite = obj("url", page + "?uid=$1", "title", "狼人杀", "caption", "输入我的邀请码$1，一起来玩狼人杀", "imageUrl", "");
        ObjectNode rank = obj("url", page, "title", "狼人杀排行榜", "caption", "来狼人杀排行榜看看谁最强", "imageUrl", "");
        ObjectNode team = obj("url", page, "title", "狼人杀", "caption", "队伍都组好了，就等你一起狼人杀！队伍号：$，速速来战！",
                "share", page + "?uid=$1&room_id=$2", "imageUrl", "");
        // The two zones are placed with pos 0 and 1. explode 1 turns the self-destruct option on.
        return obj("gamezone", Arrays.asList(obj("name", "匹配", "code", "MATCH", "pos", 0, "sub", areas(match, base)),
                obj("name", "私房", "code", "PRIVATE", "pos", 1, "sub", areas(own, base))), "feed_list", Collections.emptyList(),
                "share", share, "invite_share_config", invite, "rank_share", rank, "personal_room", team, "explode", 1);
    }

    private static List<ObjectNode> areas(String[][] list, String base) {
        List<ObjectNode> items = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            String code = list[i][0];
            // desc and content both come from the area's role set. content adds the badge note for
            // areas with 12 or more seats.
            items.add(obj("code", code, "name", list[i][1], "desc", describe(Room.roles(code)), "help", base + "/werewolf/web/share",
                    "ver", "a", "pic", "", "pos", i, "title", list[i][1], "content", describe(Room.roles(code))
                            + (Room.sizeOf(code) >= 12 ? "，有警徽" : "") + "，女巫全程不能自救", "level", 0,
                    "count", Room.sizeOf(code), "switch", 1, "sub", Collections.emptyList()));
        }
        return items;
    }

    /** "4狼 预女猎守 4民" from a role set. */
    private static String describe(String[] roles) {
        int wolves = 0, villagers = 0;
        StringBuilder gods = new StringBuilder();
        for (String r : roles) {
            // Wolves are counted through Room.isWolf and villagers by "V". Every other role is
            // mapped by its position in "SDHGFMRC" to the character at the same position. For
            // example, "S" is at index 0 and gives 预.
            if (Room.isWolf(r)) wolves++;
            else if ("V".equals(r)) villagers++;
            else gods.append("预女猎守白黑盗丘".charAt("SDHGFMRC".indexOf(r)));
        }
        List<String> set = Arrays.asList(roles);
        // A set holding K gets the wolf-king note and one holding B gets the wolf-brother note;
        // any other set gets a plain space.
        return wolves + "狼" + (set.contains("K") ? "(含狼王) " : set.contains("B") ? "(含狼兄狼弟) " : " ") + gods + " " + villagers + "民";
    }
}
