package qsbk.app.core.model;

/** A diamond package: cn diamonds plus ce extra for pr yuan; mv is the charge value sent to pay. */
public class DiamondItem {
    public long cn;
    public long ce;
    public float pr;
    public String mv;
    public String cd;
    public String ct;
}
