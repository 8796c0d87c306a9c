package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.ErrorMessages;

/**
 * A warning raised during the conversion, with its text.
 */
public class Message {

    private final String text;

    private Message(String text) {
        this.text = text;
    }

    /**
     * Creates a warning.
     *
     * @param template a key of the message bundle or a literal {@link String#format} pattern
     * @param args     the values of the pattern's placeholders
     * @return the warning with the formatted text
     */
    public static Message warning(String template, Object... args) {
        return new Message(ErrorMessages.get(template, args));
    }

    @Override
    public String toString() {
        return text;
    }
}
