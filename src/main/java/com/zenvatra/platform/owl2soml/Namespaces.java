package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.SpecialPrefixes;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * The prefix table of a conversion and the rules that turn IRIs into SOML names.
 */
public class Namespaces {
    static final String VOCAB_PREFIX = "vocab_prefix";
    static final String VOCAB_IRI = "vocab_iri";
    static final String SHAPE_PREFIX = "shape_prefix";
    static final String SHAPE_IRI = "shape_iri";
    static final String ONTOLOGY_IRI = "ontology_iri";
    static final String BASE_IRI = "base_iri";
    private static final String GENERATED_VOCAB_PREFIX = "voc";
    private static final String GENERATED_VOCAB_IRI = "http://example.com/";

    private static final Pattern LOCAL_NAME = Pattern.compile("[\\w.\\-]+");
    private static final Pattern INVALID_NAME_CHARS = Pattern.compile("\\W");
    private static final Pattern WORD_SEPARATOR = Pattern.compile("[^\\p{Alnum}]+");

    private final Scalars scalars;
    private final Prefixes prefixes = new Prefixes(Constants.DEFAULT_PREFIXES);
    private final SpecialPrefixes specialPrefixes = new SpecialPrefixes();
    private boolean noVocabulary;

    public Namespaces(Scalars scalars) {
        this.scalars = scalars;
    }

    public Scalars getScalars() {
        return scalars;
    }

    public Prefixes getPrefixes() {
        return prefixes;
    }

    public SpecialPrefixes getSpecialPrefixes() {
        return specialPrefixes;
    }

    public void addNamespace(String prefix, String namespace) {
        prefixes.put(prefix, namespace);
    }

    /**
     * Adds the prefixes declared by the ontologies, over the default ones.
     */
    public void loadNamespaces(Map<String, String> namespaces) {
        prefixes.putAll(namespaces);
    }

    /**
     * @return the namespace of the given prefix
     */
    public Optional<String> getPrefix(String prefix) {
        return Optional.ofNullable(prefixes.get(prefix));
    }

    /**
     * @return the prefix of the given namespace, the vocabulary prefix first
     */
    public Optional<String> getNamespace(String namespace) {
        return specialPrefixes.getVocabPrefix()
                .filter(vocabPrefix -> namespace.equals(prefixes.get(vocabPrefix)))
                .or(() -> prefixes.entrySet().stream()
                        .filter(entry -> entry.getValue().equals(namespace))
                        .map(Map.Entry::getKey)
                        .findFirst());
    }

    /**
     * Creates the IRI of a prefixed name, a full IRI (also in angle brackets) or a bare name of the vocabulary.
     */
    public IRI iri(String value) {
        SimpleValueFactory vf = SimpleValueFactory.getInstance();
        if (value.startsWith("<") && value.endsWith(">")) {
            return vf.createIRI(value.substring(1, value.length() - 1));
        }
        int index = value.indexOf(':');
        if (index > 0 && prefixes.containsKey(value.substring(0, index))) {
            return vf.createIRI(prefixes.toIri(value));
        } else if (index > 0) {
            return vf.createIRI(value);
        }
        return vf.createIRI(getVocabIri() + value.substring(index + 1));
    }

    /**
     * Shortens an IRI to a prefixed name, the vocabulary prefix and then the longest namespace first. An IRI with no
     * known namespace is given in angle brackets; a value that is already a prefixed name is returned as it is.
     */
    public String shortIri(String iri) {
        int index = iri.indexOf(':');
        if (index > 0 && prefixes.containsKey(iri.substring(0, index)) && !iri.startsWith("//", index + 1)) {
            return iri;
        }
        return specialPrefixes.getVocabPrefix()
                .filter(prefix -> isLocalNameIn(iri, prefixes.get(prefix)))
                .map(prefix -> prefix + ":" + iri.substring(prefixes.get(prefix).length()))
                .or(() -> prefixes.entrySet().stream()
                        .filter(entry -> isLocalNameIn(iri, entry.getValue()))
                        .max(Comparator.comparingInt(entry -> entry.getValue().length()))
                        .map(entry -> entry.getKey() + ":" + iri.substring(entry.getValue().length())))
                .orElse("<" + iri + ">");
    }

    private static boolean isLocalNameIn(String iri, String namespace) {
        return namespace != null && iri.startsWith(namespace)
                && LOCAL_NAME.matcher(iri.substring(namespace.length())).matches();
    }

    /**
     * The GraphQL name of an IRI or of a name: names of the vocabulary lose their prefix, the others keep it, and an
     * IRI with no known namespace gives its local name.
     */
    public String gqlName(String value) {
        if (value == null) {
            return null;
        }
        String name = value;
        if (value.contains("://") || value.startsWith("urn:") || value.startsWith("<")) {
            name = shortIri(value);
            if (name.startsWith("<")) {
                return StringUtils.substringAfterLast(StringUtils.strip(name, "<>").replace('#', '/'), "/");
            }
        }
        String vocabPrefix = specialPrefixes.getVocabPrefix().orElse(null);
        if (vocabPrefix != null && name.startsWith(vocabPrefix + ":")) {
            return name.substring(vocabPrefix.length() + 1);
        }
        return name;
    }

    /**
     * Makes a valid SOML object name. A name that is taken by a scalar type keeps the prefix of its IRI.
     */
    public String modelSafeType(String name, Resource resource) {
        String safeName = modelSafeProperty(name);
        if (safeName != null && scalars.isScalarType(safeName) && resource instanceof IRI) {
            String prefixed = shortIri(resource.stringValue());
            if (!prefixed.startsWith("<")) {
                return modelSafeProperty(prefixed);
            }
        }
        return safeName;
    }

    public String modelSafeProperty(String name, Resource resource) {
        return modelSafeProperty(name);
    }

    /**
     * Makes a valid SOML name: the prefix and the local name hold only letters, digits and underscores, and do not
     * start with a digit.
     */
    public String modelSafeProperty(String name) {
        if (name == null) {
            return null;
        }
        int index = name.indexOf(':');
        String local = toSafePart(name.substring(index + 1));
        if (index > 0) {
            return toSafePart(name.substring(0, index)) + ":" + local;
        }
        return local;
    }

    private static String toSafePart(String part) {
        String safe = INVALID_NAME_CHARS.matcher(part).replaceAll("_");
        if (!safe.isEmpty() && Character.isDigit(safe.charAt(0))) {
            return "_" + safe;
        }
        return safe;
    }

    /**
     * Turns a label such as "Has parent" into a property name such as "hasParent".
     */
    public String propertyLabelToName(String label) {
        String name = Arrays.stream(WORD_SEPARATOR.split(label.trim()))
                .filter(StringUtils::isNotEmpty)
                .map(StringUtils::capitalize)
                .collect(Collectors.joining());
        return modelSafeProperty(StringUtils.uncapitalize(name));
    }

    /**
     * Names a SHACL property after its IRI less the IRI (or the local name) of its domain, e.g. {@code ex:Person_name}
     * on {@code ex:Person} gives {@code name}.
     *
     * @return the name or {@code null} when the property IRI does not extend its domain's
     */
    public String convertShaclPropertyName(Resource propIri, IRI domainIri) {
        if (!(propIri instanceof IRI iri)) {
            return null;
        }
        String name = StringUtils.removeStart(iri.stringValue(), domainIri.stringValue());
        if (name.isEmpty() || name.length() == iri.stringValue().length()) {
            String domainLocalName = domainIri.getLocalName();
            if (!iri.getLocalName().startsWith(domainLocalName) || iri.getLocalName().length() <= domainLocalName.length()) {
                return null;
            }
            name = iri.getLocalName().substring(domainLocalName.length());
        }
        if (!Character.isAlphabetic(name.charAt(0))) {
            name = name.substring(1);
        }
        return modelSafeProperty(name);
    }

    /**
     * Makes a known prefix the vocabulary prefix.
     */
    public void setVocabularyPrefix(String prefix) {
        specialPrefixes.put(VOCAB_PREFIX, prefix);
        getPrefix(prefix).ifPresent(namespace -> specialPrefixes.put(VOCAB_IRI, namespace));
        noVocabulary = false;
    }

    /**
     * Sets a generated vocabulary (named after the id, if any) when the input names none.
     */
    public void setRandomVocabularyPrefix(String id) {
        String prefix = StringUtils.isBlank(id) ? GENERATED_VOCAB_PREFIX : toSafePart(id.replace(" ", ""));
        String candidate = prefix;
        for (int i = 1; prefixes.containsKey(candidate) && !GENERATED_VOCAB_IRI.equals(prefixes.get(candidate)); i++) {
            candidate = prefix + i;
        }
        addNamespace(candidate, GENERATED_VOCAB_IRI);
        setVocabularyPrefix(candidate);
        noVocabulary = true;
    }

    public boolean isVocabularySet() {
        return specialPrefixes.getVocabPrefix().isPresent();
    }

    /**
     * @return whether the vocabulary was generated because the input names none
     */
    public boolean isNoVocabularyOption() {
        return noVocabulary;
    }

    public String getVocabIri() {
        return specialPrefixes.getVocabIri().orElse(null);
    }

    /**
     * Completes the special prefixes: the vocabulary and shape namespaces of their prefixes (and the other way
     * round), and the prefix table with them.
     */
    public void expandPrefixes() {
        expandPrefix(VOCAB_PREFIX, VOCAB_IRI);
        expandPrefix(SHAPE_PREFIX, SHAPE_IRI);
    }

    private void expandPrefix(String prefixKey, String iriKey) {
        String prefix = specialPrefixes.get(prefixKey);
        String namespace = specialPrefixes.get(iriKey);
        if (prefix != null && namespace == null) {
            getPrefix(prefix).ifPresent(ns -> specialPrefixes.put(iriKey, ns));
        } else if (prefix == null && namespace != null) {
            getNamespace(namespace).ifPresent(pfx -> specialPrefixes.put(prefixKey, pfx));
        } else if (prefix != null) {
            prefixes.putIfAbsent(prefix, namespace);
        }
    }
}
