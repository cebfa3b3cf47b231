/*
 * Stand-in game server (test source root): one game room behind the broker's /join/{roomId}. It
 * seats the matched players with bots, starts once they are all in the game screen (or after the
 * waiting room's ready check), deals roles and walks night (robber and cupid on the first, guard,
 * wolves, the younger wolf brother, witch, seer, black marketeer and the items he gives),
 * the sheriff election, day deaths (lovers die together), hunter shots, badge hand-over, speaking
 * turns, the vote and game over, on its own thread, reacting to what the clients send. Bots act at
 * random but validly.
 * Test hooks: humanRole deals a role to the first human seat, bots overrides bot choices.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A room's game runs on one daemon thread (run) that holds the State.class monitor from dealing to
 * game over and releases it only inside wait. Socket callbacks also lock State.class, so they can
 * change seats, need and votes only while the game thread waits. Each change that may end a wait
 * calls notifyAll.
 */
public final class Room implements Runnable {
    /**
     * Every opened room, keyed by id in opening order; it is read and written under State.class,
     * and GameServer.lastRoom takes the last entry as the newest room.
     */
    static final Map<Integer, Room> ROOMS = new LinkedHashMap<>();
    /**
     * Taken and incremented only inside open under State.class, so room ids are unique and rise
     * from 1001.
     */
    private static int nextId = 1001;
    /** Price in diamonds of one extra-time card bought during one's own speech. */
    static final int TIME_CARD_PRICE = 10;
    /** Test hooks: the role dealt to the first human seat (null: shuffled); the choice of a bot for
     *  (client action type, seat), or for SPEAK_DONE how long it speaks, null for its own. */
    public static volatile String humanRole;
    /**
     * Consulted only for bot seats (absent humans still get the built-in choice) in ask and speak;
     * a null result falls back to the built-in random choice, so a test can steer one action type
     * and leave the rest alone.
     */
    public static volatile BiFunction<Integer, Seat, Integer> bots;
    /** How long (ms) after the last person connected one who has not come into the game screen (44) is
     *  taken to be in the waiting room, which never sends 44. */
    private static final long WAITING_ROOM_MS = 3000;
    /**
     * Parsed client messages other than heartbeats, appended by socket threads under State.class;
     * received() hands out a copy.
     */
    private final List<JsonNode> received = new ArrayList<>();

    public final int id;
    public final String area, flag;
    public final int size;
    public final long createdAt = System.currentTimeMillis();
    final Seat[] seats;
    final List<WebSocket> watchers = new ArrayList<>();
    final List<State.User> watcherUsers = new ArrayList<>();
    final List<ObjectNode> review = new ArrayList<>();
    public volatile boolean started, over;
    /**
     * win stays -2 while the game runs; gameOver sets 0 (wolves), 1 (good side) or 3 (lovers'
     * side), and run's finally turns a leftover -2 into -1 for a room that ended without a winner.
     * sheriff is a seat number, 0 for none.
     */
    public volatile int day, sheriff, win = -2;
    /**
     * speechEnd is read again on every turn of speak's wait loop, so moreTime can push it later;
     * lastJoin (ms) marks the last seat connection and starts allIn's waiting-room grace.
     */
    private long speechEnd, lastJoin;
    /**
     * The stage named in the recovery view: m before the deal, then n night, p election, d day and
     * o over.
     */
    String scene = "m";
    // the open phase: the client type it accepts, the seats still awaited and what they sent
    private int phase, exploded, lastGuard, giftSeq;
    /**
     * need holds the seats the open phase still waits for (connected humans only); asked holds
     * every seat the phase was opened for and refuses answers from anyone else.
     */
    private final Set<Integer> need = new HashSet<>(), asked = new HashSet<>();
    /**
     * Every socket joined here, seats and watchers alike; leave acts only when its removal
     * succeeds, so a socket that gets both onClosing and onFailure is counted down once.
     */
    private final Set<WebSocket> sockets = new HashSet<>();
    /**
     * The open phase's answers by seat, in arrival order; bot answers are filled in when the phase
     * opens.
     */
    private final Map<Integer, Integer> votes = new LinkedHashMap<>();
    /**
     * Seats checked through a client's type-9 answer (seer or crystal ball); the bot seer avoids
     * them.
     */
    private final Set<Integer> checked = new HashSet<>();
    /** The cards no seat was dealt (the robber's choice), the robber's seat and the lovers' seats. */
    private final List<String> spare = new ArrayList<>();
    /**
     * Up to two lover seats, chosen on night 1; empty when no cupid was dealt.
     */
    private final List<Integer> lovers = new ArrayList<>();
    private int robber;
    /** The item the black marketeer picked (85's r), whether he gave one, whether the younger brother killed. */
    private String item = "";
    /**
     * gifted limits the black marketeer to one item a game and brotherKilled the younger brother
     * to one kill.
     */
    private boolean gifted, brotherKilled;
    /**
     * candidates are the seats still running for sheriff and quits those who withdrew during
     * election speeches; election clears both first.
     */
    private final List<Integer> candidates = new ArrayList<>(), quits = new ArrayList<>();
    /**
     * antidote and poison are the witch's one-use potions; electionTalk and dayTalk are true only
     * during election or day speeches and gate withdrawals (56 with n 0) and wolf self-explosion
     * (68).
     */
    private boolean antidote = true, poison = true, electionTalk, dayTalk;

    /** A seat: a matched person (human) or a bot, with its role and state. */
    public static final class Seat {
        public final int no;
        public final State.User user;
        public final boolean human;
        public String role;
        /** present: in the game screen (44 since its last 43 or connect); poisoned: dead without a shot;
         *  ready: got ready in the match's ready round, until its room socket closes. */
        public boolean dead, poisoned, revealed, present, ready;
        /** The black marketeer's item held: S crystal ball, D poison, H gun; null when none. */
        public String gift;
        /**
         * The seat's current room socket, null while disconnected; ask and speak play a seat with
         * no socket as a bot.
         */
        WebSocket ws;

        Seat(int no, State.User user, boolean human) {
            this.no = no;
            this.user = user;
            this.human = human;
        }

        /**
         * The seat as carried in enter (1) and gift (115) messages; d is 1 for a dead seat.
         */
        ObjectNode gameUser() {
            return Proto.obj("p", no, "n", user.name, "a", user.avatar, "i", user.id, "d", dead ? 1 : 0);
        }
    }

    private Room(int id, String area, List<State.User> humans) {
        this.id = id;
        this.area = area;
        this.size = sizeOf(area);
        this.flag = area + "-" + id;
        List<String> roles = new ArrayList<>(Arrays.asList(roles(area)));
        List<State.User> people = new ArrayList<>(humans);
        while (people.size() < size) people.add(State.bot(people.size() - humans.size()));
        Collections.shuffle(roles, State.RND);
        // the robber is always dealt; the cards past the seats are his to choose from
        int r = roles.indexOf("R");
        // Example in C-e (14 cards, 12 seats): if R lands at index 12 or 13 it trades places with
        // a random dealt index, pushing that card into the spare. Areas without R give indexOf -1,
        // which fails the test.
        if (r >= size) Collections.swap(roles, r, State.RND.nextInt(size));
        // Only C-e yields spare cards (two); every other area's set has exactly one card per seat.
        spare.addAll(roles.subList(size, roles.size()));
        // People are shuffled apart from the cards, so seat numbers do not follow the match order.
        Collections.shuffle(people, State.RND);
        seats = new Seat[size + 1];
        for (int i = 1; i <= size; i++) {
            seats[i] = new Seat(i, people.get(i - 1), humans.contains(people.get(i - 1)));
            seats[i].role = roles.get(i - 1);
        }
        // The hook targets the first user of humans, not the lowest human seat: it swaps cards
        // with the first seat holding humanRole and returns, otherwise trades with a spare card
        // holding it, otherwise changes nothing.
        Seat me = humans.isEmpty() ? null : seatOf(humans.get(0).id);
        for (int i = 1; me != null && humanRole != null && i <= size; i++) {
            if (humanRole.equals(seats[i].role)) {
                seats[i].role = me.role;
                me.role = humanRole;
                return;
            }
        }
        if (me != null && spare.contains(humanRole)) {
            spare.set(spare.indexOf(humanRole), me.role);
            me.role = humanRole;
        }
    }

    /** Makes a room for the matched humans (at most size of them) and starts its game thread. */
    public static Room open(String area, List<State.User> humans) {
        Room room;
        synchronized (State.class) {
            // Humans beyond the area's seat count are dropped; the game thread starts after the
            // lock is released and run then takes the lock itself.
            room = new Room(nextId++, area, new ArrayList<>(humans.subList(0, Math.min(humans.size(), sizeOf(area)))));
            ROOMS.put(room.id, room);
        }
        Thread t = new Thread(room, "stub-room-" + room.id);
        t.setDaemon(true);
        t.start();
        return room;
    }

    static Room get(int id) {
        synchronized (State.class) {
            return ROOMS.get(id);
        }
    }

    static List<Room> all() {
        synchronized (State.class) {
            return new ArrayList<>(ROOMS.values());
        }
    }

    /** The running room the user holds a seat in, or 0. */
    static int inroom(long uid) {
        // Only human seats match through seatOf; the first room in opening order that is not over
        // wins.
        for (Room r : all()) if (!r.over && r.seatOf(uid) != null) return r.id;
        return 0;
    }

    static int sizeOf(String area) {
        // "A" gives 6 seats, "N", "B" and "H" give 9, any other area (C-..., R or unknown) gives
        // 12.
        if ("A".equals(area)) return 6;
        return "N".equals(area) || "B".equals(area) || "H".equals(area) ? 9 : 12;
    }

    /** The cards of an area: the ranked room's as the app describes it, the robber-cupid room's two extra for the robber. */
    static String[] roles(String area) {
        String set;
        // The set is chosen by seat count first, so "B" and "H" share the nine-card set and only
        // 12-seat areas look at the area name.
        switch (sizeOf(area)) {
            case 6: set = "W W S D V V"; break;
            case 9: set = "W W W S D H V V V"; break;
            default: set = "C-b".equals(area) ? "W W W K S D H G V V V V"
                    : "C-c".equals(area) ? "W W W W S D H F V V V V" : "C-d".equals(area) ? "W W W W S D H M V V V V"
                    : "C-e".equals(area) ? "W W W W S D H G R C V V V V" : "R".equals(area) ? "B Y W W S D G M V V V V"
                    : "W W W W S D H G V V V V";
        }
        return set.split(" ");
    }

    /** Wolf, wolf king and the wolf brothers. */
    static boolean isWolf(String role) {
        return "W".equals(role) || "K".equals(role) || "B".equals(role) || "Y".equals(role);
    }

    static String name(String role) {
        // role must be one of the thirteen letters in "WKBYSDHGFMRCV"; a letter's position picks
        // the name at the same position, e.g. "S" is fifth, so the fifth name.
        return "狼人 狼王 狼兄 狼弟 预言家 女巫 猎人 守卫 白痴 黑市商人 盗贼 丘比特 村民".split(" ")["WKBYSDHGFMRCV".indexOf(role)];
    }

    /** What this room's clients sent (heartbeats aside), oldest first. */
    public List<JsonNode> received() {
        synchronized (State.class) {
            return new ArrayList<>(received);
        }
    }

    public Seat seat(int no) {
        // Seats are 1-based and seats[0] stays null; 0 (no answer) or an out-of-range number gives
        // null, which makes alive false for it.
        return no > 0 && no <= size ? seats[no] : null;
    }

    public Seat seatOf(long uid) {
        // Only human seats match, so watchers and bot ids give null.
        for (int i = 1; i <= size; i++) if (seats[i].human && seats[i].user.id == uid) return seats[i];
        return null;
    }

    private boolean alive(int no) {
        Seat s = seat(no);
        return s != null && !s.dead;
    }

    private int ps() {
        // At least one announced second, so a test setting phaseSeconds to 0 still gets non-empty
        // phase windows.
        return Math.max(1, GameServer.phaseSeconds);
    }

    // ---------------------------------------------------------------- sockets

    /** The room socket of one signed-in user: a seat if matched here, else a watcher. */
    WebSocketListener listener(final State.User user) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (State.class) {
                    join(user, ws);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                JsonNode m = Proto.parse(text);
                if (m == null) return;
                GameServer.record(GameServer.ROOM_IN, m);
                // Heartbeats are answered at once without the State.class monitor and are not
                // stored in received.
                if (m.path("t").asInt() == Proto.HEARTBEAT) {
                    Proto.send(ws, Proto.msg(Proto.HEARTBEAT_ACK));
                    return;
                }
                synchronized (State.class) {
                    received.add(m);
                    // The seat is looked up per message, so a reconnected seat is found through
                    // its new socket.
                    input(seatOf(user.id), user, ws, m);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answers the close handshake, then drops the socket as a failure does.
                ws.close(1000, null);
                gone(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                gone(ws);
            }

            private void gone(WebSocket ws) {
                synchronized (State.class) {
                    leave(user, ws);
                }
            }
        };
    }

    private void join(State.User user, WebSocket ws) {
        sockets.add(ws);
        user.online++;
        // A seated user's newer socket replaces the seat's older one; when the old socket closes
        // later, leave only counts online down because the seat's ws no longer matches.
        Seat me = seatOf(user.id);
        if (me == null) {
            watchers.add(ws);
            watcherUsers.add(user);
        } else {
            me.ws = ws;
            // Restarts the three-second waiting-room grace that allIn and run's start wait use.
            lastJoin = System.currentTimeMillis();
            // Others hear 46 once the game has started, before that the seat's enter message (1).
            broadcastExcept(ws, started ? Proto.msg(46, "n", me.no) : enter(me, false));
        }
        // The joiner always gets the recovery view; before the deal it also gets one enter message
        // per seat, with y true on its own.
        Proto.send(ws, recovery(me));
        for (int i = 1; !started && i <= size; i++) Proto.send(ws, enter(seats[i], seats[i] == me));
        if (me == null) broadcast(Proto.msg(51, "c", watchers.size()));
        // Wakes run's start wait so allIn is checked again at once.
        State.class.notifyAll();
    }

    private void leave(State.User user, WebSocket ws) {
        if (!sockets.remove(ws)) return;
        user.online--;
        Seat me = seatOf(user.id);
        if (me != null && me.ws == ws) {
            me.ws = null;
            // present and ready are cleared, so allIn waits for the seat again and readyUp awaits
            // it.
            me.present = me.ready = false;
            // 45 while a game is running, 2 before the deal or after game over.
            broadcast(Proto.msg(started && !over ? 45 : 2, "n", me.no));
        } else if (watchers.remove(ws)) {
            watcherUsers.remove(user);
            broadcast(Proto.msg(51, "c", watchers.size()));
        }
        State.class.notifyAll();
    }

    private ObjectNode enter(Seat s, boolean you) {
        return Proto.msg(1, "n", s.no, "y", you, "u", s.gameUser());
    }

    private void broadcast(JsonNode m) {
        broadcastExcept(null, m);
    }

    private void broadcastExcept(WebSocket except, JsonNode m) {
        // except is null for broadcast; seats without a socket are skipped by Proto.send's null
        // check.
        for (int i = 1; i <= size; i++) if (seats[i].ws != except) Proto.send(seats[i].ws, m);
        for (WebSocket w : watchers) if (w != except) Proto.send(w, m);
    }

    private void sendTo(Seat s, JsonNode m) {
        if (s != null) Proto.send(s.ws, m);
    }

    /** Client input: actions answer the open phase, the rest (comments, gifts, presence) any time. */
    private void input(Seat s, State.User user, WebSocket ws, JsonNode m) {
        int t = m.path("t").asInt(), n = m.path("n").asInt();
        switch (t) {
            case Proto.COMMENT:
                // Comments from watchers carry seat 0.
                broadcast(Proto.msg(50, "n", s != null ? s.no : 0, "m", m.path("m").asText(""), "e", user.name, "a", user.avatar));
                return;
            case 114:
                gift(s, user, ws, n, m.path("g").asInt());
                return;
            case 36:
                // Counts only during the ready check and once per seat, since need.remove fails
                // for a second 36.
                if (s != null && phase == 36 && need.remove(s.no)) {
                    broadcast(Proto.msg(37, "n", s.no, "f", s.no));
                    State.class.notifyAll();
                }
                return;
            case 110:
                moreTime(s, user, ws);
                return;
            case 43:
            case 44:
                if (s == null) return;
                // 44 means in the game screen and 43 out of it; everyone hears it as 46 or 45, and
                // notifyAll lets run recheck allIn.
                s.present = t == 44;
                broadcast(Proto.msg(t == 43 ? 45 : 46, "n", s.no));
                State.class.notifyAll();
                return;
            case Proto.GAME_LEAVE:
                if (s == null) {
                    watchers.remove(ws);
                    watcherUsers.remove(user);
                    broadcast(Proto.msg(51, "c", watchers.size()));
                }
                return;
            case 68:
                // Any living wolf may blow up during any day speech, not only its own; clearing
                // need ends the current speech wait, and talk then kills the wolf.
                if (s != null && !s.dead && isWolf(s.role) && phase == Proto.SPEAK_DONE && dayTalk) {
                    exploded = s.no;
                    need.clear();
                    State.class.notifyAll();
                }
                return;
            case 133: {
                int lover = m.path("r").asInt();
                // Cupid sends one 133 per lover; the second distinct living pick completes the
                // pair and ends his wait, while repeats, dead seats and extra picks are ignored.
                if (s != null && phase == 133 && asked.contains(s.no) && alive(lover) && lovers.size() < 2 && !lovers.contains(lover)) {
                    lovers.add(lover);
                    if (lovers.size() == 2) need.remove(s.no);
                    State.class.notifyAll();
                }
                return;
            }
            case 130:
                // Turns the robber's card letter into its 1-based spare index, then falls through
                // to the generic answer path; a letter not in spare gives 0, which rob turns into
                // the first spare card.
                n = spare.indexOf(m.path("r").asText()) + 1;
                break;
            case 56:
                // A candidate's 56 with n 0 during election speeches withdraws him instead of
                // answering a phase.
                if (s != null && electionTalk && n == 0 && candidates.remove((Integer) s.no)) {
                    quits.add(s.no);
                    broadcast(Proto.msg(108, "p", candidates, "ct", 2));
                    return;
                }
                // Asked seats may answer again while the phase is open; votes.put keeps the last
                // answer, and only a seat that runs (n 1) gets 123.
                if (s != null && phase == 56 && asked.contains(s.no)) {
                    votes.put(s.no, n);
                    need.remove(s.no);
                    State.class.notifyAll();
                    if (n == 1) sendTo(s, Proto.msg(123));
                    broadcast(Proto.msg(60, "n", s.no, "p", n));
                }
                return;
            default:
        }
        // only the asked seats answer, once; wolves may change their pick until they all agree on a seat
        if (s == null || t != phase || !asked.contains(s.no) || !need.remove(s.no) && t != 8) return;
        votes.put(s.no, n);
        if (t == Proto.BM_VOTE) item = m.path("r").asText("");
        if (t == 8) {
            for (int w : asked) sendTo(seats[w], Proto.msg(19, "f", s.no, "n", n));
            // Example: human wolves 2 and 5; 2 picks 7, one vote of two, so 2 stays awaited; 5
            // picks 7, two equal votes, need is cleared and ask returns. A pick of 0 keeps the
            // wolf awaited, and bot wolves' prefilled picks must be matched too.
            if (n == 0 || votes.size() < asked.size() || new HashSet<>(votes.values()).size() > 1) need.add(s.no);
            else need.clear();
        } else if (t == 9 && alive(n)) {
            // The check result (16, b true for any wolf role) goes out as the answer arrives; bot
            // checks send nothing.
            checked.add(n);
            sendTo(s, Proto.msg(16, "n", n, "b", isWolf(seats[n].role), "ct", 3));
        }
        State.class.notifyAll();
    }

    /** The speaker buys more time: a card if left, else diamonds; everyone sees the new count (111). */
    private void moreTime(Seat s, State.User user, WebSocket ws) {
        // Only the seat whose own speech is running qualifies, since need holds just the speaker
        // during SPEAK_DONE.
        if (s == null || phase != Proto.SPEAK_DONE || !need.contains(s.no)) {
            Proto.send(ws, Proto.msg(107, "c", 1, "m", "非本人发言时间，不能使用加时卡", "w", 0, "err", 1));
        } else if (user.cards > 0 || user.coin >= TIME_CARD_PRICE) {
            // A time card is used first; diamonds are charged only when no card is left.
            if (user.cards > 0) user.cards--; else State.addCoin(user, -TIME_CARD_PRICE, "加时卡");
            Proto.send(ws, Proto.msg(113, "c", user.cards));
            Proto.send(ws, Proto.msg(116, "c", user.coin));
            int added = ps();
            // Example: phaseSeconds 5, millisPerSecond 1000, 4000 ms left: speechEnd moves 5000 ms
            // later and ct is 9. speak's wait is not notified; it wakes at the old end, rechecks
            // speechEnd and waits on.
            speechEnd += added * GameServer.millisPerSecond;
            broadcast(Proto.msg(111, "n", s.no, "a", added, "g", 0,
                    "ct", Math.max(0, (speechEnd - System.currentTimeMillis()) / GameServer.millisPerSecond)));
        } else {
            Proto.send(ws, Proto.msg(107, "c", 1, "m", "钻石不足", "w", 0, "err", 1));
        }
    }

    private void gift(Seat s, State.User user, WebSocket ws, int to, int giftId) {
        int price = Api.giftPrice(giftId);
        Seat target = seat(to);
        // An unknown gift (negative price) gets the same refusal text as too few diamonds; the
        // receiver's coupons rise by the full price.
        if (target == null || price < 0 || user.coin < price) {
            Proto.send(ws, Proto.msg(107, "c", 1, "m", target == null ? "没有这个玩家" : "钻石不足", "w", 0, "err", 1));
            return;
        }
        State.addCoin(user, -price, "送礼物");
        target.user.coupons += price;
        // Watchers send gifts as seat 0.
        ObjectNode from = s != null ? s.gameUser() : Proto.obj("p", 0, "n", user.name, "a", user.avatar, "i", user.id);
        // giftSeq numbers gifts within this room, starting at 1.
        broadcast(Proto.msg(115, "n", to, "g", giftId, "f", from, "c", 1, "s", ++giftSeq));
        Proto.send(ws, Proto.msg(116, "c", user.coin));
    }

    // ---------------------------------------------------------------- phases

    /** Opens a phase: bots and absent people act through bot, present people are awaited. */
    private Map<Integer, Integer> ask(int action, List<Seat> who, int seconds, ToIntFunction<Seat> bot)
            throws InterruptedException {
        open(action, who);
        for (Seat s : who) {
            // Only connected humans are awaited; absent humans get the built-in bot choice at
            // once.
            if (s.human && s.ws != null) {
                need.add(s.no);
                continue;
            }
            Integer forced = bots != null && !s.human ? bots.apply(action, s) : null;
            votes.put(s.no, forced != null ? forced : bot.applyAsInt(s));
            // For wolves, each prefilled pick is shown to the whole pack (19), as input does for a
            // human's pick.
            if (action == 8) for (Seat w : who) sendTo(w, Proto.msg(19, "f", s.no, "n", votes.get(s.no)));
        }
        long start = System.currentTimeMillis(), end = start + seconds * GameServer.millisPerSecond;
        // min keeps a phase open for at least one announced second (none when seconds is 0) even
        // when nobody is awaited.
        long min = start + Math.min(seconds, 1) * GameServer.millisPerSecond;
        // Example: seconds 5, millisPerSecond 1000: all bots, it returns after 1000 ms; a human
        // answering at 2300 ms ends it then; no answer ends it at 5000 ms. notifyAll from input
        // wakes the wait early for a recheck.
        for (long now = start; now < end && (!need.isEmpty() || now < min); now = System.currentTimeMillis()) {
            State.class.wait(Math.max(1, (need.isEmpty() ? min : end) - now));
        }
        // The phase closes before the copy, so a late answer cannot change the result.
        open(0, Collections.<Seat>emptyList());
        return new LinkedHashMap<>(votes);
    }

    private void open(int action, List<Seat> who) {
        phase = action;
        need.clear();
        asked.clear();
        // Closing (action 0) keeps votes so ask can copy them after closing.
        if (action != 0) votes.clear();
        for (Seat s : who) asked.add(s.no);
    }

    private int one(Map<Integer, Integer> answers, Seat s) {
        Integer n = answers.get(s.no);
        // A seat that did not answer gives 0, which later steps treat as no target since alive(0)
        // is false.
        return n == null ? 0 : n;
    }

    private void pause(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * GameServer.millisPerSecond;
        // A notifyAll during a pause only makes the loop wait out the remaining time.
        for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) State.class.wait(end - now);
    }

    private List<Seat> living(Predicate<Seat> p) {
        List<Seat> list = new ArrayList<>();
        for (int i = 1; i <= size; i++) if (!seats[i].dead && p.test(seats[i])) list.add(seats[i]);
        return list;
    }

    private int pick(Predicate<Seat> p) {
        List<Seat> c = living(p);
        // A random living seat passing p, or 0 when none does.
        return c.isEmpty() ? 0 : c.get(State.RND.nextInt(c.size())).no;
    }

    private Seat aliveRole(String role) {
        List<Seat> list = living(x -> role.equals(x.role));
        // The lowest-numbered living seat with that role.
        return list.isEmpty() ? null : list.get(0);
    }

    /** The most voted seats (sheriff counts 1.5); empty when nobody voted. */
    private List<Integer> top(Map<Integer, Integer> answers) {
        Map<Integer, Double> tally = new LinkedHashMap<>();
        double max = 0;
        for (Map.Entry<Integer, Integer> e : answers.entrySet()) {
            // Null, 0 and dead targets are not counted, so a map of only such answers gives an
            // empty list.
            if (e.getValue() == null || !alive(e.getValue())) continue;
            // Example: {1:4, 2:4, 3:6, 5:6} with sheriff 5 gives seat 4 a weight of 2 and seat 6 a
            // weight of 2.5, so the result is [6].
            double w = tally.getOrDefault(e.getValue(), 0d) + (e.getKey() == sheriff ? 1.5 : 1);
            tally.put(e.getValue(), w);
            max = Math.max(max, w);
        }
        List<Integer> result = new ArrayList<>();
        // Exact equality holds because sums of 1 and 1.5 are exact in binary floating point.
        for (Map.Entry<Integer, Double> e : tally.entrySet()) if (e.getValue() == max) result.add(e.getKey());
        Collections.sort(result);
        return result;
    }

    private void log(String title, String text) {
        // Night titles ("...夜") get the first colour; start, sheriff, day and end titles get the
        // second.
        review.add(Proto.obj("k", title, "m", text, "c", title.endsWith("夜") ? "#5b6bd6" : "#e0a030"));
    }

    @Override
    public void run() {
        synchronized (State.class) {
            try {
                // Everyone gets at most the longer of ten seconds and three announced phases to
                // come in.
                long end = System.currentTimeMillis() + Math.max(10000, 3L * ps() * GameServer.millisPerSecond);
                for (long now = System.currentTimeMillis(); !allIn(now) && now < end; now = System.currentTimeMillis()) {
                    // Within three seconds of the last connection, the wait ends when that grace
                    // ends so allIn can count waiting-room seats as settled; otherwise it sleeps
                    // until the deadline or a notifyAll.
                    State.class.wait(Math.max(1, (now < lastJoin + WAITING_ROOM_MS ? Math.min(end, lastJoin + WAITING_ROOM_MS) : end) - now));
                }
                // Humans still unconnected at the deadline do not stop the game; ask and speak
                // play them as bots. A failed ready check returns, and finally marks the room over
                // with win -1.
                if (inWaitingRoom() && !readyUp()) return;
                deal();
                while (!over) {
                    day++;
                    List<Seat> deaths = night();
                    // The sheriff election happens only on day 1 and only in 12-seat rooms.
                    if (day == 1 && size >= 12) election();
                    // dawn returns true when the game is over; talk returns false after a wolf
                    // blew up, which skips the vote. dayVote's result is not needed because the
                    // loop tests over, which gameOver sets.
                    if (!dawn(deaths) && talk()) dayVote();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Runs on every exit, so inroom stops reporting the room and hooks waiting on
                // State.class are woken.
                over = true;
                if (win == -2) win = -1;
                State.class.notifyAll();
            }
        }
    }

    /** Every person is connected, and in the game screen or (a while after the last one connected) in the waiting room. */
    private boolean allIn(long now) {
        // Example: A connects and sends 44, B connects at t but stays in the waiting room: allIn
        // is false until t + 3000 ms, then true. With no humans it is true at once.
        boolean settled = now >= lastJoin + WAITING_ROOM_MS;
        for (int i = 1; i <= size; i++) if (seats[i].human && (seats[i].ws == null || !seats[i].present && !settled)) return false;
        return true;
    }

    /** Someone connected is not in the game screen: the waiting room is shown, and holds the ready check. */
    private boolean inWaitingRoom() {
        // True when a connected human never reached the game screen, meaning someone sits in the
        // waiting room.
        for (int i = 1; i <= size; i++) if (seats[i].human && seats[i].ws != null && !seats[i].present) return true;
        return false;
    }

    /** The waiting room's ready check (35): bots, who is in the game screen and who is still ready from the
     *  match are ready at once (37), the others send 36; 34 when time runs out. */
    private boolean readyUp() throws InterruptedException {
        long end = System.currentTimeMillis() + 3L * ps() * GameServer.millisPerSecond;
        broadcast(Proto.msg(35, "ct", 3 * ps()));
        open(36, living(x -> true));
        for (Seat s : living(x -> true)) {
            // A disconnected human also has present and ready false, so he is awaited and can pass
            // only by reconnecting and sending 36.
            if (s.human && !s.present && !s.ready) need.add(s.no);
            else broadcast(Proto.msg(37, "n", s.no, "f", s.no));
        }
        for (long now = System.currentTimeMillis(); now < end && !need.isEmpty(); now = System.currentTimeMillis()) {
            State.class.wait(end - now);
        }
        boolean all = need.isEmpty();
        open(0, Collections.<Seat>emptyList());
        // On timeout 34 is broadcast and run gives up the room.
        if (!all) broadcast(Proto.msg(34));
        return all;
    }

    private void deal() throws InterruptedException {
        started = true;
        scene = "n";
        broadcast(gameStart());
        pause(1);
        for (int i = 1; i <= size; i++) {
            // Each seat learns only its own card (5); humans also get their time-card count (113).
            sendTo(seats[i], Proto.msg(5, "n", i, "r", seats[i].role, "ct", 5));
            if (seats[i].human) sendTo(seats[i], Proto.msg(113, "c", seats[i].user.cards));
        }
        log("开始", size + "人局开始，狼人是" + tellWolves() + "号");
        // Five announced seconds, whatever phaseSeconds is.
        pause(5);
    }

    /** The wolves see each other (135); returns their seats. */
    private List<Integer> tellWolves() {
        List<Integer> wolves = new ArrayList<>();
        List<String> wolfRoles = new ArrayList<>();
        for (Seat w : living(x -> isWolf(x.role))) {
            wolves.add(w.no);
            wolfRoles.add(w.role);
        }
        // Every living wolf gets the same seat list and the matching role list.
        for (int w : wolves) sendTo(seats[w], Proto.msg(135, "n", wolves, "r", wolfRoles));
        return wolves;
    }

    private ObjectNode gameStart() {
        int[] c = new int[6];
        // Any wolf role counts as w, S, D, H and G count as themselves, all other roles as v; e.g.
        // the C-d set gives w4 s1 d1 h1 g0 v5, its M counted among v.
        for (int i = 1; i <= size; i++) c["WSDHGV".indexOf(isWolf(seats[i].role) ? "W" : "SDHG".contains(seats[i].role) ? seats[i].role : "V")]++;
        return Proto.msg(30, "w", c[0], "s", c[1], "d", c[2], "h", c[3], "g", c[4], "v", c[5]);
    }

    private List<Seat> night() throws InterruptedException {
        scene = "n";
        int p = ps();
        // The night is announced as five phases long.
        broadcast(Proto.msg(6, "d", day, "ct", 5 * p));
        String title = "第" + day + "夜";
        if (day == 1) {
            rob(p, title);
            cupid(p, title);
        }
        Seat guard = aliveRole("G"), witch = aliveRole("D"), seer = aliveRole("S");
        int guarded = 0;
        if (guard != null) {
            sendTo(guard, Proto.msg(53, "n", lastGuard, "ct", p));
            // The bot guard avoids last night's seat; a human's answer is taken as given, and
            // lastGuard stores it even when it is 0.
            guarded = one(ask(54, Collections.singletonList(guard), p, g -> pick(x -> x.no != lastGuard)), guard);
            lastGuard = guarded;
        }
        List<Seat> wolves = living(x -> isWolf(x.role));
        for (Seat w : wolves) sendTo(w, Proto.msg(20, "ct", p));
        List<Integer> target = top(ask(8, wolves, p, w -> pick(x -> !isWolf(x.role))));
        // Wolf picks go through top, so a sheriff wolf weighs 1.5; a tie is broken at random and
        // no valid pick means no kill.
        int killed = target.isEmpty() ? 0 : target.get(State.RND.nextInt(target.size()));
        log(title, killed > 0 ? "狼人刀了" + killed + "号" : "狼人空刀");
        int second = youngerBrother(p, title);
        boolean saved = false;
        int poisoned = 0;
        if (witch != null) {
            // With the antidote gone the witch is told 0 and is not asked to save.
            final int k = antidote ? killed : 0;
            sendTo(witch, Proto.msg(17, "n", k, "s", k == witch.no ? 1 : 0, "ct", p));
            // The bot witch saves only on night 1 and never herself; a save naming the witch's own
            // seat does not count.
            if (k > 0) saved = one(ask(10, Collections.singletonList(witch), p, w -> day == 1 && k != w.no ? k : 0), witch) == k
                    && k != witch.no;
            if (saved) {
                antidote = false;
                log(title, "女巫救了" + k + "号");
            } else if (poison) {
                sendTo(witch, Proto.msg(18, "ct", p));
                poisoned = one(ask(12, Collections.singletonList(witch), p,
                        w -> State.RND.nextInt(4) == 0 ? pick(x -> x != w) : 0), witch);
                // A dead or 0 target leaves the poison unused.
                if (alive(poisoned)) {
                    poison = false;
                    log(title, "女巫毒了" + poisoned + "号");
                } else {
                    poisoned = 0;
                }
            }
        }
        if (seer != null) {
            sendTo(seer, Proto.msg(21, "ct", p));
            int c = one(ask(9, Collections.singletonList(seer), p, s -> pick(x -> x != s && !checked.contains(x.no))), seer);
            if (alive(c)) log(title, "预言家查验" + c + "号是" + (isWolf(seats[c].role) ? "狼人" : "好人"));
            // A connected seer gets three seconds to read the 16 that input sent.
            if (alive(c) && seer.ws != null) pause(3);
        }
        int bought = blackMarket(p, title);
        Set<Integer> dead = new LinkedHashSet<>();
        // The wolves' victim dies unless exactly one of save and guard covers him: guarded only,
        // he lives; saved and guarded, he dies.
        if (killed > 0 && saved == (guarded == killed)) dead.add(killed);
        // The younger brother's kill is stopped only by the guard; the witch never heard of it.
        if (second > 0 && second != guarded) dead.add(second);
        for (int x : new int[]{poisoned, bought}) {
            if (x == 0) continue;
            dead.add(x);
            // Marked poisoned, such a seat cannot shoot in afterDeath.
            seats[x].poisoned = true;
        }
        List<Seat> list = new ArrayList<>();
        for (int i = 1; i <= size; i++) if (dead.contains(i)) list.add(seats[i]);
        return list;
    }

    /** Night 1: the robber takes one of the cards no seat was dealt (128, 130, 131); a wolf card makes him a wolf. */
    private void rob(int p, String title) throws InterruptedException {
        Seat r = aliveRole("R");
        if (r == null) return;
        robber = r.no;
        sendTo(r, Proto.msg(128, "c", 1, "r", spare, "ct", p));
        int pick = one(ask(130, Collections.singletonList(r), p, x -> 1 + State.RND.nextInt(spare.size())), r);
        // No answer (0) gives index 0, the first spare card; the dealt R card is not added to
        // spare.
        r.role = spare.get(Math.max(0, pick - 1));
        sendTo(r, Proto.msg(131, "r", r.role, "f", 1));
        log(title, "盗贼选择了" + name(r.role));
        // The pack is told again so the new wolf and the others see each other.
        if (isWolf(r.role)) tellWolves();
    }

    /** Night 1: cupid picks two lovers (132, a 133 for each); cupid and the lovers see them and their roles (134). */
    private void cupid(int p, String title) throws InterruptedException {
        Seat c = aliveRole("C");
        if (c == null) return;
        sendTo(c, Proto.msg(132, "ct", p));
        // ask only holds the phase open; the lovers come from 133 through input, and the bot
        // answer is ignored.
        ask(133, Collections.singletonList(c), p, x -> 0);
        while (lovers.size() < 2) lovers.add(pick(x -> !lovers.contains(x.no)));
        Map<Integer, String> pair = new LinkedHashMap<>();
        for (int l : lovers) pair.put(l, seats[l].role);
        // The set keeps cupid from getting 134 twice when he is a lover.
        for (Seat s : new LinkedHashSet<>(Arrays.asList(c, seats[lovers.get(0)], seats[lovers.get(1)]))) sendTo(s, Proto.msg(134, "r", pair));
        log(title, "丘比特选择" + lovers.get(0) + "号和" + lovers.get(1) + "号成为情侣");
    }

    /** The night after the big brother is out, the younger one kills alone, once (80 to all, 81 to him, 8). */
    private int youngerBrother(int p, String title) throws InterruptedException {
        Seat younger = aliveRole("Y");
        boolean bigOut = false;
        // True once any seat holding B has died.
        for (int i = 1; i <= size; i++) bigOut |= "B".equals(seats[i].role) && seats[i].dead;
        if (younger == null || !bigOut || brotherKilled) return 0;
        brotherKilled = true;
        broadcast(Proto.msg(80, "ct", p));
        sendTo(younger, Proto.msg(81, "ct", p));
        // As the only asked wolf, any nonzero answer from him is unanimous and ends the wait at
        // once.
        int killed = one(ask(8, Collections.singletonList(younger), p, y -> pick(x -> !isWolf(x.role))), younger);
        if (!alive(killed)) return 0;
        log(title, "狼弟杀了" + killed + "号");
        return killed;
    }

    /**
     * The black marketeer gives one item a game (84, 85; 86 to him, 87 to the receiver). A crystal ball
     * or poison is used that night (88 then 9, 89 then 12), a gun when its holder dies (90, see afterDeath).
     * Returns the seat poisoned with the item, or 0.
     */
    private int blackMarket(int p, String title) throws InterruptedException {
        Seat m = aliveRole("M");
        List<String> items = Arrays.asList("S", "D", "H");
        if (m != null && !gifted) {
            sendTo(m, Proto.msg(84, "g", items, "ct", p));
            item = items.get(State.RND.nextInt(items.size()));
            // A human's 85 replaces the random item with its r; an r other than S, D or H gives no
            // gift and leaves gifted false, so he is asked again the next night.
            int to = one(ask(Proto.BM_VOTE, Collections.singletonList(m), p, x -> pick(y -> y != x)), m);
            if (alive(to) && items.contains(item)) {
                gifted = true;
                seats[to].gift = item;
                sendTo(m, Proto.msg(86, "n", to, "g", item, "ct", 3));
                sendTo(seats[to], Proto.msg(87, "g", item, "ct", 3));
                log(title, "黑市商人把" + (item.equals("S") ? "水晶球" : item.equals("D") ? "毒药" : "猎枪") + "送给了" + to + "号");
            }
        }
        int poisoned = 0;
        // One item a game means at most one holder here; a ball or poison is used the night it is
        // given, and gift is cleared first so it works once.
        for (Seat h : living(x -> "S".equals(x.gift) || "D".equals(x.gift))) {
            boolean ball = "S".equals(h.gift);
            h.gift = null;
            sendTo(h, Proto.msg(ball ? 88 : 89, "c", 1, "ct", p));
            int n = one(ask(ball ? 9 : 12, Collections.singletonList(h), p, x -> pick(y -> y != x)), h);
            if (!alive(n)) continue;
            if (ball && h.ws != null) pause(3);
            if (!ball) poisoned = n;
            log(title, h.no + "号用" + (ball ? "水晶球查验了" : "毒药毒了") + n + "号");
        }
        return poisoned;
    }

    private void election() throws InterruptedException {
        scene = "p";
        int p = ps();
        broadcast(Proto.msg(55, "ct", p));
        // Bots run with chance one in three; humans may change their answer while the phase is
        // open.
        Map<Integer, Integer> runs = ask(56, living(x -> true), p, s -> State.RND.nextInt(3) == 0 ? 1 : 0);
        candidates.clear();
        quits.clear();
        for (Map.Entry<Integer, Integer> e : runs.entrySet()) if (e.getValue() == 1) candidates.add(e.getKey());
        broadcast(Proto.msg(67, "p", candidates, "ct", p));
        int alive = living(x -> true).size();
        // Nobody running, or everyone running, ends the election without a sheriff (59 f 0 or 1).
        if (candidates.isEmpty() || candidates.size() == alive) {
            broadcast(Proto.msg(59, "f", candidates.isEmpty() ? 0 : 1, "ct", 3));
            pause(3);
            return;
        }
        electionTalk = true;
        List<Integer> speakers = new ArrayList<>(candidates);
        for (int i = 0; i < speakers.size(); i++) {
            // Candidates speak in their original order, skipping those who withdrew, and the next
            // seat announced may be one who withdraws later.
            if (candidates.contains(speakers.get(i))) speak(seats[speakers.get(i)], 14, i + 1 < speakers.size() ? speakers.get(i + 1) : 0);
        }
        electionTalk = false;
        // Withdrawals can leave one candidate, elected unopposed, or none.
        if (candidates.size() <= 1) {
            sheriff = candidates.isEmpty() ? 0 : candidates.get(0);
            broadcast(Proto.msg(59, "f", sheriff > 0 ? 3 : 0, "r", candidates, "n", sheriff, "ct", 3));
            pause(3);
            return;
        }
        for (int round = 0; round < 2; round++) {
            // Voters are living seats neither running nor withdrawn; in the run-off former
            // candidates who lost may vote.
            List<Integer> cannot = new ArrayList<>(candidates), voters = new ArrayList<>();
            cannot.addAll(quits);
            for (Seat s : living(x -> !cannot.contains(x.no))) voters.add(s.no);
            broadcast(Proto.msg(57, "p", candidates, "q", quits, "v", voters, "ct", p));
            final List<Integer> pool = new ArrayList<>(candidates);
            Map<Integer, Integer> v = ask(58, living(x -> voters.contains(x.no)), p, s -> pool.get(State.RND.nextInt(pool.size())));
            // Votes for a seat outside the candidates are dropped.
            v.values().removeIf(n -> !pool.contains(n));
            List<Integer> result = top(v);
            // f 3 elects the single top seat; a tie in the first round gives f 2 and a run-off
            // among the tied; no votes, or a second tie, give f 4 and no sheriff.
            int f = result.size() == 1 ? 3 : round == 0 && !result.isEmpty() ? 2 : 4;
            if (f == 3) sheriff = result.get(0);
            broadcast(Proto.msg(59, "f", f, "v", v, "r", result, "n", sheriff, "ct", 8));
            log("警长", f == 3 ? sheriff + "号当选警长" : "警长竞选平票" + result);
            pause(8);
            if (f != 2) break;
            candidates.clear();
            candidates.addAll(result);
        }
    }

    /** Morning: deaths, last words, shots and badge. True when the game is over. */
    private boolean dawn(List<Seat> deaths) throws InterruptedException {
        scene = "d";
        List<Integer> nos = new ArrayList<>();
        for (Seat s : deaths) nos.add(s.no);
        broadcast(Proto.msg(7, "d", day, "k", nos, "s", 0, "f", 0, "n", 0, "ct", 3));
        log("第" + day + "天", nos.isEmpty() ? "平安夜" : "昨晚死亡：" + nos);
        // die also kills a living lover partner.
        for (Seat s : deaths) die(s);
        pause(3);
        if (gameOver()) return true;
        for (Seat s : deaths) {
            // Last words are given only for deaths of the first night.
            if (day == 1) speak(s, 24, 0);
            // Shots and badge are handled per death in seat order; a true result ends the morning
            // at once.
            if (afterDeath(s)) return true;
        }
        return false;
    }

    /** A death; a lover's partner dies with them (77), without a shot and losing the badge. */
    private void die(Seat s) {
        s.dead = true;
        sendTo(s, Proto.msg(42, "n", s.no));
        int i = lovers.indexOf(s.no);
        // lovers holds two seats, so 1 - i is the other one.
        Seat partner = i < 0 ? null : seats[lovers.get(1 - i)];
        if (partner == null || partner.dead) return;
        partner.poisoned = true;
        broadcast(Proto.msg(77, "n", Collections.emptyList(), "w", 1, "l", partner.no, "ct", 3));
        log("第" + day + "天", partner.no + "号殉情");
        // A partner who held the badge loses it without a hand-over; the recursion then stops
        // because the first seat is already dead.
        if (partner.no == sheriff) {
            sheriff = 0;
            broadcast(Proto.msg(63, "f", partner.no, "n", 0, "ct", 3));
        }
        die(partner);
    }

    /** Hunter, wolf king or gun holder's shot and badge hand-over of a seat that just died. True when over. */
    private boolean afterDeath(Seat s) throws InterruptedException {
        int p = ps();
        boolean gun = "H".equals(s.gift);
        // The gun takes precedence over the role (90 and 78, not 22 and 23); any poisoned seat,
        // whether by witch, item or love, cannot shoot.
        if ((gun || "H".equals(s.role) || "K".equals(s.role)) && !s.poisoned) {
            sendTo(s, gun ? Proto.msg(90, "c", 1, "ct", p) : Proto.msg(22, "n", s.no, "ct", p));
            int target = one(ask(13, Collections.singletonList(s), p, h -> pick(x -> x != h)), s);
            if (alive(target)) {
                broadcast(Proto.msg(gun ? 78 : 23, "f", s.no, "n", target, "ct", 3));
                log("第" + day + "天", s.no + "号开枪带走" + target + "号");
                die(seats[target]);
                pause(3);
                // The target may shoot in turn; returning true here skips the badge hand-over.
                if (gameOver() || afterDeath(seats[target])) return true;
            }
        }
        if (s.no == sheriff) {
            // Everyone but the dying sheriff, watchers included, hears 61; he alone gets 62.
            for (int i = 1; i <= size; i++) if (i != sheriff) sendTo(seats[i], Proto.msg(61, "ct", p));
            for (WebSocket w : watchers) Proto.send(w, Proto.msg(61, "ct", p));
            sendTo(s, Proto.msg(62, "ct", p));
            int to = one(ask(64, Collections.singletonList(s), p, x -> pick(y -> true)), s);
            // The badge goes to the answer if that seat is alive, else it is destroyed (0).
            sheriff = alive(to) ? to : 0;
            broadcast(Proto.msg(63, "f", s.no, "n", sheriff, "ct", 3));
            pause(3);
        }
        return gameOver();
    }

    private void speak(Seat s, int type, int next) throws InterruptedException {
        Integer forced = bots != null && !s.human ? bots.apply(Proto.SPEAK_DONE, s) : null;
        // With phaseSeconds 5 a connected human speaks up to 15 seconds and a bot 2 (or the hook's
        // value); a disconnected human speaks as a bot.
        int secs = s.human && s.ws != null ? 3 * ps() : forced != null ? forced : Math.min(2, ps());
        broadcast(Proto.msg(type, "n", s.no, "x", next, "ct", secs));
        open(Proto.SPEAK_DONE, Collections.singletonList(s));
        // The speech ends early when the speaker sends SPEAK_DONE or a wolf blows up.
        need.add(s.no);
        speechEnd = System.currentTimeMillis() + secs * GameServer.millisPerSecond;
        for (long now = System.currentTimeMillis(); now < speechEnd && !need.isEmpty(); now = System.currentTimeMillis()) {
            State.class.wait(speechEnd - now);
        }
        open(0, Collections.<Seat>emptyList());
    }

    /** The day's speeches, in the order the sheriff picks. False when a wolf blew himself up. */
    private boolean talk() throws InterruptedException {
        int dir = 1, first = 1;
        if (alive(sheriff)) {
            // Neighbours wrap: sheriff 1 in a 12-seat room gives l 12 and r 2.
            int l = sheriff == 1 ? size : sheriff - 1, r = sheriff == size ? 1 : sheriff + 1;
            broadcast(Proto.msg(70, "l", l, "r", r, "ct", ps()));
            int d = one(ask(Proto.SPEAK_ORDER, Collections.singletonList(seats[sheriff]), ps(),
                    s -> State.RND.nextBoolean() ? 1 : -1), seats[sheriff]);
            // Any answer except a negative one, no answer included, gives the ascending direction.
            dir = d < 0 ? -1 : 1;
            first = sheriff + dir;
        }
        List<Seat> order = new ArrayList<>();
        for (int i = 0, no = first; i < size; i++, no += dir) {
            // The 2 * size offset keeps the index positive; with size 12, no 0 gives seat 12 and
            // no 13 gives seat 1.
            Seat s = seats[(no - 1 + 2 * size) % size + 1];
            if (!s.dead && s.no != sheriff) order.add(s);
        }
        // The sheriff speaks last.
        if (alive(sheriff)) order.add(seats[sheriff]);
        exploded = 0;
        for (int i = 0; i < order.size(); i++) {
            dayTalk = true;
            speak(order.get(i), 14, i + 1 < order.size() ? order.get(i + 1).no : 0);
            dayTalk = false;
            if (exploded > 0) {
                broadcast(Proto.msg(69, "n", exploded, "ct", 3));
                log("第" + day + "天", exploded + "号狼人自爆");
                die(seats[exploded]);
                pause(3);
                // A blown-up wolf can still shoot (wolf king) and pass the badge; the day vote is
                // then skipped.
                if (!gameOver()) afterDeath(seats[exploded]);
                return false;
            }
        }
        return true;
    }

    /** The day vote (with one run-off among a tie). True when the game is over. */
    private boolean dayVote() throws InterruptedException {
        List<Integer> pool = new ArrayList<>();
        for (int round = 0; round < 2; round++) {
            final List<Integer> choices = new ArrayList<>(pool);
            broadcast(Proto.msg(25, "v", pool, "ct", ps()));
            // A revealed idiot cannot vote, nor can the tied seats in the run-off; first-round
            // bots never pick themselves and wolves avoid wolves, run-off bots pick among the
            // tied.
            Map<Integer, Integer> v = ask(26, living(x -> !choices.contains(x.no) && !x.revealed), ps(), s -> choices.isEmpty()
                    ? pick(x -> x != s && !(isWolf(s.role) && isWolf(x.role))) : choices.get(State.RND.nextInt(choices.size())));
            // Example: {1:3, 2:3, 4:5, 5:5} with sheriff 4 tallies 3 at 2 and 5 at 2.5, so seat 5
            // is out.
            v.values().removeIf(n -> n == null || n == 0);
            List<Integer> result = top(v);
            broadcast(Proto.msg(27, "v", v, "r", result, "ct", 8));
            log("第" + day + "天", result.size() == 1 ? result.get(0) + "号被投票处决" : result.isEmpty() ? "无人出局" : "平票" + result);
            pause(8);
            if (result.size() == 1) {
                Seat out = seats[result.get(0)];
                // The idiot survives his first execution by revealing himself, and the day ends.
                if ("F".equals(out.role) && !out.revealed) {
                    out.revealed = true;
                    broadcast(Proto.msg(76, "n", out.no, "r", "F", "w", 1, "ct", 3));
                    pause(3);
                    return false;
                }
                die(out);
                if (gameOver()) return true;
                // Last words follow the game-over check, so a finishing execution has none.
                speak(out, 24, 0);
                return afterDeath(out);
            }
            // Nobody voted, nobody is out; a tie moves to one run-off, and a second tie also ends
            // with nobody out.
            if (result.isEmpty()) return false;
            pool = result;
        }
        return false;
    }

    /** Lovers of both camps play for themselves, with cupid. */
    private boolean loverSide(Seat s) {
        // Only lovers of different camps make a third side, with cupid; same-camp lovers leave
        // everyone in their own camp.
        return lovers.size() == 2 && isWolf(seats[lovers.get(0)].role) != isWolf(seats[lovers.get(1)].role)
                && (lovers.contains(s.no) || "C".equals(s.role));
    }

    private boolean won(Seat s) {
        // Example: win 1 gives the win to every non-wolf outside the lovers' side; win 0 to every
        // wolf outside it.
        return win == 3 ? loverSide(s) : !loverSide(s) && isWolf(s.role) == (win == 0);
    }

    /**
     * Ends the game when a side has won: the good side when the wolves are all dead, the wolves when all
     * villagers or all gods are (cupid counts as a villager); while lovers of both camps live, only they
     * (3) when everyone outside their side is dead.
     */
    private boolean gameOver() {
        if (over) return true;
        // All three counts leave out the lovers' side, so cupid and mixed lovers never count as
        // villagers or gods.
        int wolves = living(x -> isWolf(x.role) && !loverSide(x)).size();
        int villagers = living(x -> ("V".equals(x.role) || "C".equals(x.role)) && !loverSide(x)).size();
        int gods = living(x -> !isWolf(x.role) && !"V".equals(x.role) && !"C".equals(x.role) && !loverSide(x)).size();
        boolean loversAlive = !living(x -> loverSide(x) && lovers.contains(x.no)).isEmpty();
        // While mixed lovers live the game ends only when nobody outside their side is left;
        // otherwise it ends once wolves, villagers or gods reach zero.
        if (loversAlive ? wolves + villagers + gods > 0 : wolves > 0 && villagers > 0 && gods > 0) return false;
        // Wolves are checked first, so a board with no wolves and no villagers is a good-side win.
        win = loversAlive ? 3 : wolves == 0 ? 1 : 0;
        over = true;
        scene = "o";
        List<List<String>> rows = new ArrayList<>();
        {
            for (int i = 1; i <= size; i++) {
                Seat s = seats[i];
                boolean won = won(s);
                // Winners get 10 experience and losers 5; cups change only in area R, +10 or -5.
                int exp = won ? 10 : 5, cup = "R".equals(area) ? (won ? 10 : -5) : 0;
                rows.add(Arrays.asList(String.valueOf(i), s.role, s.user.name, String.valueOf(exp), won ? "1" : "0"));
                if (!s.human) continue;
                State.User u = s.user;
                u.exp += exp;
                // Cups never fall below 0, and highCup follows the new value.
                u.cup = Math.max(0, u.cup + cup);
                u.highCup = Math.max(u.highCup, u.cup);
                // Every human gets an entry each game, 0 outside R, so the last element is this
                // game's change that 79 reports.
                u.lastCups.add(cup);
                if (won) {
                    u.totalWin++;
                    if (win == 3) u.lWin++; else if (isWolf(s.role)) u.wWin++; else u.hWin++;
                }
                // History is kept newest first.
                u.history.add(0, Proto.obj("cup", cup, "number", i, "role", s.role, "end_at", System.currentTimeMillis() / 1000,
                        "win", won ? 1 : 0, "exp", exp, "internal_id", id, "game_flag", flag, "game_type", area));
            }
        }
        log("结束", win == 3 ? "情侣胜利" : win == 1 ? "好人胜利" : "狼人胜利");
        // Robber and lovers are revealed only when one was dealt or chosen.
        if (robber > 0 || !lovers.isEmpty()) broadcast(Proto.msg(137, "l", lovers, "r", robber));
        broadcast(Proto.msg(28, "r", rows, "w", win, "ct", 0));
        for (int i = 1; "R".equals(area) && i <= size; i++) {
            if (seats[i].human) sendTo(seats[i], Proto.msg(79, "c", seats[i].user.lastCups.get(seats[i].user.lastCups.size() - 1)));
        }
        broadcast(Proto.msg(91, "r", review));
        return true;
    }

    // ---------------------------------------------------------------- views

    /** ImageRecoveryMessage (52) of the room (scene m while waiting), as seen from seat me (null for a watcher). */
    private ObjectNode recovery(Seat me) {
        List<ObjectNode> users = new ArrayList<>();
        Set<String> roles = new LinkedHashSet<>();
        for (int i = 1; i <= size; i++) {
            Seat s = seats[i];
            roles.add(s.role);
            // Roles show to all after the end; during the game a seat sees its own and a wolf sees
            // every wolf; before the deal none show.
            boolean known = over || started && (s == me || me != null && isWolf(me.role) && isWolf(s.role));
            users.add(Proto.obj("i", s.user.id, "n", i, "y", s == me ? 1 : 0, "a", s.user.avatar, "e", s.user.name,
                    "r", known ? s.role : "", "d", s.dead ? 1 : s.human && s.ws == null ? 2 : 0));
        }
        State.User u = me != null ? me.user : null;
        // r is w only when wolves won; any other finished result, lovers and -1 included, gives h.
        return Proto.msg(52, "gf", flag, "n", scene, "r", over ? (win == 0 ? "w" : "h") : "", "d", day, "u", users,
                "e", candidates, "j", sheriff, "m", Proto.obj("a", "$", "p", "$"), "g", area, "a", 0,
                "ro", roles, "h", gameStart(), "z", u != null ? u.coin : 0, "q", 0, "c", u != null ? u.cards : 0);
    }

    /** The entry of /werewolf/game/list and /werewolf/game/search. */
    ObjectNode card() {
        List<String> avatars = new ArrayList<>();
        for (int i = 1; i <= size; i++) avatars.add(seats[i].user.avatar);
        return Proto.obj("rid", id, "num", size, "game_type", area, "game_flag", flag, "ts", createdAt, "avatars", avatars);
    }

    /** GameReview of /round/detail/{room_id}. */
    ObjectNode detail(State.User viewer) {
        List<ObjectNode> users = new ArrayList<>();
        // mywin stays -1 when the viewer has no seat; every role is shown whatever the viewer.
        int mywin = -1;
        for (int i = 1; i <= size; i++) {
            Seat s = seats[i];
            if (viewer != null && s.user.id == viewer.id) mywin = won(s) ? 1 : 0;
            users.add(Proto.obj("i", s.user.id, "n", i, "y", viewer != null && s.user.id == viewer.id ? 1 : 0,
                    "a", s.user.avatar, "e", s.user.name, "r", s.role, "d", s.dead ? 1 : 0));
        }
        return Proto.obj("users", users, "detail", review, "win", win, "last_police", sheriff, "game_type", area,
                "game_flag", flag, "last_day", day, "win_type", 0, "mywin", mywin, "room_id", id,
                "lovers", lovers, "robber", robber);
    }
}
