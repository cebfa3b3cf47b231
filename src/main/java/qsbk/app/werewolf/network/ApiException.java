/*
 * Checked exception carrying the server's numeric err code together with its message.
 */
package qsbk.app.werewolf.network;

public class ApiException extends Exception {
    private int err;

    public ApiException(int err, String errMsg) {
        super(errMsg);
        this.err = err;
    }

    public int getErrCode() {
        return err;
    }

    /**
     * The message is stored as the Exception message, so this is the same as getMessage.
     */
    public String getErrMsg() {
        return getMessage();
    }
}
