/*
 * Serializable effect and beauty settings saved as JSON; defaults are "none" effect sources, a
 * "nature" filter, 30 for most levels and face shaping off.
 */
package qsbk.app.werewolf.ui.faceunity;

import java.io.Serializable;

public class EffectSelected implements Serializable {

    public String effectSelectSource = "none";
    public String effectSource = "none";
    public String filterSource = "nature";

    public int blurLevel = 3;
    public int colorLevel = 30; // 美白
    public int redLevel = 30; // 红润
    public int faceShapeType = 0; // 美型关
    public int faceShapeLevel = 30; // 美型等级
    public int eyeLevel = 30; // 大眼
    public int cheekThinLevel = 30; // 瘦脸


}
