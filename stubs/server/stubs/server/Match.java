/*
 * Stand-in game server (test source root): the match socket /access. On open it names the address
 * to ping (1006). Solo matching (1028 wait, then the 1025/1009/1025/1026/1027 ready round and 1004 with
 * the room; who was ready searches again, 1022, and who misses the ready is barred for a while, 1011),
 * groups (create, join, ready, kick, area change, leave, horn, group match with the same ready
 * round) and private rooms (1029 start, 1037 count down, 1030). reboot() warns (1010) and drops
 * every socket; a new sign-in of the account drops its old session's socket (1007).
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class Match {
    static final int GROUP_MAX = 12;
    private static final String BARRED_TEXT = "你没有准备，暂时不能匹配";
    private static final Map<Long, WebSocket> SOCKETS = new HashMap<>();
    private static final Set<WebSocket> OPEN = new HashSet<>();
    private static final Map<Integer, Group> GROUPS = new LinkedHashMap<>();
    private static final Map<String, List<State.User>> QUEUE = new HashMap<>();
    /** Solo matches in their ready round, and when each barred user may match again (ms). */
    private static final List<Group> SOLO = new ArrayList<>();
    private static final Map<Long, Long> BARRED = new HashMap<>();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-match");
        t.setDaemon(true);
        return t;
    });
    /** Team and private-room numbers have the six digits the search dialog takes. */
    private static int nextGroup = 100001;

    /** A team (or private room) being put together on the match socket. */
    static final class Group {
        final int id;
        String area;
        final List<State.User> members = new ArrayList<>();
        final Set<Long> prepared = new LinkedHashSet<>(), ready = new LinkedHashSet<>();
        boolean matching, solo;
        int round;

        Group(int id, String area) {
            this.id = id;
            this.area = area;
        }

        State.User master() {
            return members.get(0);
        }
    }

    private Match() {
    }

    static WebSocketListener listener(final State.User user) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (State.class) {
                    SOCKETS.put(user.id, ws);
                    OPEN.add(ws);
                    user.online++;
                }
                HttpUrl me = response.request().url();
                Proto.send(ws, Proto.msg(1006, "u", me.host() + ":" + me.port()));
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                JsonNode m = Proto.parse(text);
                if (m == null) return;
                GameServer.record(GameServer.MATCH_IN, m);
                synchronized (State.class) {
                    handle(user, ws, m);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                closed(user, ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                closed(user, ws);
            }
        };
    }

    private static void closed(State.User user, WebSocket ws) {
        synchronized (State.class) {
            if (!OPEN.remove(ws)) return;
            user.online--;
            if (!SOCKETS.remove(user.id, ws)) return;
            for (List<State.User> waiting : QUEUE.values()) waiting.remove(user);
        }
    }

    private static void handle(State.User user, WebSocket ws, JsonNode m) {
        Group g = groupOf(user);
        boolean master = g != null && g.master() == user;
        String area = m.path("g").asText("");
        switch (m.path("t").asInt()) {
            case Proto.MATCH_START: {
                long barred = BARRED.getOrDefault(user.id, 0L) - System.currentTimeMillis();
                if (barred > 0) {
                    Proto.send(ws, Proto.msg(1011, "m", BARRED_TEXT, "ct", (int) Math.ceil(barred / (double) GameServer.millisPerSecond)));
                } else {
                    queue(user, area.isEmpty() ? "N" : area);
                }
                break;
            }
            case Proto.MATCH_CANCEL:
                for (List<State.User> waiting : QUEUE.values()) waiting.remove(user);
                break;
            case Proto.GROUP_CREATE:
                info(GROUPS.get(openGroup(user, area.isEmpty() ? "N" : area)), 1015);
                break;
            case Proto.GROUP_JOIN:
            case 1034: {
                int id = m.path(m.path("t").asInt() == 1034 ? "r" : "h").asInt();
                Group to = GROUPS.get(id);
                if (to == null && m.path("t").asInt() == 1034 && id > 0) GROUPS.put(id, to = new Group(id, area.isEmpty() ? "C-a" : area));
                if (to == null || to.members.size() >= GROUP_MAX) {
                    Proto.send(ws, Proto.msg(1017, "c", 1, "m", to == null ? "队伍不存在" : "队伍已满", "w", 0, "err", -1010));
                } else if (!to.members.contains(user)) {
                    leave(user);
                    to.members.add(user);
                    info(to, 1015);
                } else {
                    info(to, 1015);
                }
                break;
            }
            case 1013:
                leave(user);
                break;
            case 1018:
            case 1019:
                if (g == null) break;
                if (m.path("t").asInt() == 1018) g.prepared.add(user.id); else g.prepared.remove(user.id);
                toGroup(g, Proto.msg(1020, "i", user.id, "p", g.prepared.contains(user.id) ? 1 : 0));
                break;
            case 1032:
                if (!master || area.isEmpty()) break;
                g.area = area;
                toGroup(g, Proto.msg(1033, "g", area));
                info(g, 1015);
                break;
            case 1035: {
                long kicked = m.path("i").asLong();
                if (!master || kicked == user.id) break;
                toGroup(g, Proto.msg(1036, "i", kicked));
                g.members.removeIf(u -> u.id == kicked);
                g.prepared.remove(kicked);
                break;
            }
            case 1038:
                if (g != null) toGroup(g, Proto.msg(1039, "ct", 60));
                else Proto.send(ws, Proto.msg(1039, "ct", 60));
                break;
            case Proto.GROUP_MATCH:
                if (!master) break;
                if (!area.isEmpty()) g.area = area;
                if (!allPrepared(g)) {
                    info(g, 1024);
                    break;
                }
                g.matching = true;
                toGroup(g, Proto.msg(1022, "g", g.area));
                final Group matched = g;
                final int round = ++g.round;
                later(1, () -> groupMatched(matched, round));
                break;
            case 1023:
                if (g == null) break;
                g.matching = false;
                g.round++;
                info(g, 1024);
                break;
            case Proto.MATCH_PREPARE:
                for (Group s : SOLO) if (s.members.contains(user)) g = s;
                if (g == null || !g.matching) break;
                g.ready.add(user.id);
                toGroup(g, Proto.msg(1027, "i", user.id, "p", 1));
                if (g.ready.containsAll(ids(g.members))) {
                    SOLO.remove(g);
                    startGroupGame(g, 1004);
                }
                break;
            case 1029: {
                if (!master) break;
                if (!area.isEmpty()) g.area = area;
                if (!allPrepared(g)) {
                    info(g, 1024);
                    break;
                }
                toGroup(g, Proto.msg(1037, "ct", 3));
                final Group starting = g;
                later(3, () -> startGroupGame(starting, 1030));
                break;
            }
            default:
        }
    }

    /** Puts the user in the area's queue (1028); a second later the waiting ones are matched. */
    private static void queue(State.User user, String area) {
        List<State.User> waiting = QUEUE.get(area);
        if (waiting == null) QUEUE.put(area, waiting = new ArrayList<>());
        if (!waiting.contains(user)) waiting.add(user);
        Proto.send(SOCKETS.get(user.id), Proto.msg(1028, "ct", 1));
        later(1, () -> soloMatch(area));
    }

    /** The waiting users (up to a room) make a solo match, which goes through the ready round. */
    private static void soloMatch(String area) {
        List<State.User> waiting = QUEUE.remove(area);
        if (waiting == null || waiting.isEmpty()) return;
        Group g = new Group(nextGroup++, area);
        g.solo = g.matching = true;
        g.members.addAll(waiting.subList(0, Math.min(waiting.size(), Room.sizeOf(area))));
        SOLO.add(g);
        groupMatched(g, g.round);
    }

    /**
     * A match was found: the people found (1025), progress (1009), the seats with bots (1025) and the bots' ready (1027);
     * everyone must get ready within the count. Then a group goes back to its team (1024); in a
     * solo match the ready ones search again (1022) and the others are barred for a while (1011).
     */
    private static void groupMatched(Group g, int round) {
        if (!g.matching || g.round != round) return;
        g.ready.clear();
        int size = Room.sizeOf(g.area), count = 2 * Math.max(1, GameServer.phaseSeconds);
        List<State.User> users = new ArrayList<>(g.members);
        for (int k = 0; users.size() < size; k++) users.add(State.bot(k));
        // The app shows the progress (1009) with the next seat list, in the success view the first one
        // makes: the people found, the progress, then the seats filled with bots.
        for (State.User u : g.members) Proto.send(SOCKETS.get(u.id), info(g, 1025, u, g.members, size));
        toGroup(g, Proto.msg(1009, "m", "找到" + g.members.size() + "位玩家，其余座位由机器人补齐", "c", g.members.size(), "s", size));
        for (State.User u : g.members) Proto.send(SOCKETS.get(u.id), info(g, 1025, u, users, size));
        for (State.User u : users.subList(g.members.size(), users.size())) toGroup(g, Proto.msg(1027, "i", u.id, "p", 1));
        later(count, () -> {
            if (!g.matching || g.round != round) return;
            g.matching = false;
            if (!g.solo) {
                info(g, 1024);
                return;
            }
            SOLO.remove(g);
            for (State.User u : g.members) {
                if (g.ready.contains(u.id)) {
                    // Only a search again is told with 1022: the waiting room (MatchFragment) reads it as
                    // the ready timeout, and the lobby shows its search view itself on a start.
                    Proto.send(SOCKETS.get(u.id), Proto.msg(1022, "g", g.area));
                    queue(u, g.area);
                } else {
                    BARRED.put(u.id, System.currentTimeMillis() + count * GameServer.millisPerSecond);
                    Proto.send(SOCKETS.get(u.id), Proto.msg(1011, "m", BARRED_TEXT, "ct", count));
                }
            }
        });
    }

    /** The account signed in again: the old session's match socket is told so (1007) and dropped. */
    static void replaced(State.User user) {
        WebSocket ws = SOCKETS.get(user.id);
        if (ws == null) return;
        Proto.send(ws, Proto.msg(1007));
        ws.close(1000, "signed in elsewhere");
    }

    /** The server restarts: every match socket is told to come back in seconds (1010) and closed with the code. */
    public static void reboot(int seconds, int code) {
        synchronized (State.class) {
            for (WebSocket ws : new ArrayList<>(SOCKETS.values())) {
                Proto.send(ws, Proto.msg(1010, "d", seconds));
                ws.close(code, "server reboot");
            }
        }
    }

    /** Opens the group's room and tells every member: 1004 (matched) or 1030 (private room). */
    private static void startGroupGame(Group g, int type) {
        g.matching = false;
        g.round++;
        Room room = Room.open(g.area, g.members);
        for (State.User u : g.members) {
            Room.Seat seat = room.seatOf(u.id);
            if (seat != null) seat.ready = g.ready.contains(u.id);
        }
        for (State.User u : g.members) {
            Proto.send(SOCKETS.get(u.id), type == 1004 ? Proto.msg(1004, "g", g.area, "r", room.id, "s", room.size, "m", "")
                    : Proto.msg(1030, "r", room.id, "s", room.size));
        }
    }

    /** A new group (or private room) with user as its master; returns its number. */
    static int openGroup(State.User user, String area) {
        leave(user);
        Group g = new Group(nextGroup++, area);
        g.members.add(user);
        GROUPS.put(g.id, g);
        return g.id;
    }

    private static boolean allPrepared(Group g) {
        for (State.User u : g.members) if (u != g.master() && !g.prepared.contains(u.id)) return false;
        return true;
    }

    private static Group groupOf(State.User user) {
        for (Group g : GROUPS.values()) if (g.members.contains(user)) return g;
        return null;
    }

    private static void leave(State.User user) {
        Group g = groupOf(user);
        if (g == null) return;
        g.members.remove(user);
        g.prepared.remove(user.id);
        if (g.members.isEmpty()) GROUPS.remove(g.id);
        else info(g, 1015);
    }

    private static List<Long> ids(List<State.User> users) {
        List<Long> ids = new ArrayList<>();
        for (State.User u : users) ids.add(u.id);
        return ids;
    }

    private static void info(Group g, int type) {
        for (State.User u : g.members) Proto.send(SOCKETS.get(u.id), info(g, type, u, g.members, GROUP_MAX));
    }

    /** PrivateRoomInfoMessage (1015/1024/1025) as seen by member you. */
    private static ObjectNode info(Group g, int type, State.User you, List<State.User> users, int size) {
        List<ObjectNode> list = new ArrayList<>();
        for (State.User u : users) list.add(member(g, u, you));
        return Proto.msg(type, "s", size, "r", g.id, "g", g.area, "u", list, "c", member(g, g.master(), you),
                "m", Proto.obj("a", "$", "p", "$"), "d", "", "h", g.id, "v", Collections.emptyList(), "z", "",
                "ct", 2 * Math.max(1, GameServer.phaseSeconds));
    }

    private static ObjectNode member(Group g, State.User u, State.User you) {
        return Proto.obj("i", u.id, "a", u.avatar, "n", u.name, "c", u == g.master() ? 1 : 0,
                "p", u.bot || u == g.master() || g.prepared.contains(u.id) ? 1 : 0, "y", u == you ? 1 : 0);
    }

    private static void toGroup(Group g, JsonNode m) {
        for (State.User u : g.members) Proto.send(SOCKETS.get(u.id), m);
    }

    private static void later(int seconds, Runnable task) {
        TIMER.schedule(() -> {
            synchronized (State.class) {
                task.run();
            }
        }, seconds * GameServer.millisPerSecond, TimeUnit.MILLISECONDS);
    }
}
