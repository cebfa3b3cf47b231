/*
 * Describes an animation resource as a gift animation whose getPath builds an external-storage
 * folder, nesting n twice.
 */
package qsbk.app.werewolf.model;

import android.os.Environment;

import qsbk.app.core.model.GiftAnimation;

public class AnimationResource extends GiftAnimation {
    public String n;

    public String getPath(){
        return Environment.getExternalStorageDirectory() + "/QbWolf/.Animation/" + n + "/" + n + "/";
    }
}
