/*
 * Shared base for the quiz screens, adding reportScoreToServer, which posts a score through the
 * account loader wrapped by wrapRequest and ignores the success payload.
 */
package qsbk.app.werewolf.ui.question;

import org.json.JSONObject;

import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;

public abstract class QuestionBaseActivity extends ScreenShotListenActivity {

    protected void reportScoreToServer(int score) {
        wrapRequest(ApiManager.getInstance().getAccountLoader().postAnswerPoint(score))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject data) {
                    }
                });
    }
}
