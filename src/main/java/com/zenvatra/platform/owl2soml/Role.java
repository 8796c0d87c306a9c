/*
 * Holds one RBAC role as a mutable bean: a fixed name, an optional description, and two lists of
 * actions, one allowed and one denied.
 */
package com.zenvatra.platform.owl2soml;

import java.util.ArrayList;
import java.util.List;

/**
 * An RBAC role: its name, description and the actions it allows (actions) or denies (notActions).
 */
public class Role {

    private final String name;
    private String description;
    /**
     * Both lists start empty, so a role with no actions read yields empty lists rather than null;
     * the setters store the given list itself without copying it.
     */
    private List<RoleAction> actions = new ArrayList<>();
    private List<RoleAction> notActions = new ArrayList<>();

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<RoleAction> getActions() {
        return actions;
    }

    public void setActions(List<RoleAction> actions) {
        this.actions = actions;
    }

    public List<RoleAction> getNotActions() {
        return notActions;
    }

    public void setNotActions(List<RoleAction> notActions) {
        this.notActions = notActions;
    }
}
