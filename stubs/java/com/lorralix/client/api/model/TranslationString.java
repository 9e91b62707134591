// Stand-in for the TransCommu translation API client (com.lorralix, not served by any registry).
package com.lorralix.client.api.model;

/**
 * A string to translate, with its accepted value and all proposed translations.
 */
public class TranslationString {
    private final int translationStringId;
    private final TranslationEntry acceptedTranslationStringValue;
    private TranslationEntry[] translations;

    public TranslationString(int translationStringId, TranslationEntry acceptedTranslationStringValue,
                             TranslationEntry[] translations) {
        this.translationStringId = translationStringId;
        this.acceptedTranslationStringValue = acceptedTranslationStringValue;
        this.translations = translations;
    }

    public int getTranslationStringId() {
        return translationStringId;
    }

    public TranslationEntry getAcceptedTranslationStringValue() {
        return acceptedTranslationStringValue;
    }

    public TranslationEntry[] getTranslations() {
        return translations;
    }

    public void setTranslations(TranslationEntry[] translations) {
        this.translations = translations;
    }
}
