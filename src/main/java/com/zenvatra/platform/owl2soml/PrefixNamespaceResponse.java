package com.zenvatra.platform.owl2soml;

import java.util.List;

/**
 * A prefix, its namespace and the sources (models or repository) that declare it.
 */
public record PrefixNamespaceResponse(String prefix, String namespace, List<String> sources) {
}
