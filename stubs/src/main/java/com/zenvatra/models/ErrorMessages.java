// Stand-in for the SOML models component: only what owl2soml calls.
package com.zenvatra.models;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The project's messages, read from the classpath resource {@code /messages.properties}.
 */
public final class ErrorMessages {
    private static final Properties MESSAGES = load();

    private ErrorMessages() {
    }

    /**
     * Formats the message of the given key with {@link String#format}; a key not in the bundle is used as the format.
     */
    public static String get(String key, Object... args) {
        return String.format(MESSAGES.getProperty(key, key), args);
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = ErrorMessages.class.getResourceAsStream("/messages.properties")) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
