/*
 * Collects what the OWL restrictions of one class state about one property: a required-value flag,
 * three lists of ranges and two sets of cardinalities. The adders keep each list free of repeats
 * and in first-seen order. The list setters replace a list with a copy. The cardinality setters
 * add to a set instead of overwriting, so every stated value stays for later conflict checks.
 */
package com.zenvatra.platform.owl2soml;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;

/**
 * What the {@code owl:Restriction}s of a class say about one property: whether a value is required, the possible
 * ranges and the cardinalities. Several cardinalities may be collected; the property reports the conflicts.
 */
public class OwlRestrictionsInfo {

    private final IRI typeIri;
    private final IRI propertyIri;
    /**
     * False until a caller sets it; nothing here derives it from the cardinalities.
     */
    private boolean atLeastOneValueRequired;
    private List<IRI> possibleClassRanges = new ArrayList<>();
    private List<IRI> possibleDatatypeRanges = new ArrayList<>();
    private List<IRI> possibleRanges = new ArrayList<>();
    /**
     * Insertion-ordered, so conflicting values come out in the order they were read; a repeated
     * value is kept once, so 1, 2, 1 leaves {1, 2}.
     */
    private final Set<Integer> minCardinality = new LinkedHashSet<>();
    private final Set<Integer> maxCardinality = new LinkedHashSet<>();

    public OwlRestrictionsInfo(IRI typeIri, IRI propertyIri) {
        this.typeIri = typeIri;
        this.propertyIri = propertyIri;
    }

    public IRI getTypeIri() {
        return typeIri;
    }

    public IRI getPropertyIri() {
        return propertyIri;
    }

    public boolean isAtLeastOneValueRequired() {
        return atLeastOneValueRequired;
    }

    public void setAtLeastOneValueRequired(boolean atLeastOneValueRequired) {
        this.atLeastOneValueRequired = atLeastOneValueRequired;
    }

    /**
     * @return the classes of {@code owl:onClass}
     */
    public List<IRI> getPossibleClassRanges() {
        // The live list is returned, so a caller's changes to it alter this object.
        return possibleClassRanges;
    }

    public void setPossibleClassRanges(List<IRI> possibleClassRanges) {
        // Copies the argument so later changes to the caller's list do not reach this object;
        // unlike the adder, the copy keeps any repeats it contains.
        this.possibleClassRanges = new ArrayList<>(possibleClassRanges);
    }

    public void addPossibleClassRange(IRI range) {
        addNew(possibleClassRanges, range);
    }

    /**
     * @return the datatypes of {@code owl:onDataRange}
     */
    public List<IRI> getPossibleDatatypeRanges() {
        return possibleDatatypeRanges;
    }

    public void setPossibleDatatypeRanges(List<IRI> possibleDatatypeRanges) {
        this.possibleDatatypeRanges = new ArrayList<>(possibleDatatypeRanges);
    }

    public void addPossibleDatatypeRange(IRI range) {
        addNew(possibleDatatypeRanges, range);
    }

    /**
     * @return the ranges of {@code owl:someValuesFrom} and {@code owl:allValuesFrom}
     */
    public List<IRI> getPossibleRanges() {
        return possibleRanges;
    }

    public void setPossibleRanges(List<IRI> possibleRanges) {
        this.possibleRanges = new ArrayList<>(possibleRanges);
    }

    public void addPossibleRange(IRI range) {
        addNew(possibleRanges, range);
    }

    public Set<Integer> getMinCardinality() {
        return minCardinality;
    }

    /**
     * Adds rather than replaces: calling with 0 and then with 1 keeps both values.
     */
    public void setMinCardinality(int cardinality) {
        minCardinality.add(cardinality);
    }

    public Set<Integer> getMaxCardinality() {
        return maxCardinality;
    }

    public void setMaxCardinality(int cardinality) {
        maxCardinality.add(cardinality);
    }

    /**
     * Uniqueness follows IRI equality, checked by a linear scan that leaves the order of first
     * addition intact.
     */
    private static void addNew(List<IRI> list, IRI value) {
        if (!list.contains(value)) {
            list.add(value);
        }
    }
}
