/*
 * Builds a single-colour RoundRectDrawableCreator, setting corner radii, padding and fill only
 * when their attribute is present, so absent ones keep that creator's defaults.
 */
package com.galratec.relativeui.drawables.hxrtextdrawables;

import android.graphics.Color;

import com.galratec.relativeui.drawables.DrawableCreator;
import com.galratec.relativeui.drawables.shapes.RoundRectDrawableCreator;

import java.util.HashMap;

public class RoundedRectangleHxrTextDrawablesCreatorsFactory extends HxrTextDrawablesCreatorsFactory{

	@Override
	public DrawableCreator createCreator(HashMap<String, String> attributes) {
		
		RoundRectDrawableCreator rrdc = new RoundRectDrawableCreator();
		
		if(hasAttribute("relativeCornerRadius")){
			rrdc.setCornerRadii(getRelativeCorners("relativeCornerRadius"));
		}
		
		if(hasAttribute("relativePadding")){
			rrdc.setPadding(getRelativeSize("relativePadding"));
		}
		
		// A colour that fails to parse gives a transparent fill.
		if(hasAttribute("color")){
			rrdc.setFillColor(getColor("color",Color.TRANSPARENT));
		}
		
		return rrdc;
	}

}
