package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.ErrorMessages;

import java.util.function.Supplier;

/**
 * A conversion that cannot go on. The message is an entry of the message bundle.
 */
public class ConversionException extends Exception {

    public ConversionException(String key, Object... args) {
        super(ErrorMessages.get(key, args));
    }

    public static Supplier<ConversionException> genericException() {
        return () -> new ConversionException("conversion.failed");
    }

    public static Supplier<ConversionException> failedTo(String what) {
        return () -> new ConversionException("conversion.failedTo", what);
    }

    /**
     * No vocabulary prefix could be found for the chosen ontology.
     */
    public static class NoVocabularyPrefixException extends ConversionException {
        public NoVocabularyPrefixException() {
            super("ontology.vocabularyPrefix.missing");
        }
    }

    /**
     * Neither an ontology nor a GraphQL model was found to read the metadata from.
     */
    public static class NoOntologyInformationException extends ConversionException {
        public NoOntologyInformationException() {
            super("ontology.information.missing");
        }
    }
}
