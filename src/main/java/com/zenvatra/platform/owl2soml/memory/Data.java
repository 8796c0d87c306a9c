package com.zenvatra.platform.owl2soml.memory;

import com.zenvatra.platform.owl2soml.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.OWL;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.model.vocabulary.SHACL;

/**
 * The look-ups {@link InMemoryModelDataAccess} makes over an RDF4J {@link Model}.
 * A {@code null} subject, predicate or object matches anything; "first" means first in the model's order
 * (and, where several predicates are given, in the order of the predicates).
 */
class Data {

  private final Model model;

  Data(Model model) {
    this.model = model;
  }

  public void add(Resource subject, IRI predicate, Value object) {
    model.add(subject, predicate, object);
  }

  public void addAll(Collection<? extends Statement> statements) {
    model.addAll(statements);
  }

  /**
   * Releases the data: the wrapped model is emptied.
   */
  public void close() {
    // The constructor keeps the given model without copying it, so closing also empties the model
    // the caller passed in.
    model.clear();
  }

  public Optional<Namespace> getNamespace(String prefix) {
    return model.getNamespace(prefix);
  }

  /**
   * The matching statements, in the given contexts or in all contexts when none is given.
   */
  public Stream<Statement> streamStatements(Resource subject, IRI predicate, Value object, Resource... contexts) {
    return model.filter(subject, predicate, object, contexts).stream();
  }

  public boolean hasStatement(Resource subject, IRI predicate, Value object) {
    return model.contains(subject, predicate, object);
  }

  public boolean hasStatement(Resource subject, IRI predicate) {
    return model.contains(subject, predicate, null);
  }

  /**
   * Whether the subject has a value for any of the predicates.
   */
  public boolean hasStatement(Resource subject, Collection<IRI> predicates) {
    // False for an empty collection of predicates.
    return predicates.stream().anyMatch(predicate -> hasStatement(subject, predicate));
  }

  /**
   * The first statement, over the predicates in their order, that passes all the filters.
   */
  @SafeVarargs
  public final Optional<Statement> getFirstStatement(Resource subject, Collection<IRI> predicates, Predicate<Statement>... filters) {
    // The stream is lazy, so later predicates are only queried while no earlier statement has
    // passed the filters.
    return streamForPredicates(subject, predicates, null, allOf(filters)).findFirst();
  }

  /**
   * The object of the first statement that passes all the filters.
   */
  @SafeVarargs
  public final Optional<Value> getFirstObject(Resource subject, IRI predicate, Predicate<Statement>... filters) {
    return streamStatements(subject, predicate, null).filter(allOf(filters)).map(Statement::getObject).findFirst();
  }

  /**
   * The first object that is an IRI.
   */
  public Optional<IRI> getFirstObjectAsIri(Resource subject, IRI predicate) {
    return streamStatements(subject, predicate, null).flatMap(Utils.objectAsIri()).findFirst();
  }

  /**
   * The first object that is a literal.
   */
  public Optional<Literal> getFirstObjectAsLiteral(Resource subject, IRI predicate) {
    return streamStatements(subject, predicate, null).flatMap(Utils.objectAsLiteral()).findFirst();
  }

  /**
   * The statements of all the predicates, in their order, that pass all the filters.
   */
  @SafeVarargs
  public final List<Statement> getAllStatementsForMultiplePredicates(Resource subject, Collection<IRI> predicates, Value object,
                                                                     Predicate<Statement>... filters) {
    return streamForPredicates(subject, predicates, object, allOf(filters)).toList();
  }

  /**
   * The statements having any of the objects, in their order, that pass all the filters.
   */
  @SafeVarargs
  public final List<Statement> getAllStatementsForMultipleObjects(Resource subject, IRI predicate, Collection<? extends Value> objects,
                                                                  Predicate<Statement>... filters) {
    // Each object is queried on its own, so an object given twice yields its statements twice.
    return objects.stream()
        .flatMap(object -> streamStatements(subject, predicate, object))
        .filter(allOf(filters))
        .toList();
  }

  /**
   * The string values of the objects of all the predicates, in their order, whose statements pass all the filters.
   */
  @SafeVarargs
  public final Stream<String> streamOfFilteredObjects(Resource subject, Collection<IRI> predicates, Value object,
                                                      Predicate<Statement>... filters) {
    return streamForPredicates(subject, predicates, object, allOf(filters)).map(Statement::getObject).map(Value::stringValue);
  }

  /**
   * The members of the RDF list (rdf:first/rdf:rest) starting at {@code list}; see {@link Utils#expandList}.
   */
  public List<Value> expandList(Value list) {
    return Utils.expandList(list, (subject, predicate) -> getFirstObject(subject, predicate));
  }

  /**
   * Adds the members of the owl:unionOf lists of each value after it. A blank node holding a union is replaced by
   * its members, a named class is kept. The result has no duplicates and may be changed by the caller.
   */
  public List<Value> expandOverUnionOf(List<Value> values) {
    Set<Value> expanded = new LinkedHashSet<>();
    for (Value value : values) {
      // Only resources can hold owl:unionOf; a literal gets no members and is kept as it is.
      List<Value> members = value instanceof Resource resource
          ? streamStatements(resource, OWL.UNIONOF, null).map(Statement::getObject).flatMap(list -> expandList(list).stream()).toList()
          : List.of();
      // A named class stays even when it is a union, but a blank node is dropped once it has
      // members. Example: [ex:A, _:u] with _:u unionOf (ex:C ex:A) gives [ex:A, ex:C].
      if (members.isEmpty() || value instanceof IRI) {
        expanded.add(value);
      }
      // Members come right after their union, and a member seen earlier keeps its first place.
      expanded.addAll(members);
    }
    // Copied into a new list so the result can be changed without touching the set.
    return new ArrayList<>(expanded);
  }

  /**
   * All the direct and indirect sub classes of the class: the IRIs linked to it through rdfs:subClassOf or sh:node.
   */
  public Stream<IRI> getSubClasses(IRI classIri) {
    // Blank-node subjects are skipped, so anonymous sub classes never appear.
    return closure(classIri, parent -> Stream.concat(
            streamStatements(null, RDFS.SUBCLASSOF, parent),
            streamStatements(null, SHACL.NODE, parent))
        .filter(Utils.subjectsAreIris())
        .map(statement -> (IRI) statement.getSubject()));
  }

  /**
   * All the direct and indirect super classes of the class: the IRIs it links to through rdfs:subClassOf or sh:node.
   */
  public Stream<IRI> getSuperClasses(IRI classIri) {
    return closure(classIri, child -> Stream.concat(
            streamStatements(child, RDFS.SUBCLASSOF, null),
            streamStatements(child, SHACL.NODE, null))
        .flatMap(Utils.objectAsIri()));
  }

  private static Stream<IRI> closure(IRI start, Function<IRI, Stream<IRI>> next) {
    // The insertion order of the set makes the result breadth-first, nearest classes first.
    Set<IRI> found = new LinkedHashSet<>();
    Deque<IRI> toVisit = new ArrayDeque<>(List.of(start));
    while (!toVisit.isEmpty()) {
      next.apply(toVisit.poll())
          .filter(iri -> !iri.equals(start))
          .filter(found::add)
          .forEach(toVisit::add);
    }
    return found.stream();
  }

  private Stream<Statement> streamForPredicates(Resource subject, Collection<IRI> predicates, Value object,
                                                Predicate<Statement> filter) {
    // A predicate listed twice yields its statements twice.
    return predicates.stream()
        .flatMap(predicate -> streamStatements(subject, predicate, object))
        .filter(filter);
  }

  @SafeVarargs
  private static Predicate<Statement> allOf(Predicate<Statement>... filters) {
    // With no filters every statement passes.
    Predicate<Statement> all = statement -> true;
    for (Predicate<Statement> filter : filters) {
      all = all.and(filter);
    }
    return all;
  }
}
