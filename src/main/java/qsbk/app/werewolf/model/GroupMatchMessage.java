package qsbk.app.werewolf.model;

/**
 * The team leader starts matching the team in an area.
 */
public class GroupMatchMessage extends MatchMessage {
    public GroupMatchMessage(String area) {
        super(1021, 0, area, null);
    }

    public static GroupMatchMessage create(String area) {
        return new GroupMatchMessage(area);
    }
}
