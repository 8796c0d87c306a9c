/*
 * Turns a SHACL property path into a SPARQL-style path string and copies the result onto a
 * Properties.Property, reading the RDF graph only through the subclass hooks getPath and
 * getFirstObject. A plain IRI becomes its short form and is also handed to the property as its
 * fixed IRI. Blank nodes are walked recursively into sequences joined by '/', alternatives joined
 * by '|', inverse '^' prefixes and '*', '+', '?' suffixes. String literals and template nodes are
 * taken verbatim as SPARQL templates. The walk records what it finds in the protected flag fields,
 * and resolve then copies them onto the property.
 */
package com.zenvatra.platform.owl2soml;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.model.vocabulary.XSD;

public abstract class ShaclPathResolver {
  protected final Namespaces namespaces;
  /**
   * Flags written during the path walk. Nothing in this class clears them, so their values reflect
   * every earlier resolve call on the same instance.
   */
  protected boolean complexPath;

  protected boolean inversePath;
  protected boolean restrictivePath;
  protected boolean templatePath;
  protected String inverseAlias;

  protected ShaclPathResolver(Namespaces namespaces) {
    this.namespaces = namespaces;
  }

  /**
   * The fixed-IRI setter fires only when the top-level path is a bare IRI, because nested nodes
   * are resolved with a no-op consumer. When the path turns out to be a simple inverse, setRdfProp
   * is skipped and only the alias is set.
   */
  public void resolve(Properties.Property property, Resource shaclId) {
    resolve(shaclId, property::setRdfPropIri).ifPresent(property::setRdfProp);
    property.setComplexPath(complexPath);
    property.setInversePath(inversePath);
    property.setInverseAlias(inverseAlias);
    property.setRestrictive(restrictivePath);
    property.setSparqlTemplate(templatePath);
  }

  private Optional<String> resolve(Resource shaclId, Consumer<IRI> fixedIriSetter) {
    Value path = getPath(shaclId);
    if (path != null) {
      String pathValue = resolveShaclPathInt(path, fixedIriSetter);
      if (isComplexPath(pathValue)) {
        // Example: '^ex:parent' sets inversePath with alias 'ex:parent' and yields no rdfProp.
        // '^ex:a/ex:b' is still complex after the caret, so it falls through to template
        // conversion.
        if (isInversePath(pathValue)) {
          // inverse alias is the path without the prepended character '^'
          this.inversePath = true;
          this.inverseAlias = pathValue.substring(1);
          pathValue = null;
        } else if (templatePath) {
          // The path is valid and no conversion is needed
          this.complexPath = true;
        } else {
          // the pathValue is not a simple inverse path, so the path will be converted
          pathValue = toSparqlTemplate(pathValue);
          this.complexPath = true;
        }
      }
      return Optional.ofNullable(pathValue);
    }
    return Optional.empty();
  }
  
  protected abstract Value getPath(Resource shaclId);

  /**
   * Used for nested nodes. Full IRIs in angle brackets are stripped before the check, so a '/'
   * inside an IRI does not force grouping. For example, an alternative under sh:inversePath gives
   * '^(ex:a|ex:b)' rather than '^ex:a|ex:b'.
   */
  private String resolveShaclPathInt(Value path) {
    String value = resolveShaclPathInt(path, notNeeded -> {
    });
    // a nested sequence or alternative is grouped: '/' and '|' bind looser than '^' and the suffixes
    return StringUtils.containsAny(value.replaceAll("<[^>]*>", ""), '/', '|') ? "(" + value + ")" : value;
  }

  private String resolveShaclPathInt(Value path, Consumer<IRI> fixedIriSetter) {
    if (path instanceof IRI iri) {
      fixedIriSetter.accept(iri);
      return namespaces.shortIri(path.stringValue());
    } else if (path instanceof BNode bnode) {
      // A blank node that is not an RDF list expands to a one-element list holding itself, and the
      // next branch uses that to treat it as a path node.
      List<Value> values = expandList(path);
      if (values.isEmpty()) {
        return "";
      } else if (values.size() == 1 && values.getFirst().equals(path)) {
        // The hooks are tried in this fixed order and the first that yields a value wins. A node
        // matching none of them throws NoSuchElementException.
        return getInversePath(bnode).or(() -> checkForSparqlTemplate(bnode)).or(() -> getAlternativePath(bnode)).or(() -> getVariableLengthPath(bnode, SHACL.ZERO_OR_MORE_PATH, "*"))
                                    .or(() -> getVariableLengthPath(bnode, SHACL.ONE_OR_MORE_PATH, "+")).or(() -> getVariableLengthPath(bnode, SHACL.ZERO_OR_ONE_PATH, "?")).orElseThrow();
      } else {
        // This is a SHACL list or sequence path
        return values.stream().map(this::resolveShaclPathInt).filter(StringUtils::isNotEmpty).collect(Collectors.joining("/"));
      }
    } else if (path instanceof Literal literal && XSD.STRING.equals(literal.getDatatype())) {
      // A string literal is taken as a finished SPARQL template, which makes resolve leave it
      // unconverted.
      this.templatePath = true;
      return literal.stringValue();
    } else {
      throw new IllegalArgumentException("Property path should be an IRI, String Literal or BNode: " + path);
    }
  }
  
  private Optional<String> checkForSparqlTemplate(BNode bnode) {
    Optional<Value> template = getFirstObject(bnode, SomlOntology.SPARQL_TEMPLATE);
    if (template.isPresent()) {
      // The path is restrictive only when the first restrictive value is a literal whose boolean
      // value is true. An absent or non-literal value gives false.
      this.restrictivePath = getFirstObject(bnode, SomlOntology.RESTRICTIVE).filter(Literal.class::isInstance).map(Literal.class::cast).filter(Literal::booleanValue).isPresent();
      this.templatePath = true;
      return template.map(Value::stringValue);
    }
    return Optional.empty();
  }

  protected List<Value> expandList(Value path) {
    return Utils.expandList(path, this::getFirstObject);
  }

  private String toSparqlTemplate(String pathValue) {
    if (pathValue.startsWith("<") &&
        pathValue.endsWith(">") &&
        !pathValue.contains(" ")) {
      return pathValue;
    } else {
      return "?_subject " + pathValue + " ?_value";
    }
  }

  private Optional<String> getVariableLengthPath(BNode path, IRI pathPredicate, String suffix) {
    // Example: sh:zeroOrMorePath ex:knows gives 'ex:knows*', and a nested sequence gives
    // '(ex:a/ex:b)*'. An empty inner path yields empty, so no bare suffix is produced.
    return getFirstObject(path, pathPredicate).map(this::resolveShaclPathInt).filter(StringUtils::isNotEmpty).map(value -> value + suffix);
  }

  protected abstract Optional<Value> getFirstObject(Resource subject, IRI predicate);

  private Optional<String> getAlternativePath(BNode path) {
    return getFirstObject(path, SHACL.ALTERNATIVE_PATH).map(listStart -> expandList(listStart).stream().map(this::resolveShaclPathInt).filter(StringUtils::isNotEmpty)
                                                                                                                         .collect(Collectors.joining("|")));
  }

  private Optional<String> getInversePath(BNode path) {
    // Example: sh:inversePath ex:parent gives '^ex:parent'. An empty inner result yields empty
    // rather than a lone '^'.
    return getFirstObject(path, SHACL.INVERSE_PATH).map(this::resolveShaclPathInt).filter(StringUtils::isNotEmpty).map(value -> "^" + value);
  }

  private boolean isComplexPath(String pathValue) {
    return BaseDataAccess.IRI_PATH_SEPARATOR_PATTERN.matcher(pathValue).find();
  }

  private boolean isInversePath(String pathValue) {
    return pathValue.startsWith("^") && !isComplexPath(pathValue.substring(1));
  }
}
