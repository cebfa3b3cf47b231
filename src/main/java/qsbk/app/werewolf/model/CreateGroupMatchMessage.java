package qsbk.app.werewolf.model;

/**
 * Creates a team in an area; the server answers with the team info (1015).
 */
public class CreateGroupMatchMessage extends MatchMessage {
    public CreateGroupMatchMessage(String area, int[] pings) {
        super(1012, 0, area, pings);
    }

    public static CreateGroupMatchMessage create(String area, int[] pings) {
        return new CreateGroupMatchMessage(area, pings);
    }
}
