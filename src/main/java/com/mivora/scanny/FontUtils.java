/*
 * Applies one of four bundled Roboto typefaces to a whole view tree. Each font is loaded from the
 * app's assets on first use and then cached in a static map for reuse.
 */
package com.mivora.scanny;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

public class FontUtils {

    /**
     * Filled lazily by getTypeface and never cleared, so a loaded Typeface stays in memory for the
     * life of the process.
     */
    private static final Map<Roboto, Typeface> sTypefaceCache =
            new EnumMap<>(Roboto.class);

    private FontUtils() {
        // hide constructor
    }

    /**
     * Recursively sets a given font on all the TextView children of the given view.
     *
     * @param view The root view.
     * @param rFont The roboto font to set.
     */
    public static void setFont(View view, Roboto rFont) {
        setFont(view, getTypeface(view.getContext(), rFont));
    }

    public static void setFont(View view, Typeface font) {
        // A TextView gets the font directly and a ViewGroup passes it to each child; any other
        // kind of view is left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            final int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                setFont(vg.getChildAt(i), font);
            }
        }
    }

    private static Typeface getTypeface(Context context, Roboto font) {
        Typeface typeface = sTypefaceCache.get(font);
        // The first request for a font reads its asset file; later requests return the cached
        // object.
        if (typeface == null) {
            typeface = font.getTypeface(context);
            sTypefaceCache.put(font, typeface);
        }
        return typeface;
    }

    public enum Roboto {
        REGULAR("fonts/Roboto-Regular.ttf"),
        LIGHT("fonts/Roboto-Light.ttf"),
        CONDENSED("fonts/Roboto-Condensed.ttf"),
        BOLD_CONDENSED("fonts/Roboto-BoldCondensed.ttf");

        private final String mTypefacePath;

        Roboto(String typefacePath) {
            mTypefacePath = typefacePath;
        }

        /**
         * Reads the path given to the constant from the app's assets folder.
         */
        Typeface getTypeface(Context context) {
            return Typeface.createFromAsset(context.getAssets(), mTypefacePath);
        }
    }
}
