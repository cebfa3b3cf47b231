/*
 * Stand-in game server (test source root): starts the three loopback servers the app's test host
 * set (dev.game.example, see stubs/hosts) points at. HTTP API on 127.0.0.1:46663 (Api), broker on
 * :46669 (room sockets /join/{roomId} and /join_personal/{roomId}, HTTP /personal/check) and match
 * socket /access on :46662 (Match). Tests call GameServer.start() and read its state through the
 * hooks below; main() runs it alone.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class GameServer {
    public static final int API_PORT = 46663, BROKER_PORT = 46669, MATCH_PORT = 46662;
    /** Length in seconds of each timed phase, as told to the clients (ct). Tests may lower it. */
    public static volatile int phaseSeconds = 5;
    /** Real milliseconds of one announced second. Tests may lower it to run games faster. */
    public static volatile long millisPerSecond = 1000;
    /** The last messages (up to 500) received on the room sockets and on the match socket. */
    static final Deque<JsonNode> ROOM_IN = new ArrayDeque<>(), MATCH_IN = new ArrayDeque<>();
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());
    private static MockWebServer api, broker, match;

    private GameServer() {
    }

    /** Starts the three servers on loopback; a second call does nothing. */
    public static synchronized void start() {
        if (api != null) return;
        QUIET.setLevel(Level.WARNING);
        try {
            api = serve(API_PORT, new Api());
            broker = serve(BROKER_PORT, new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return brokerDispatch(request);
                }
            });
            match = serve(MATCH_PORT, new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    HttpUrl url = request.getRequestUrl();
                    if (!"/access".equals(url.encodedPath())) return new MockResponse().setResponseCode(404);
                    State.User user = socketUser(url);
                    return user == null ? refuse(401, "token expired") : new MockResponse().withWebSocketUpgrade(Match.listener(user));
                }
            });
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("game server stand-in could not bind loopback ports", e);
        }
    }

    public static synchronized void stop() {
        for (MockWebServer s : new MockWebServer[]{api, broker, match}) {
            try {
                if (s != null) s.shutdown();
            } catch (IOException ignored) {
            }
        }
        api = broker = match = null;
    }

    private static MockWebServer serve(int port, Dispatcher dispatcher) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getLoopbackAddress(), port);
        return server;
    }

    private static MockResponse brokerDispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        if (path.size() == 2 && ("join".equals(path.get(0)) || "join_personal".equals(path.get(0)))) {
            State.User user = socketUser(url);
            if (user == null) return refuse(401, "token expired");
            Room room = path.get(1).matches("\\d+") ? Room.get(Integer.parseInt(path.get(1))) : null;
            return room == null ? refuse(404, "no such room") : new MockResponse().withWebSocketUpgrade(room.listener(user));
        }
        if ("/personal/check".equals(url.encodedPath())) {
            String rid = url.queryParameter("room_id");
            Room room = rid != null && rid.matches("\\d+") ? Room.get(Integer.parseInt(rid)) : null;
            return Api.json(room == null ? Proto.obj("exist", 0) : Proto.obj("exist", 1, "room_id", room.id,
                    "game_type", room.area, "started", room.started ? 1 : 0, "over", room.over ? 1 : 0));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The signed-in user a socket's query names (user_id and token must agree), or null. */
    private static State.User socketUser(HttpUrl url) {
        State.User user = State.byToken(url.queryParameter("token"));
        return user != null && String.valueOf(user.id).equals(url.queryParameter("user_id")) ? user : null;
    }

    /** Socket refusals answer the upgrade with the HTTP status the client knows as a close code. */
    private static MockResponse refuse(int code, String reason) {
        return new MockResponse().setResponseCode(code).setBody(reason);
    }

    static void record(Deque<JsonNode> log, JsonNode message) {
        synchronized (log) {
            if (log.size() == 500) log.removeFirst();
            log.addLast(message);
        }
    }

    private static List<JsonNode> copy(Deque<JsonNode> log) {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    // ---------------------------------------------------------------- test hooks

    /** The last SMS code the server "sent". */
    public static String lastSmsCode() {
        synchronized (State.class) {
            return State.lastCode;
        }
    }

    public static State.User userByPhone(String phone) {
        return State.byPhone(phone);
    }

    public static State.User userById(long id) {
        return State.byId(id);
    }

    public static Room room(int roomId) {
        return Room.get(roomId);
    }

    /** The most recently opened room, or null. */
    public static Room lastRoom() {
        List<Room> rooms = Room.all();
        return rooms.isEmpty() ? null : rooms.get(rooms.size() - 1);
    }

    public static List<JsonNode> roomMessages() {
        return copy(ROOM_IN);
    }

    public static List<JsonNode> matchMessages() {
        return copy(MATCH_IN);
    }

    /** The pay orders made so far (record_id, out_trade_no, uid, pay, money, reward, item, status). */
    public static List<JsonNode> orders() {
        return stored(State.ORDERS);
    }

    /** The reports made so far (from, uid, type, desc, roomid, seatno). */
    public static List<JsonNode> reports() {
        return stored(State.REPORTS);
    }

    /** The feedback sent so far (uid, content, contact). */
    public static List<JsonNode> feedback() {
        return stored(State.FEEDBACK);
    }

    private static List<JsonNode> stored(List<? extends JsonNode> records) {
        synchronized (State.class) {
            return new ArrayList<JsonNode>(records);
        }
    }

    /** Opens a room of the area with these people seated (bots fill the rest) and starts its game. */
    public static Room openRoom(String area, State.User... people) {
        return Room.open(area, Arrays.asList(people));
    }

    /** Adds a home banner that opens the page at redirectUrl. */
    public static void addBanner(String picUrl, String redirectUrl) {
        synchronized (State.class) {
            State.BANNERS.add(Proto.obj("id", State.BANNERS.size() + 1, "pic_url", picUrl, "redirect_url", redirectUrl, "redirect_type", "web"));
        }
    }

    /** Publishes a version: /werewolf/version names it and the API serves its APK; versionCode 0 withdraws it
     *  (the app's own version is the current release again). */
    public static void release(int versionCode, String intro, byte[] apk) {
        synchronized (State.class) {
            State.release = versionCode == 0 ? null : Proto.obj("force", 0, "intro", intro, "version_code", versionCode,
                    "version_name", "1." + versionCode);
            State.releaseApk = apk;
        }
    }

    /** Runs the stand-in alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("game server stand-in: http://127.0.0.1:" + API_PORT + " api, ws://127.0.0.1:" + BROKER_PORT
                + "/join/{roomId} rooms, ws://127.0.0.1:" + MATCH_PORT + "/access match");
        Api.echoCodes = true;
        Thread.currentThread().join();
    }
}
