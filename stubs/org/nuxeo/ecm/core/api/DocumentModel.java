/*
 * Plain stand-in for a Nuxeo Platform document: "prefix:field" properties of the schemas of its type and facets,
 * facets, and context data.
 */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nuxeo.ecm.core.api.blobholder.BlobHolder;
import org.nuxeo.ecm.core.api.model.Property;

public class DocumentModel {

    /**
     * Schema name to its "prefix:field" properties: the host's schemas, then those contributed.
     */
    public static final Map<String, Set<String>> SCHEMAS = new HashMap<>(
            Map.of("dublincore", Set.of("dc:title"), "file", Set.of("file:content")));

    /**
     * Facet name to its schema names.
     */
    public static final Map<String, List<String>> FACETS = new HashMap<>();

    String id;

    final Set<String> dirty = new HashSet<>();

    private final String type;

    private final CoreSession session;

    private final Set<String> facets = new HashSet<>();

    private final Map<String, Serializable> properties = new HashMap<>();

    private final Map<String, Serializable> contextData = new HashMap<>();

    DocumentModel(String type, CoreSession session) {
        this.type = type;
        this.session = session;
    }

    DocumentModel copy(CoreSession session) {
        DocumentModel copy = new DocumentModel(type, session);
        copy.id = id;
        copy.facets.addAll(facets);
        copy.properties.putAll(properties);
        return copy;
    }

    public String getId() {
        return id;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    /**
     * File documents have the dublincore and file schemas, other types dublincore only; facets add theirs.
     */
    public boolean hasSchema(String schema) {
        return getSchemas().contains(schema);
    }

    private List<String> getSchemas() {
        List<String> schemas = new ArrayList<>(List.of("dublincore"));
        if ("File".equals(type)) {
            schemas.add("file");
        }
        facets.forEach(facet -> schemas.addAll(FACETS.get(facet)));
        return schemas;
    }

    public boolean hasFacet(String facet) {
        return facets.contains(facet);
    }

    /**
     * Any name is accepted here, and an unregistered one fails later in getSchemas; Nuxeo's
     * addFacet rejects an unknown facet with IllegalArgumentException.
     */
    public boolean addFacet(String facet) {
        return facets.add(facet);
    }

    public Property getProperty(String xpath) {
        checkProperty(xpath);
        return new Property(properties.get(xpath), dirty.contains(xpath));
    }

    public Serializable getPropertyValue(String xpath) {
        return getProperty(xpath).getValue();
    }

    public void setPropertyValue(String xpath, Serializable value) {
        checkProperty(xpath);
        properties.put(xpath, value);
        dirty.add(xpath);
    }

    private void checkProperty(String xpath) {
        String name = xpath.split("/")[0];
        if (getSchemas().stream().noneMatch(schema -> SCHEMAS.get(schema).contains(name))) {
            throw new PropertyException("No property " + xpath + " on document " + id);
        }
    }

    public Map<String, Serializable> getContextData() {
        return contextData;
    }

    public void putContextData(String key, Serializable value) {
        contextData.put(key, value);
    }

    /**
     * A BlobHolder on file:content for documents with the file schema, else null.
     */
    public <T> T getAdapter(Class<T> itf) {
        // Only BlobHolder is served here, built from file:content. Nuxeo's getAdapter looks
        // adapters up among registered factories, which can serve other interfaces too.
        if (itf != BlobHolder.class || !hasSchema("file")) {
            return null;
        }
        return itf.cast(new BlobHolder((Blob) getPropertyValue("file:content")));
    }
}
