/*
 * Plain record of one coin transaction, with time fields and a last_id.
 */
package qsbk.app.werewolf.model;

public class CoinTransaction {
    public String action;
    public int coin;
    public int money;
    public String created_at;
    public long ts;
    public long last_id;
}
