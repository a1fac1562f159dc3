/*
 * Builds the translate screen's view tree and returns it inside a ScrollView. It also supplies the
 * static text and button helpers that set an id and a text on a new view. Each call to create()
 * makes new views with texts from LocalizedStrings.getStrings(). The description and text views
 * start empty, Translate starts disabled and both "translated by" rows start GONE. No listeners
 * are set here, so the screen's state and behaviour come from the code that installs the view and
 * finds its parts by id.
 */
package com.lorralix.android.transcommusdk;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The translate screen, built in code: the source description (6) and text (8) under their labels (5, 7),
 * the translation input (9, label 10), the description input (19), Translate (2, starts disabled),
 * "translated by you" (12: text 11, View 3), "translated by others" (15: text 14, View 4),
 * Previous (13), Next (16), help (20) and Login (21).
 */
final class TranslateLayout
{
    private final Context context;

    TranslateLayout(final Context context)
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

        root.addView(text(this.context, 5, strings.descriptionLabel()));
        // Left empty, to be filled with the source description; the same holds for the value view
        // below.
        root.addView(text(this.context, 6, ""));
        root.addView(text(this.context, 7, strings.textToTranslateLabel()));
        final TextView valueView = text(this.context, 8, "");
        // setTextSize takes sp by default, so the text to translate shows at 18sp, larger than the
        // labels.
        valueView.setTextSize(18);
        root.addView(valueView);

        root.addView(text(this.context, 10, strings.yourTranslationLabel()));
        final EditText translationInput = new EditText(this.context);
        // The translation input has no hint; label 10 above it names it. The description input
        // below uses a hint instead.
        translationInput.setId(9);
        root.addView(translationInput);
        final EditText noteInput = new EditText(this.context);
        noteInput.setId(19);
        noteInput.setHint(strings.yourDescriptionLabel());
        root.addView(noteInput);

        final Button submitButton = button(this.context, 2, strings.translateLabel());
        // Disabled at creation; enabling it is left to the code using this view.
        submitButton.setEnabled(false);
        root.addView(submitButton);

        // The id goes on the row, not only its parts, so one visibility change shows or hides the
        // message and its View button together.
        root.addView(this.row(12, text(this.context, 11, strings.translatedByYouMessage()), button(this.context, 3, strings.viewLabel())));
        root.addView(this.row(15, text(this.context, 14, strings.translatedByOthersMessage()), button(this.context, 4, strings.viewLabel())));

        final LinearLayout navigation = new LinearLayout(this.context);
        navigation.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons use weight 1 with width 0, so they split the row in equal halves.
        navigation.addView(button(this.context, 13, strings.previousLabel()), this.weighted());
        navigation.addView(button(this.context, 16, strings.nextLabel()), this.weighted());
        root.addView(navigation);

        final LinearLayout bottom = new LinearLayout(this.context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        // The help button's label comes from unknownLabel; the bottom row splits evenly like the
        // navigation row.
        bottom.addView(button(this.context, 20, strings.unknownLabel()), this.weighted());
        bottom.addView(button(this.context, 21, strings.loginLabel()), this.weighted());
        root.addView(bottom);

        final ScrollView scrollView = new ScrollView(this.context);
        scrollView.addView(root);
        return scrollView;
    }

    /**
     * Builds a horizontal row that starts GONE; the message takes the width the button leaves
     * free.
     */
    private LinearLayout row(final int id, final TextView message, final Button button)
    {
        final LinearLayout row = new LinearLayout(this.context);
        row.setId(id);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setVisibility(View.GONE);
        row.addView(message, this.weighted());
        row.addView(button);
        return row;
    }

    /**
     * Returns new params on each call, so no two views share one LayoutParams instance.
     */
    private LinearLayout.LayoutParams weighted()
    {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    }

    /** A TextView with that id and text; the SDK's other screens build theirs with it too. */
    static TextView text(final Context context, final int id, final String text)
    {
        final TextView textView = new TextView(context);
        textView.setId(id);
        textView.setText(text);
        return textView;
    }

    /**
     * Counterpart of text for buttons: sets only the id and the label, with no listener.
     */
    static Button button(final Context context, final int id, final String label)
    {
        final Button button = new Button(context);
        button.setId(id);
        button.setText(label);
        return button;
    }
}
