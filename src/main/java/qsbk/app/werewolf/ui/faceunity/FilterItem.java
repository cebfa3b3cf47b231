/*
 * Serializable data for one filter: name, image URL and source.
 */
package qsbk.app.werewolf.ui.faceunity;

import java.io.Serializable;

public class FilterItem implements Serializable {
    public String name;

    public String image_url;
    public String source;

}
