/*
 * Plain data holder for a video filter choice: a numeric filter kind in type, plus five texture
 * slots, each an int array with its own width and height. All slots start null with zero size, and
 * nothing here allocates or reads them.
 */
package qsbk.sdk.filter;

public class QRTCVideoFilter {

	public int type = FILTER_NONE;
	public int[] mTexture1 = null;
	public int mWidth1 = 0;
	public int mHeight1 = 0;
	public int[] mTexture2 = null;
	public int mWidth2 = 0;
	public int mHeight2 = 0;
	public int[] mTexture3 = null;
	public int mWidth3 = 0;
	public int mHeight3 = 0;
	public int[] mTexture4 = null;
	public int mWidth4 = 0;
	public int mHeight4 = 0;
	public int[] mTexture5 = null;
	public int mWidth5 = 0;
	public int mHeight5 = 0;
	
	/**
	 * The kind constants are package-private, so code outside this package can only set type by
	 * raw int value.
	 */
	static final int FILTER_NONE = 0;
	static final int FILTER_COLORMAP = 1;
	static final int FILTER_BACKGROUND = 2;
	static final int FILTER_BRANNAN = 3;
	static final int FILTER_EARLYBIRD = 4;
	static final int FILTER_HEFE = 5;
	static final int FILTER_INKWELL = 6;
	static final int FILTER_VIGNETTE = 7;
	static final int FILTER_LORDKELVIN = 8;
	static final int FILTER_SUTRO = 9;
	static final int FILTER_TOASTER = 10;
	static final int FILTER_BLACKWHITE = 11;
	static final int FILTER_HIGHCONTRAST = 12;
	static final int FILTER_XPROLL = 13;
	static final int FILTER_SEXY = 14;
	static final int FILTER_ANGEL = 15;
	static final int FILTER_MOSAIC = 16;
}
