/*
 * Sheriff-election vote result whose noSheriffReason code selects the outcome text.
 * Message.getContent appends that text after the vote tally.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ThemeResources;

public class RunForSheriffVoteResultMessage extends VoteResultMessage {
    /**
     * The outcome code: 0 means nobody ran, 1 means everyone ran, 2 means a first tie, 3 means a
     * winner was chosen and 4 means a second tie.
     */
    @JsonProperty("f")
    public int noSheriffReason;

    @JsonIgnore
    public boolean isNobodyRunFor() {
        return noSheriffReason == 0;
    }

    @JsonIgnore
    public boolean isAllRunFor() {
        return noSheriffReason == 1;
    }

    @JsonIgnore
    public boolean isRunForFirstDraw() {
        return noSheriffReason == 2;
    }

    @JsonIgnore
    public boolean isRunForResult() {
        return noSheriffReason == 3;
    }

    @JsonIgnore
    public boolean isRunForSecondDraw() {
        return noSheriffReason == 4;
    }

    @JsonIgnore
    public String getResult() {
        String result = null;
        if (isNobodyRunFor()) {
            result = ThemeResources.getRealResStr(R.string.run_for_sheriff_result_1);
        } else if (isAllRunFor()) {
            result = ThemeResources.getRealResStr(R.string.run_for_sheriff_result_2);
        } else if (isRunForFirstDraw()) {
            result = ThemeResources.getRealResStr(R.string.run_for_sheriff_result_3, AppHelper.formatPlayers(this.result));
        } else if (isRunForResult()) {
            result = ThemeResources.getRealResStr(R.string.run_for_sheriff_result_4, getPlayerName(number));
        } else if (isRunForSecondDraw()) {
            result = ThemeResources.getRealResStr(R.string.run_for_sheriff_result_5);
        }
        return result;
    }
}
