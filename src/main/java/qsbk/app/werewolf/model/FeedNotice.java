/*
 * Wraps an optional Feed with type, freshness and time; each getter returns null when feed is
 * absent.
 */
package qsbk.app.werewolf.model;

public class FeedNotice {

    public String type;
    public Feed feed;
    public boolean isNew;
    public long time;

    /**
     * A notice may arrive without a feed, so each accessor checks feed first rather than
     * dereferencing it.
     */
    public String getRedirectUrl(){
        if(feed == null){
            return null;
        }
        return feed.redirect;
    }

    public String getTitle(){
        if(feed == null){
            return null;
        }
        return feed.title;
    }

    public String getContent(){
        if(feed == null){
            return null;
        }
        return feed.content;
    }

    public String getPic(){
        if(feed == null){
            return null;
        }
        return feed.pic;
    }

}
