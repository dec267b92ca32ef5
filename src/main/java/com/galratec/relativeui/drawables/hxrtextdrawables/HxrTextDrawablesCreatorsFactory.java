/*
 * Turns a parsed attribute map into DrawableCreators and supplies the attribute parsers that
 * subclasses call inside createCreator. A subclass instance needs setAttributes before any getter
 * or hasAttribute runs, because all of them read that map. createDrawable wraps createCreator in a
 * creator that first raises the size to any minimumSize and then asks for a new creator on every
 * create call. Sizes, corners and insets are whitespace-separated numbers, read with a US number
 * format so '.' is the decimal point, with an optional anchor-mode name.
 */
package com.galratec.relativeui.drawables.hxrtextdrawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.drawables.DrawableCreatorFactory;
import com.galratec.relativeui.drawables.RelativeInsets;
import com.galratec.relativeui.drawables.RelativeSize;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;

public abstract class HxrTextDrawablesCreatorsFactory extends
		DrawableCreatorFactory {

	/**
	 * Returned when createCreator gives null; it paints nothing and ignores alpha and colour
	 * filters.
	 */
	private final static class EmptyDrawable extends Drawable {

		@Override
		public void draw(Canvas canvas) {

		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

		@Override
		public int getOpacity() {

			return 0;
		}

	}

	/**
	 * Kept by reference and read again on every create, so later changes to the map show up in
	 * later drawables.
	 */
	protected HashMap<String, String> attributes;
	protected Context context;

	private int parseColor(String v) {
		return Color.parseColor(v);
	}

	// anchor mode codes; 1 is the default when no known name is given
	private static int parseAnchorMode(String anchorMode) {
		if (anchorMode.equals("ofWidth"))
			return 2;
		else if (anchorMode.equals("ofHeight"))
			return 3;
		else if (anchorMode.equals("ofLower"))
			return 4;
		else if (anchorMode.equals("ofGreater"))
			return 5;
		else
			return 1;
	}

	private RelativeSize[] parseRelativeCorners(String s) throws ParseException {

		String params[] = s.split("\\s+");

		NumberFormat nf = NumberFormat.getInstance(Locale.US);

		RelativeSize corners[];

		// Four or more tokens give one corner each, with the same value for x and y. An anchor
		// name is read only when there are exactly five tokens, so a sixth token leaves anchor
		// mode 1. Example: "8 8 0 0 ofHeight" gives two corners of 8 and two of 0, all with mode
		// 3.
		if (params.length >= 4) {

			float cornerRadius1 = nf.parse(params[0]).floatValue();
			float cornerRadius2 = nf.parse(params[1]).floatValue();
			float cornerRadius3 = nf.parse(params[2]).floatValue();
			float cornerRadius4 = nf.parse(params[3]).floatValue();

			int anchorMode = 1;

			if (params.length == 5) {
				anchorMode = parseAnchorMode(params[4]);
			}

			corners = new RelativeSize[] {
					new RelativeSize(anchorMode, cornerRadius1, cornerRadius1),
					new RelativeSize(anchorMode, cornerRadius2, cornerRadius2),
					new RelativeSize(anchorMode, cornerRadius3, cornerRadius3),
					new RelativeSize(anchorMode, cornerRadius4, cornerRadius4), };

		} else {
			// Fewer than four tokens yield a one-element array, which RoundRectDrawableCreator
			// applies to all four corners.
			corners = new RelativeSize[] { parseRelativeSize(s) };
		}
		return corners;
	}

	private RelativeSize parseRelativeSize(String s) throws ParseException {
		String params[] = s.split("\\s+");

		NumberFormat nf = NumberFormat.getInstance(Locale.US);

		RelativeSize rs = null;

		if (params.length == 1) {
			float x = nf.parse(params[0]).floatValue();

			rs = new RelativeSize(x, x);

		} else if (params.length == 2) {
			float x = nf.parse(params[0]).floatValue();
			float y;

			// The second token is first tried as a number and read as an anchor name only if that
			// fails, so "0.5 ofWidth" gives mode 2 with 0.5 on both axes, while "0.5 0.3" gives
			// 0.5 by 0.3.
			try {
				y = nf.parse(params[1]).floatValue();
				rs = new RelativeSize(x, y);
			} catch (ParseException e) {
				int anchorMode = parseAnchorMode(params[1]);
				rs = new RelativeSize(anchorMode, x, x);
			}

		} else if (params.length == 3) {
			float x = nf.parse(params[0]).floatValue();
			float y = nf.parse(params[1]).floatValue();

			int anchorMode = parseAnchorMode(params[2]);

			rs = new RelativeSize(anchorMode, x, y);

		} else {
			rs = new RelativeSize(0f, 0f);
		}

		return rs;
	}

	private RelativeInsets parseRelativeInsets(String s) throws ParseException {
		String params[] = s.split("\\s+");
		NumberFormat nf = NumberFormat.getInstance(Locale.US);

		int anchorMode = 1;
		RelativeInsets insets = null;

		if (params.length == 1) {
			float x = nf.parse(params[0]).floatValue();

			insets = new RelativeInsets(x, x, x, x);

		} else if (params.length == 2) {
			float x = nf.parse(params[0]).floatValue();

			int anchorMode2 = parseAnchorMode(params[1]);
			insets = new RelativeInsets(anchorMode2, x, x, x, x);

		} else if (params.length >= 4) {
			float left = nf.parse(params[0]).floatValue();
			float top = nf.parse(params[1]).floatValue();
			float right = nf.parse(params[2]).floatValue();
			float bottom = nf.parse(params[3]).floatValue();

			if (params.length >= 5)
				anchorMode = parseAnchorMode(params[4]);
			insets = new RelativeInsets(anchorMode, left, top, right, bottom);

		} else {
			insets = new RelativeInsets(0f, 0f, 0f, 0f);
		}

		return insets;
	}

	/**
	 * A missing key and an unparseable colour both fall back to defaultColor, because any
	 * Throwable from parseColor is swallowed.
	 */
	protected int getColor(String key, int defaultColor) {
		int color = defaultColor;
		try {
			color = parseColor(attributes.get(key));
		} catch (Throwable t) {

		}

		return color;
	}

	public abstract DrawableCreator createCreator(
			HashMap<String, String> attributes);

	@Override
	public DrawableCreator createDrawable() {

		return new DrawableCreator() {

			@Override
			public Drawable create(int width, int height) {
				Drawable finalDrawable = null;
				// minimumSize only enlarges: with minimumSize 48, a request of 32 by 100 becomes
				// 48 by 100.
				if (hasAttribute("minimumSize")) {
					int minimumSize = getIntAttribute("minimumSize", 0);
					if (width < minimumSize)
						width = minimumSize;
					if (height < minimumSize)
						height = minimumSize;
				}

				// Runs on each create call, so the attributes are parsed again for every size
				// requested.
				DrawableCreator dc = createCreator(attributes);
				if (dc == null)
					finalDrawable = new EmptyDrawable();
				else
					finalDrawable = dc.create(width, height);

				return finalDrawable;
			}
		};
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	protected boolean hasAttribute(String key) {
		return this.attributes.containsKey(key);
	}

	/**
	 * One colour per whitespace-separated token, in order. If the key is missing or any single
	 * token fails, the result is an empty array, not the colours parsed so far. Example: "#FFFFFF
	 * #000000" gives two entries.
	 */
	protected int[] getColors(String key) {
		int colors[] = null;
		try {
			String params[] = attributes.get(key).trim().split("\\s+");

			colors = new int[params.length];
			for (int i = 0; i < colors.length; i++)
				colors[i] = parseColor(params[i]);

		} catch (Throwable t) {
			colors = new int[0];
		}

		return colors;
	}

	private NumberFormat numberFormat;

	protected int getIntAttribute(String key, int defaultValue) {
		Integer i = getInteger(key);
		return (i != null) ? i : defaultValue;
	}

	protected NumberFormat getNumberFormat() {
		if (numberFormat == null) {
			numberFormat = NumberFormat.getInstance(Locale.US);
		}

		return numberFormat;
	}

	/**
	 * Any failure, including a missing key, gives a zero size instead of an exception.
	 */
	protected RelativeSize getRelativeSize(String key) {
		RelativeSize size = null;
		String s = attributes.get(key);
		try {
			size = parseRelativeSize(s);
		} catch (Throwable t) {
			size = new RelativeSize(0f, 0f);
		}

		return size;
	}

	/**
	 * The fallback is a one-element array holding a zero radius, matching the single-corner form.
	 */
	protected RelativeSize[] getRelativeCorners(String key) {
		RelativeSize corners[] = null;
		String s = attributes.get(key);
		try {
			corners = parseRelativeCorners(s);
		} catch (Throwable t) {
			corners = new RelativeSize[] { new RelativeSize(0f, 0f), };
		}
		return corners;
	}

	protected RelativeInsets getRelativeInsets(String key) {
		RelativeInsets insets = null;
		String s = attributes.get(key);
		try {
			insets = parseRelativeInsets(s);
		} catch (Throwable t) {
			insets = new RelativeInsets(0f, 0f, 0f, 0f);
		}

		return insets;
	}

	/**
	 * NumberFormat reads the longest leading number, so "12px" yields 12, and intValue drops any
	 * fraction, so "3.9" yields 3; text with no leading number gives null.
	 */
	protected Integer getInteger(String key) {
		Integer i;
		try {
			i = getNumberFormat().parse(attributes.get(key)).intValue();
		} catch (ParseException e) {
			i = null;
		}
		return i;
	}

}
