/*
 * Loads typefaces from the app's fonts asset folder on demand and keeps each one in its own static
 * SoftReference. The same Typeface is reused until the collector clears the reference under memory
 * pressure; the next call then reloads it from assets. Assets are reached through the application
 * context held by JsonUtils, which must already be set when any getter runs.
 */
package qsbk.app.werewolf.utils;

import android.graphics.Typeface;

import java.lang.ref.SoftReference;

import qsbk.app.core.utils.JsonUtils;

public class FontCache {
	private static SoftReference<Typeface> mMFTongXinFont;
	private static SoftReference<Typeface> mBoldFont;
	private static SoftReference<Typeface> mLightFont;
	private static SoftReference<Typeface> mMediumFont;
	private static SoftReference<Typeface> mItalicFont;

	public static Typeface getMFTongXinFont() {
		// Both the first call, when the field is null, and a cleared reference lead to a reload.
		Typeface typeface = mMFTongXinFont == null ? null : mMFTongXinFont.get();
		if (typeface == null) {
			typeface = Typeface.createFromAsset(JsonUtils.getInstance().getAppContext().getAssets(), "fonts/MFTongXin_Noncommercial-Regular.ttf");
			// The reference is replaced rather than refilled, because a cleared SoftReference
			// cannot be set again.
			mMFTongXinFont = new SoftReference<Typeface>(typeface);
		}

		return typeface;
	}

	public static Typeface getBloggerSanBoldFont() {
		Typeface typeface = mBoldFont == null ? null : mBoldFont.get();
		if (typeface == null) {
			typeface = Typeface.createFromAsset(JsonUtils.getInstance().getAppContext().getAssets(), "fonts/Blogger_Sans-Bold.ttf");
			mBoldFont = new SoftReference<Typeface>(typeface);
		}

		return typeface;
	}

	public static Typeface getBloggerSanLightFont() {
		Typeface typeface = mLightFont == null ? null : mLightFont.get();
		if (typeface == null) {
			typeface = Typeface.createFromAsset(JsonUtils.getInstance().getAppContext().getAssets(), "fonts/Blogger_Sans-Light.ttf");
			mLightFont = new SoftReference<Typeface>(typeface);
		}

		return typeface;
	}

	public static Typeface getBloggerSanMediumFont() {
		Typeface typeface = mMediumFont == null ? null : mMediumFont.get();
		if (typeface == null) {
			typeface = Typeface.createFromAsset(JsonUtils.getInstance().getAppContext().getAssets(), "fonts/Blogger_Sans-Medium.ttf");
			mMediumFont = new SoftReference<Typeface>(typeface);
		}

		return typeface;
	}

	public static Typeface getBloggerSanBoldItalicFont() {
		Typeface typeface = mItalicFont == null ? null : mItalicFont.get();
		if (typeface == null) {
			typeface = Typeface.createFromAsset(JsonUtils.getInstance().getAppContext().getAssets(), "fonts/Blogger_Sans-Bold-Italic.ttf");
			mItalicFont = new SoftReference<Typeface>(typeface);
		}
		return typeface;
	}
}
