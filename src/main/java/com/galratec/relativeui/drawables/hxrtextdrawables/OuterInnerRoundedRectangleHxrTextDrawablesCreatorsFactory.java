/*
 * Builds the creator for a rounded rectangle drawn as an outer stroke shape with an inset fill,
 * optionally with a pressed look. Colours, corner radii and inner margin are read first. Then
 * colorsPressed, else swapColorsWhilePressed, else neither chooses between a state-list creator
 * and a plain InsetLayerDrawableCreator. The state-list creator builds every state's drawable with
 * one shared layer creator.
 */
package com.galratec.relativeui.drawables.hxrtextdrawables;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.drawables.RelativeInsets;
import com.galratec.relativeui.drawables.RelativeSize;
import com.galratec.relativeui.drawables.shapes.InsetLayerDrawableCreator;

import java.util.HashMap;

public class OuterInnerRoundedRectangleHxrTextDrawablesCreatorsFactory extends
		HxrTextDrawablesCreatorsFactory {

	@Override
	public DrawableCreator createCreator(HashMap<String, String> attributes) {
		DrawableCreator dc = null;

		int strokeColor = Color.WHITE;
		int fillColor = Color.BLACK;
		Integer defaultColor = null;
		RelativeSize[] corners = new RelativeSize[] { new RelativeSize(0f, 0f) };
		RelativeInsets innerMargin = new RelativeInsets(0f, 0f, 0f, 0f);
		corners = (hasAttribute("relativeCornerRadius")) ? getRelativeCorners("relativeCornerRadius")
				: corners;
		innerMargin = (hasAttribute("relativeInnerMargin")) ? getRelativeInsets("relativeInnerMargin")
				: innerMargin;

		// Colours are positional: first stroke, second fill, third the catch-all colour. Missing
		// positions keep the white stroke, black fill and no catch-all drawable.
		if (hasAttribute("colors")) {
			int colors[] = getColors("colors");

			strokeColor = (colors.length > 0) ? colors[0] : strokeColor;
			fillColor = (colors.length > 1) ? colors[1] : fillColor;
			defaultColor = (colors.length > 2) ? colors[2] : defaultColor;
		}

		// colorsPressed wins over swapColorsWhilePressed when both are present; a missing second
		// pressed colour reuses the normal fill.
		if (hasAttribute("colorsPressed")) {
			int colors[] = getColors("colorsPressed");
			int pressedStrokeColor = colors[0];
			int pressedFillColor = (colors.length > 1) ? colors[1]
					: fillColor;
			
			StateListDrawableCreator sldc = new StateListDrawableCreator(
					strokeColor, fillColor, pressedStrokeColor,
					pressedFillColor, corners, innerMargin, defaultColor);

			dc = sldc;
		} else if (hasAttribute("swapColorsWhilePressed")) {
			int pressedStrokeColor = fillColor;
			int pressedFillColor = strokeColor;
			
			StateListDrawableCreator sldc = new StateListDrawableCreator(
					strokeColor, fillColor, pressedStrokeColor,
					pressedFillColor, corners, innerMargin, defaultColor);

			dc = sldc;
		} else {
			InsetLayerDrawableCreator ildc = new InsetLayerDrawableCreator();

			ildc.setStrokeColor(strokeColor);
			ildc.setFillColor(fillColor);
			ildc.setCornerRadii(corners);
			ildc.setInnerMargin(innerMargin);

			dc = ildc;
		}

		return dc;
	}
	
	private class StateListDrawableCreator implements DrawableCreator {
		final InsetLayerDrawableCreator layerCreator = new InsetLayerDrawableCreator();
		final int normalStrokeColor;
		final int normalFillColor;
		final int pressedStrokeColor;
		final int pressedFillColor;
		final RelativeSize[] cornerRadii;
		final RelativeInsets innerMargin;
		final Integer defaultColor;

		public StateListDrawableCreator(final int normalStrokeColor,
				final int normalFillColor, final int pressedStrokeColor,
				final int pressedFillColor, final RelativeSize[] cornerRadii,
				final RelativeInsets innerMargin, final Integer defaultColor) {

			this.normalStrokeColor = normalStrokeColor;
			this.normalFillColor = normalFillColor;
			this.pressedStrokeColor = pressedStrokeColor;
			this.pressedFillColor = pressedFillColor;
			this.cornerRadii = cornerRadii;
			this.innerMargin = innerMargin;
			this.defaultColor = defaultColor;

		}

		@Override
		public Drawable create(int width, int height) {
			
			// The shared layerCreator keeps whatever was last set, so each colour it reads is set
			// again before each create; drawables already built keep their own colours.
			layerCreator.setCornerRadii(cornerRadii);
			layerCreator.setInnerMargin(innerMargin);

			layerCreator.setFillColor(normalFillColor);
			layerCreator.setStrokeColor(normalStrokeColor);
			Drawable normal = layerCreator.create(width, height);

			layerCreator.setFillColor(pressedFillColor);
			layerCreator.setStrokeColor(pressedStrokeColor);

			Drawable pressed = layerCreator.create(width, height);

			StateListDrawable sld = new StateListDrawable();

			// StateListDrawable takes the first matching entry in the order added, so the pressed
			// entry must come before the plain enabled one or it would never be chosen.
			sld.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, pressed);
			sld.addState(new int[] { android.R.attr.state_enabled }, normal);
			
			// An empty state set matches any state, so this last entry is used whenever the view
			// is not enabled; without a third colour no entry matches that case.
			if(defaultColor!=null){
				layerCreator.setFillColor(defaultColor);
				layerCreator.setStrokeColor(defaultColor);
				Drawable defaultDrawable = layerCreator.create(width, height);
				sld.addState(new int[]{}, defaultDrawable);
			}

			return sld;
		}
	}

}
