/*
 * Draws a rounded rectangle in the stroke colour with a smaller rounded rectangle in the fill
 * colour inset above it, so the margin shows as a ring. create turns the relative margin into
 * pixels, shrinks each corner radius by the mean inset so the inner corners follow the outer ones,
 * and builds both shapes with one reused RoundRectDrawableCreator.
 */
package com.galratec.relativeui.drawables.shapes;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;

import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.drawables.RelativeInsets;
import com.galratec.relativeui.drawables.RelativeSize;

public class InsetLayerDrawableCreator implements DrawableCreator {
	private RelativeSize[] cornerRadii = new RelativeSize[] { new RelativeSize(
			0f, 0f) };
	private RelativeInsets innerMargin = new RelativeInsets(0f, 0f, 0f, 0f);
	private int strokeColor = Color.BLACK;
	private int fillColor = Color.WHITE;
	private RoundRectDrawableCreator roundRect = new RoundRectDrawableCreator();

	@Override
	public Drawable create(int width, int height) {
		RectF insets = innerMargin.rectFor(width, height);
		// The means of the opposite insets: insets of 4 and 12 give 8.
		float meanInsetX = (insets.left + insets.right) / 2;
		float meanInsetY = (insets.top + insets.bottom) / 2;
		float dx, dy;
		// corner radii of the inner shape, reduced by the margin and clamped at zero
		RelativeSize[] insetCornerRadius = new RelativeSize[cornerRadii.length];

		for (int i = 0; i < insetCornerRadius.length; i++) {
			insetCornerRadius[i] = new RelativeSize(1, 1);
			final RelativeSize rs = insetCornerRadius[i];

			// With a zero side, each inner radius becomes zero by zero and no division by a scale
			// taken from that side happens.
			if (width == 0 || height == 0) {
				dx = 0;
				dy = 0;
			} else {
				// rs takes the outer radius's settings with a scale of 1 by 1, so scale is what
				// those settings give for one unit; the divided difference is then set as rs's own
				// scale.
				rs.copyFrom(this.cornerRadii[i]);
				rs.setScale(1, 1);

				PointF scale = rs.scalePoint(width, height);
				PointF radius = this.cornerRadii[i].scalePoint(width, height);

				// Inner radius is the outer radius minus the mean inset, divided by scale.x and
				// floored at zero. Example: radius.x 20 with meanInsetX 8 gives 12 before
				// dividing.
				dx = radius.x - meanInsetX;
				dx /= scale.x;
				if (dx < 0)
					dx = 0;

				dy = radius.y - meanInsetY;
				dy /= scale.y;
				if (dy < 0)
					dy = 0;

			}

			rs.setScale(dx, dy);

		}

		// roundRect is reconfigured between its two create calls, so the fill shape must be built
		// before its settings are replaced by the stroke's.
		roundRect.setFillColor(fillColor);
		roundRect.setCornerRadii(insetCornerRadius);

		Drawable fillDrawable = roundRect.create(width, height);

		InsetDrawable inset = new InsetDrawable(fillDrawable,
				(int) insets.left, (int) insets.top, (int) insets.right,
				(int) insets.bottom);

		roundRect.setFillColor(this.strokeColor);
		roundRect.setCornerRadii(this.cornerRadii);

		Drawable strokeDrawable = roundRect.create(width, height);

		// The stroke layer comes first so it is drawn underneath the inset fill.
		LayerDrawable group = new LayerDrawable(new Drawable[] {
				strokeDrawable, inset });

		return group;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setInnerMargin(RelativeInsets innerMargin) {
		this.innerMargin = innerMargin;
	}

	public void setCornerRadii(RelativeSize[] cornerRadii) {
		this.cornerRadii = cornerRadii;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

}
