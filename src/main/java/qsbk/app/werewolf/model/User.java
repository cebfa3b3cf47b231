/*
 * Game-seat user as it arrives in compact JSON with one- or two-letter keys. Its dead and
 * seer_sign codes are read through predicates. convert maps it into a Player together with a
 * nested GameUser for display.
 */
package qsbk.app.werewolf.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

public class User implements Serializable {

   @JsonProperty("i")
   public long uid;
   @JsonProperty("n")
   public int number;
   @JsonProperty("y")
   public int is_you;
   @JsonProperty("a")
   public String avatar;
   @JsonProperty("e")
   public String name;
   @JsonProperty("r")
   public String role;
   @JsonProperty("d")
   public int dead;
   @JsonProperty("ir")
   public int is_robber;
   @JsonProperty("o")
   public int seer_sign;
   @JsonProperty("p")
   public String pull;
   @JsonProperty("l")
   public Map<Integer,String> lovers;


    /**
     * dead is a state code: 1 means dead, 2 means offline, so isDead and isOffline never both
     * hold.
     */
    @JsonIgnore
    public boolean isDead() {
        return dead == 1;
    }

    @JsonIgnore
    public boolean isOffline(){
        return dead == 2;
    }

    /**
     * seer_sign records the seer's check: 2 marks the human side and 1 the wolf side, while any
     * other value means neither.
     */
    @JsonIgnore
    public boolean isHumanFamily(){
        return seer_sign == 2;
    }

    @JsonIgnore
    public boolean isWolfFamily(){
        return seer_sign == 1;
    }

    /**
     * Builds the Player view of this seat, copying identity fields into a new GameUser and
     * deriving boolean flags from the integer codes.
     */
    public Player convert(){
        Player curPlayer = new Player();
        curPlayer.number = number;
        curPlayer.isYou = is_you == 1;
        // A robber is shown with role "R", and the role it took goes into roleChoosed. For
        // example, is_robber 1 with role "W" gives role "R" and roleChoosed "W".
        if(is_robber == 1) {
            curPlayer.role = "R";
            curPlayer.roleChoosed = role;
            curPlayer.isRobber = true;
        }else {
            curPlayer.role = role;
            curPlayer.roleChoosed = null;
            curPlayer.isRobber = false;
        }
        // lovers is keyed by seat number. isLover is only ever set to true here, and a null or
        // empty map leaves it unset.
        if(lovers!=null && !lovers.isEmpty()){
            if(lovers.containsKey(curPlayer.number)){
                curPlayer.isLover = true;
            }
        }
        curPlayer.dead = isDead();
        curPlayer.offline = isOffline();

        GameUser curUser = new GameUser();
        curUser.avatar = this.avatar;
        curUser.name = this.name;
        curUser.uid = this.uid;
        curPlayer.user = curUser;

        return curPlayer;
    }
}
