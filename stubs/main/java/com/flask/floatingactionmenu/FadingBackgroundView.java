package com.flask.floatingactionmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// Stand-in for the floating action menu library's fading background (no registry serves it): a plain view;
// the app's subclass de.torteria.adfree.FadingBackgroundView sets its colour, alpha and visibility.
public class FadingBackgroundView extends View {

    public FadingBackgroundView(Context context) {
        super(context);
    }

    public FadingBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadingBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
