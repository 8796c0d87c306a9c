package com.zenvatra.platform.owl2soml;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.rdf4j.model.IRI;

/**
 * The RBAC roles of a schema and their {@code rbac} section.
 *
 * <p>Roles are stated with {@code <schema> so:permissions <role>}. A role given on a blank node applies to every
 * schema; a role given on the ontology or on its GraphQL model applies to this schema and replaces an unbound role with
 * the same name (a role of the GraphQL model replaces one of the ontology).
 */
class Permissions {
    private static final String UNBOUND = "unbound";

    private final String id;
    private final Ontology ontology;
    private final DataAccess dataAccess;
    private final Map<String, Role> rbacRoles = new TreeMap<>();

    Permissions(String id, Ontology ontology, DataAccess dataAccess, List<Message> messages) {
        this.id = id;
        this.ontology = ontology;
        this.dataAccess = dataAccess;
    }

    /**
     * Reads the roles that apply to this schema.
     */
    void collect() {
        IRI ontologyId = ontology.getOntologyId();
        IRI modelId = ontology.getGraphqlModelId();
        Map<String, Map<String, Role>> rolesBySchema = new HashMap<>(dataAccess.findRbacRoles(modelId != null ? modelId : ontologyId));
        if (modelId != null && ontologyId != null && !modelId.equals(ontologyId)) {
            dataAccess.findRbacRoles(ontologyId).forEach(rolesBySchema::putIfAbsent);
        }

        rbacRoles.putAll(rolesBySchema.getOrDefault(UNBOUND, Map.of()));
        for (IRI schema : Arrays.asList(ontologyId, modelId)) {
            if (schema != null) {
                rbacRoles.putAll(rolesBySchema.getOrDefault(schema.stringValue(), Map.of()));
            }
        }
        Constants.LOGGER.debug("Schema {}: {} RBAC role(s) found", id, rbacRoles.size());
    }

    /**
     * @return the roles by name; removing an entry removes the role from the output
     */
    Map<String, Role> getRbacRoles() {
        return rbacRoles;
    }

    /**
     * @return the {@code rbac} section: the roles with their description and the SOML strings of their actions
     */
    Map<String, Object> toSomlPermissions() {
        Map<String, Object> roles = new LinkedHashMap<>();
        rbacRoles.forEach((name, role) -> {
            Map<String, Object> somlRole = new LinkedHashMap<>();
            Utils.putIfNotNull(somlRole, "description", role.getDescription());
            putActions(somlRole, "actions", role.getActions());
            putActions(somlRole, "notActions", role.getNotActions());
            roles.put(name, somlRole);
        });

        Map<String, Object> rbac = new LinkedHashMap<>();
        rbac.put("roles", roles);
        return rbac;
    }

    private static void putActions(Map<String, Object> somlRole, String key, Collection<RoleAction> actions) {
        List<String> strings = actions.stream()
                .flatMap(action -> action.getSomlRepresentation().stream())
                .distinct()
                .toList();
        if (!strings.isEmpty()) {
            somlRole.put(key, strings);
        }
    }
}
