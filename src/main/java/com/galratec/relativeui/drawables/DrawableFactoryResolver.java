/*
 * Builds a DrawableCreatorFactory from a parsed spec's name and argument.
 */
package com.galratec.relativeui.drawables;

import android.content.Context;

public interface DrawableFactoryResolver<T extends DrawableCreatorFactory> {
    T create(Context context, String name, String argument);
}
