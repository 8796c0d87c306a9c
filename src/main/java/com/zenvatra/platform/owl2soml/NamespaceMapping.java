package com.zenvatra.platform.owl2soml;

/**
 * A prefix and the namespace it stands for.
 */
public record NamespaceMapping(String prefix, String namespace) {
}
