/*
 * Builds the start screen's view tree and returns it inside a ScrollView. Each call to build()
 * creates new views, reads their texts from LocalizedStrings.getStrings() and gives them the
 * numeric ids listed in the class comment, so findViewById can reach them. No listeners are
 * attached here. The user panel starts GONE and its "Logged in as" text starts empty, so the code
 * that installs this view must fill in the text, show the panel and wire the buttons.
 */
package com.lorralix.android.transcommusdk;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The start screen, built in code: source (2) and target (4) language spinners with their prompts (1, 3),
 * the Go button (8) and the user panel (6) with "Logged in as" (7) and Log Out (5).
 */
final class ActivityLayout
{
    private final Context context;

    ActivityLayout(final Context context)
    {
        this.context = context;
    }

    View build()
    {
        final Strings strings = LocalizedStrings.getStrings();
        // The same padding goes on all four sides of root and on top of the user panel.
        final int padding = EnglishStrings.dpToPx(this.context, 16);

        final LinearLayout root = new LinearLayout(this.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        root.addView(TranslateLayout.text(this.context, 1, strings.translateFromPrompt()));
        final Spinner sourceSpinner = new Spinner(this.context);
        sourceSpinner.setId(2);
        root.addView(sourceSpinner);

        root.addView(TranslateLayout.text(this.context, 3, strings.intoPrompt()));
        final Spinner targetSpinner = new Spinner(this.context);
        targetSpinner.setId(4);
        root.addView(targetSpinner);

        final Button goButton = TranslateLayout.button(this.context, 8, strings.goButtonLabel());
        root.addView(goButton);

        final LinearLayout userPanel = new LinearLayout(this.context);
        userPanel.setId(6);
        userPanel.setOrientation(LinearLayout.HORIZONTAL);
        userPanel.setPadding(0, padding, 0, 0);
        // GONE, not INVISIBLE, so the hidden panel takes no space until something makes it
        // visible.
        userPanel.setVisibility(View.GONE);
        final TextView loggedInText = TranslateLayout.text(this.context, 7, "");
        // Width 0 with weight 1 lets the text take all the row width that Log Out leaves free.
        userPanel.addView(loggedInText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final Button logoutButton = TranslateLayout.button(this.context, 5, strings.logOutLabel());
        userPanel.addView(logoutButton);
        root.addView(userPanel);

        // A ScrollView takes only one child, so the whole column is wrapped in it.
        final ScrollView scrollView = new ScrollView(this.context);
        scrollView.addView(root);
        return scrollView;
    }
}
