/*
 * Base click listener that plays the button-press sound with every click and forwards the click to
 * onClicked; on API 18 and below the handler runs before the sound, and above that the sound comes
 * first.
 */
package qsbk.app.werewolf.widget;

import android.os.Build;
import android.view.View;

import qsbk.app.werewolf.utils.WerewolfMusicManager;

public abstract class SoundClickListener implements View.OnClickListener{

    @Override
    public void onClick(View v){
        if(Build.VERSION.SDK_INT <= 18){
            onClicked(v);
            WerewolfMusicManager.getInstance().playButtonPressMusic();
        }else{
            WerewolfMusicManager.getInstance().playButtonPressMusic();
            onClicked(v);
        }
    }

    public abstract void onClicked(View v);

}
