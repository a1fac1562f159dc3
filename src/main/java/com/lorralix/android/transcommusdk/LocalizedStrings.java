/*
 * Chooses Spanish texts when the default locale's language is "es" and English otherwise,
 * returning one of two instances created once and shared.
 */
package com.lorralix.android.transcommusdk;

import java.util.Locale;

final class LocalizedStrings
{
    private static Strings englishStrings = new EnglishStrings();
    private static Strings spanishStrings = new SpanishStrings();

    static Strings getStrings()
    {
        String language = Locale.getDefault().getLanguage();

        if(language.equals("es")){
            return spanishStrings;
        } else {
            return englishStrings;
        }
    }
}
