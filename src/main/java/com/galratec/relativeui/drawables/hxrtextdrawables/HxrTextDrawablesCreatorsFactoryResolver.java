/*
 * Maps the "type" attribute of a comma-separated spec to a factory class and returns one
 * configured factory per request. createFactory parses the spec and looks the type up in the
 * registry; on a miss it loads a class by naming convention and registers it, so later requests
 * skip the reflective lookup. The new instance receives the context and the full attribute map,
 * type included. A null result means the type could not be found or instantiated.
 */
package com.galratec.relativeui.drawables.hxrtextdrawables;

import android.content.Context;

import com.galratec.relativeui.drawables.DrawableCreatorFactory;
import com.galratec.relativeui.drawables.DrawableFactoryResolver;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves registered hxrTextDrawableCreatorFactory into a drawable factory
 */

public class HxrTextDrawablesCreatorsFactoryResolver implements
		DrawableFactoryResolver {
	private HashMap<String, Class<? extends HxrTextDrawablesCreatorsFactory>> factories;

	public HxrTextDrawablesCreatorsFactoryResolver() {
		factories = new HashMap<String, Class<? extends HxrTextDrawablesCreatorsFactory>>();
	}

	/**
	 * Each comma-separated pair is trimmed and split at its first whitespace run into a key and a
	 * trimmed value, so a value cannot contain a comma. Example: "type RoundedRectangle, color
	 * #FF0000, swapColorsWhilePressed" gives type, color and a flag key with an empty value. A
	 * repeated key keeps its last value.
	 */
	public static HashMap<String, String> parseAttributes(String spec) {
		String pairs[] = spec.split(",");

		HashMap<String, String> attrs = new HashMap<String, String>(
				pairs.length);
		Pattern whiteSpaceRegex = Pattern.compile("\\s+");

		for (String s : pairs) {
			String key;
			String val;

			s = s.trim();
			Matcher whiteSpace = whiteSpaceRegex.matcher(s);
			if (whiteSpace.find()) {
				int start = whiteSpace.start();
				if (start < s.length())
					val = s.substring(start);
				else
					val = "";

				key = s.substring(0, start);

				key = key.trim();
				val = val.trim();
				attrs.put(key, val);
			} else {
				attrs.put(s, "");
			}

		}

		return attrs;
	}

	/**
	 * The factory is chosen by the "type" attribute parsed from argument.
	 */
	@Override
	public DrawableCreatorFactory create(Context context, String name,
			String argument) {

		return createFactory(context, name, argument);
	}

	public Class<? extends HxrTextDrawablesCreatorsFactory> registerFactory(
			Class<? extends HxrTextDrawablesCreatorsFactory> factory,
			String type) {
		return factories.put(type, factory);
	}

	public Class<? extends HxrTextDrawablesCreatorsFactory> getFactoryClass(
			String type) {
		return factories.get(type);
	}

	public HxrTextDrawablesCreatorsFactory createFactory(Context context,
			String name, String parameters) {
		HashMap<String, String> attributes = parseAttributes(parameters);

		Class<? extends HxrTextDrawablesCreatorsFactory> factoryClass = getFactoryClass(attributes
				.get("type"));

		if (factoryClass == null) {
			Class<? extends HxrTextDrawablesCreatorsFactory> newClass = findFactoryClass(attributes
					.get("type"));
			if (newClass == null)
				return null;

			registerFactory(newClass, attributes.get("type"));

			factoryClass = newClass;
		}

		HxrTextDrawablesCreatorsFactory dcf = null;
		try {
			// newInstance needs an accessible no-argument constructor; any failure here returns
			// null.
			dcf = factoryClass.newInstance();
		} catch (Throwable t) {
			return dcf;
		}

		dcf.setContext(context);
		dcf.setAttributes(attributes);

		return dcf;
	}

	public Class<? extends HxrTextDrawablesCreatorsFactory> findFactoryClass(
			String typeName) {
		Class<? extends HxrTextDrawablesCreatorsFactory> factoryClass = null;
		try {
			// The class name is built from the type, so "RoundedRectangle" resolves to
			// RoundedRectangleHxrTextDrawablesCreatorsFactory in this package; a class that cannot
			// be loaded gives null.
			factoryClass = (Class<? extends HxrTextDrawablesCreatorsFactory>) Class
					.forName("com.galratec.relativeui.drawables.hxrtextdrawables."
							+ typeName + "HxrTextDrawablesCreatorsFactory");
		} catch (Throwable t) {
		}

		return factoryClass;
	}

}
