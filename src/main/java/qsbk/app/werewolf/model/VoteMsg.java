/*
 * Outgoing action messages, each pairing an action code with a target seat number. The static
 * factories fix the code for each game action. Some of them return other BaseMessage subclasses,
 * for private-room and black-market actions, so callers must accept BaseMessage from those.
 */
package qsbk.app.werewolf.model;

public class VoteMsg extends Message {
    public VoteMsg() {
    }

    public VoteMsg(int action, int num) {
        super(action, num);
    }

    public static VoteMsg createWolfKillMessage(int num) {
        return new VoteMsg(8, num);
    }

    public static VoteMsg createSeerCheckMessage(int num) {
        return new VoteMsg(9, num);
    }

    public static VoteMsg createDoctorKillMessage(int num) {
        return new VoteMsg(12, num);
    }

    public static VoteMsg createDoctorSaveMessage(int num) {
        return new VoteMsg(10, num);
    }

    public static VoteMsg createVoteKillMessage(int num) {
        return new VoteMsg(26, num);
    }

    public static VoteMsg createHunterKillMessage(int num) {
        return new VoteMsg(13, num);
    }

    /**
     * Generic factory for actions that need no target; the seat number is sent as 0.
     */
    public static VoteMsg create(int action) {
        return new VoteMsg(action, 0);
    }

    public static VoteMsg createGameReadyMessage(int num) {
        return new VoteMsg(36, num);
    }

    public static VoteMsg createGuardProtectMessage(int num) {
        return new VoteMsg(54, num);
    }

    public static VoteMsg createToRunForSheriffMessage(int num) {
        return new VoteMsg(56, num);
    }

    public static VoteMsg createRunForSheriffVoteToMessage(int num) {
        return new VoteMsg(58, num);
    }
    public static VoteMsg createSheriffHandleBadgeVoteToMessage(int num) {
        return new VoteMsg(64, num);
    }
    public static VoteMsg createCupidChooseLoverMessage(int num) {
        return new VoteMsg(133, num);
    }

    /**
     * Returns a BaseMessage with no seat number, unlike the VoteMsg factories.
     */
    public static BaseMessage createWolfSuicideMessage() {
        return new BaseMessage(68);
    }

    /**
     * Delegates to BlackMarketeerVoteMessage2, which carries the role name as well as the seat
     * number.
     */
    public static VoteMsg createBlackMarketeerVoteToMessage(int num,String role) {
        return new BlackMarketeerVoteMessage2(num,role);
    }

    /**
     * Delegates to PrivateRoomPrepareMessage, passing on the ready flag.
     */
    public static BaseMessage createPrivateRoomPrepareMessage(boolean ready) {
        return new PrivateRoomPrepareMessage(ready);
    }

    public static BaseMessage createPrivateRoomExitMessage() {
        return new BaseMessage(98);
    }

    public static BaseMessage createPrivateRoomDeleteMessage() {
        return new BaseMessage(105);
    }

    public static BaseMessage createPrivateRoomStartGameMessage() {
        return new BaseMessage(100);
    }
}
