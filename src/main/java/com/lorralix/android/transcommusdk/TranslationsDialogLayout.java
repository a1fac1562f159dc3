/*
 * Builds the view shown in the translations dialog: a title, the translation value, a description
 * label with an empty description view, and Previous and Next splitting one row. Each call makes
 * new views with texts from LocalizedStrings.getStrings(), using TranslateLayout's helpers. Values
 * and button listeners are left to the code that shows the dialog.
 */
package com.lorralix.android.transcommusdk;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The view of the dialog that shows proposed translations one at a time, built in code:
 * the translation (7, label 6), its description (5, label 4), Previous (2) and Next (3).
 */
final class TranslationsDialogLayout
{
    private final Context context;

    TranslationsDialogLayout(final Context context)
    {
        this.context = context;
    }

    View create()
    {
        final Strings strings = LocalizedStrings.getStrings();
        final int padding = EnglishStrings.dpToPx(this.context, 16);

        final LinearLayout root = new LinearLayout(this.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        root.addView(TranslateLayout.text(this.context, 6, strings.translationTitle()));
        final TextView valueText = TranslateLayout.text(this.context, 7, "");
        // setTextSize uses sp by default; 18sp makes the translation stand out from its label.
        valueText.setTextSize(18);
        root.addView(valueText);
        root.addView(TranslateLayout.text(this.context, 4, strings.descriptionLabel()));
        root.addView(TranslateLayout.text(this.context, 5, ""));

        final LinearLayout buttons = new LinearLayout(this.context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 on both buttons gives each half of the row.
        buttons.addView(TranslateLayout.button(this.context, 2, strings.previousLabel()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(TranslateLayout.button(this.context, 3, strings.nextLabel()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        // Unlike the other layouts, root is returned without a ScrollView.
        return root;
    }
}
