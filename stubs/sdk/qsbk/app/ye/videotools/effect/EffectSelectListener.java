// Stand-in for the video toolkit (no camera, codec or network stream): told of the beauty settings the user picks.
package qsbk.app.ye.videotools.effect;

public interface EffectSelectListener {
    void onEffectItemSelected(String source);

    void onFilterSelected(String source);

    void onBlurLevelSelected(int level);

    void onColorLevelSelected(int level, int max);

    void onRedLevelSelected(int level, int max);

    void onFaceShapeSelected(int shape);

    void onFaceShapeLevelSelected(int level, int max);

    void onEnlargeEyeSelected(int level, int max);

    void onCheekThinSelected(int level, int max);
}
