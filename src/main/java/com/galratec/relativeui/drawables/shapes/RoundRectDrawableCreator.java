/*
 * Makes a solid ShapeDrawable of a rounded rectangle at a requested size, converting its relative
 * corner radii and optional padding to pixels for that size.
 */
package com.galratec.relativeui.drawables.shapes;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.drawables.RelativeSize;

public class RoundRectDrawableCreator implements DrawableCreator {
	private RelativeSize[] cornerRadii = new RelativeSize[] { new RelativeSize(
			0f, 0f) };
	private int fillColor = Color.BLACK;
	/**
	 * Null means no padding is set on the drawable.
	 */
	private RelativeSize padding = null;

	/**
	 * Returns the eight values RoundRectShape expects; a null array or a length other than one or
	 * four gives all zeros, so two or three entries produce square corners.
	 */
	private float[] computeRadii(int width, int height) {
		float[] radii = null;

		if (cornerRadii == null
				|| !(cornerRadii.length == 1 || cornerRadii.length == 4)) {
			radii = new float[] { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f };
		} else {
			if (cornerRadii.length == 1) {
				PointF outerRadius = cornerRadii[0].scalePoint(width, height);

				// Each corner adds its x value first, then y, to the eight-value array
				// RoundRectShape expects.
				radii = new float[] { outerRadius.x, outerRadius.y,
						outerRadius.x, outerRadius.y, outerRadius.x,
						outerRadius.y, outerRadius.x, outerRadius.y,

				};
			} else {
				// Four entries map in order to the top-left, top-right, bottom-right and
				// bottom-left corners.
				PointF r1 = cornerRadii[0].scalePoint(width, height);
				PointF r2 = cornerRadii[1].scalePoint(width, height);
				PointF r3 = cornerRadii[2].scalePoint(width, height);
				PointF r4 = cornerRadii[3].scalePoint(width, height);

				radii = new float[] { r1.x, r1.y,

				r2.x, r2.y,

				r3.x, r3.y,

				r4.x, r4.y, };
			}
		}
		return radii;
	}

	@Override
	public Drawable create(int width, int height) {
		float[] radii = computeRadii(width, height);
		// Null inner arguments make the shape solid, with no hollow centre.
		RoundRectShape shape = new RoundRectShape(radii, null, null);

		ShapeDrawable drawable = new ShapeDrawable(shape);

		drawable.getPaint().setColor(fillColor);

		// x pads left and right, y pads top and bottom, each truncated to whole pixels.
		if (padding != null) {
			PointF paddingXY = padding.scalePoint(width, height);
			drawable.setPadding((int) paddingXY.x, (int) paddingXY.y,
					(int) paddingXY.x, (int) paddingXY.y);
		}

		// The drawable reports the requested size as its intrinsic size.
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);

		return drawable;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setPadding(RelativeSize padding) {
		this.padding = padding;
	}

	public void setCornerRadii(RelativeSize[] cornerRadii) {
		this.cornerRadii = cornerRadii;
	}

}
