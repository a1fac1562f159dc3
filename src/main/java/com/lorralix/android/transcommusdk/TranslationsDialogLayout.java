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

        root.addView(this.text(6, strings.translationTitle()));
        final TextView valueText = this.text(7, "");
        valueText.setTextSize(18);
        root.addView(valueText);
        root.addView(this.text(4, strings.descriptionLabel()));
        root.addView(this.text(5, ""));

        final LinearLayout buttons = new LinearLayout(this.context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(this.button(2, strings.previousLabel()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(this.button(3, strings.nextLabel()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        return root;
    }

    private TextView text(final int id, final String text)
    {
        final TextView textView = new TextView(this.context);
        textView.setId(id);
        textView.setText(text);
        return textView;
    }

    private Button button(final int id, final String label)
    {
        final Button button = new Button(this.context);
        button.setId(id);
        button.setText(label);
        return button;
    }
}
