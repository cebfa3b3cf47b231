package qsbk.app.werewolf.model;

import java.io.Serializable;
import java.util.List;

/**
 * 通用配置信息
 */
public class CommonConfigResponse implements Serializable {

    //动画资源地址
    public List<AnimationResource> animation;
}
