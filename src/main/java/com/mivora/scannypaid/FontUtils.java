/*
 * Applies Roboto typefaces bundled in the app's assets to a single view or a whole view tree. Each
 * typeface is loaded from its asset path on first request and kept in a static EnumMap, so later
 * calls reuse the same Typeface.
 */
package com.mivora.scannypaid;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

public class FontUtils {

    public enum Roboto {
        REGULAR("fonts/Roboto-Regular.ttf"),
        LIGHT("fonts/Roboto-Light.ttf"),
        CONDENSED("fonts/Roboto-Condensed.ttf"),
        BOLD_CONDENSED("fonts/Roboto-BoldCondensed.ttf");

        private final String mTypefacePath;

        Roboto(String typefacePath) {
            mTypefacePath = typefacePath;
        }

        Typeface getTypeface(Context context) {
            return Typeface.createFromAsset(context.getAssets(), mTypefacePath);
        }
    }

    /**
     * One entry per enum constant, filled lazily by getTypeface; being static it lives as long as
     * the class.
     */
    private static final Map<Roboto, Typeface> sTypefaceCache = new EnumMap<Roboto, Typeface>(FontUtils.Roboto.class);

    private FontUtils() {
    }

    public static void setFont(final View view, final Roboto roboto) {
        setFont(view, getTypeface(view.getContext(), roboto));
    }

    /**
     * TextView and its subclasses receive the font, and a ViewGroup is walked recursively so
     * nested text at any depth gets it; other views are ignored.
     */
    public static void setFont(final View view, final Typeface font) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;

            for (int i = 0; i < vg.getChildCount(); i++) {
                setFont(vg.getChildAt(i), font);
            }
        }
    }

    /**
     * On a cache miss the typeface is created from the context's assets and stored, so the context
     * is only used on that first load.
     */
    private static Typeface getTypeface(final Context context, final Roboto roboto) {
        Typeface typeface = sTypefaceCache.get(roboto);

        if (typeface == null) {
            typeface = roboto.getTypeface(context);
            sTypefaceCache.put(roboto, typeface);
        }

        return typeface;
    }
}
