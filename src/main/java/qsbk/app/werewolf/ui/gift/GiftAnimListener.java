/*
 * Callbacks for gift animations: a small animation being shown, a large animation ending, a check
 * for message overload or a low-end device, and taps on a sender's avatar.
 */
package qsbk.app.werewolf.ui.gift;

import qsbk.app.werewolf.model.GameUser;
import qsbk.app.werewolf.model.GiftMessage;

public interface GiftAnimListener {

    void onShowSmallGiftAnim(GiftMessage message);

    void onLargeAnimEnd(GiftMessage message);

    boolean isMessageOverloadOrLowDevice();

    void onAnimAvatarClick(GameUser sendUser);
}
