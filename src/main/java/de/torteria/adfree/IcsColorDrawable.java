/*
 * A drawable filled with one solid colour, used as the action bar background in the theme colour.
 */
package de.torteria.adfree;

import android.graphics.drawable.ColorDrawable;

public class IcsColorDrawable extends ColorDrawable {

    public IcsColorDrawable(int color) {
        super(color);
    }
}
