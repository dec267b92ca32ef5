/*
 * Turns a text spec, usually read from a styled attribute, into a DrawableCreator by choosing a
 * resolver and letting it build a factory. A spec starting with #resolverName: picks a registered
 * resolver by name. A spec starting with #resolverClass: loads and instantiates a resolver class
 * by name and caches it. Any other text goes whole to the resolver registered under the null key.
 * The chosen resolver receives the name, and as its argument the text after the first whitespace.
 */
package com.galratec.relativeui.drawables;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import com.galratec.relativeui.drawables.hxrtextdrawables.HxrTextDrawablesCreatorsFactoryResolver;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DrawableCreatorFactory {
    private static final String TAG = DrawableCreatorFactory.class.getSimpleName();

    /**
     * Name-keyed resolvers; the null key holds the default used for specs without a prefix.
     */
    private static HashMap<String, DrawableFactoryResolver<? extends DrawableCreatorFactory>> resolvers = new HashMap<>();
    /**
     * Resolvers built from class names, cached per name after a successful instantiation; failed
     * loads are not stored and are tried again on the next call.
     */
    private static HashMap<String, DrawableFactoryResolver<? extends DrawableCreatorFactory>> classResolvers = new HashMap<>();

    static {
        resolvers.put(null, new HxrTextDrawablesCreatorsFactoryResolver());
    }

    /**
     * Any failure returns null. This includes an undefined attribute, whose null string fails
     * during parsing, and a spec that no resolver handles, whose null factory fails when
     * createDrawable is called.
     */
    public static DrawableCreator createFromArray(Context context, TypedArray a, int attr) {
        String str = a.getString(attr);
        try {
            DrawableCreatorFactory factory = create(context, str);
            return factory.createDrawable();
        } catch (Throwable th) {
            Log.w(TAG, th);
            return null;
        }
    }

    private static class ResolverSpec {
        boolean isClassSpec;
        String name;
        String argument;

        public ResolverSpec(boolean isClassSpec, String name, String argument) {
            this.isClassSpec = isClassSpec;
            this.name = name;
            this.argument = argument;
        }
    }

    private static Pattern whitespacePattern = Pattern.compile("\\s+");

    /**
     * The name runs from the end of the prefix to the first whitespace, and the argument is the
     * trimmed rest; for example, #resolverName:text Hello World gives name text and argument Hello
     * World. A space right after the colon makes the name empty.
     */
    private static ResolverSpec buildSpec(boolean isClassSpec, String str, String prefix) {
        ResolverSpec spec = null;
        if (str.startsWith(prefix)) {
            Matcher whitespaceMatcher = whitespacePattern.matcher(str);
            if (whitespaceMatcher.find()) {
                int spaceIdx = whitespaceMatcher.start();
                String argument = (spaceIdx < str.length()) ? str.substring(spaceIdx) : "";
                spec = new ResolverSpec(isClassSpec, str.substring(prefix.length(), spaceIdx).trim(), argument.trim());
            } else {
                spec = new ResolverSpec(isClassSpec, str.substring(prefix.length()).trim(), "");
            }
        }
        return spec;
    }

    public static DrawableCreatorFactory create(Context context, String str) {
        ResolverSpec spec = parseSpec(str);
        if (spec.isClassSpec) {
            // An empty class name, such as #resolverClass: with nothing after it, yields null
            // without any class lookup.
            if (spec.name.length() < 1) {
                return null;
            }
            DrawableFactoryResolver resolver = classResolvers.get(spec.name);
            if (resolver == null) {
                try {
                    Class<? extends DrawableFactoryResolver<? extends DrawableCreatorFactory>> c = loadResolverClass(spec.name);
                    if (c == null) {
                        return null;
                    }
                    resolver = c.newInstance();
                    if (resolver != null) {
                        classResolvers.put(spec.name, resolver);
                    }
                } catch (Throwable th) {
                    // instantiation failed, resolver stays null
                }
            }
            if (resolver == null) {
                return null;
            }
            return resolver.create(context, spec.name, spec.argument);

        } else {
            DrawableFactoryResolver<? extends DrawableCreatorFactory> resolver = resolvers.get(spec.name);
            return (resolver != null) ? resolver.create(context, spec.name, spec.argument) : null;
        }
    }

    private static Class<? extends DrawableFactoryResolver<? extends DrawableCreatorFactory>> loadResolverClass(String className) {
        try {
            return (Class<? extends DrawableFactoryResolver<? extends DrawableCreatorFactory>>) Class.forName(className);
        } catch (Throwable th) {
            return null;
        }
    }

    private static ResolverSpec parseSpec(String str) {
        ResolverSpec spec = buildSpec(false, str, "#resolverName:");
        if (spec != null) {
            return spec;
        }
        spec = buildSpec(true, str, "#resolverClass:");
        if (spec != null) {
            return spec;
        }
        return new ResolverSpec(false, null, str.trim());
    }

    public abstract DrawableCreator createDrawable();
}
