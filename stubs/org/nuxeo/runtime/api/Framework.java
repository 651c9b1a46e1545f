/*
 * Plain stand-in for the Nuxeo Platform runtime, which no registry serves: properties, services, and a start
 * that loads the contributions named by the Nuxeo-Component header of each META-INF/MANIFEST.MF.
 */
package org.nuxeo.runtime.api;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.bulk.BulkService;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.runtime.stream.StreamProcessorTopology;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads component XML itself and makes services on demand, where Nuxeo hands both to its runtime.
 */
public class Framework {

    private static final Map<Class<?>, Object> services = new HashMap<>();

    private static boolean initialized;

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * A service that a component provides, or a host service made on first use.
     */
    public static synchronized <T> T getService(Class<T> type) {
        Object service = services.get(type);
        // A missing concrete class is made here; Nuxeo gives null for a service no component
        // provides.
        if (service == null && !type.isInterface()) {
            service = newInstance(type);
            services.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Loads every contribution listed in a Nuxeo-Component header on the class path.
     */
    public static synchronized void start() throws Exception {
        if (initialized) {
            return;
        }
        ClassLoader loader = Framework.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                String components = new Manifest(in).getMainAttributes().getValue("Nuxeo-Component");
                for (String path : components == null ? new String[0] : components.split(",")) {
                    load(loader, path.trim());
                }
            }
        }
        initialized = true;
    }

    private static void load(ClassLoader loader, String path) throws Exception {
        NodeList elements = parse(loader, path).getElementsByTagName("*");
        Object component = null;
        for (int i = 0; i < elements.getLength(); i++) {
            Element e = (Element) elements.item(i);
            String type = e.getAttribute("class");
            switch (e.getTagName()) {
            case "implementation" -> component = newInstance(Class.forName(type));
            case "provide" -> services.put(Class.forName(e.getAttribute("interface")), component);
            // Priority and the async flag are not read, so listeners run in load order; Nuxeo
            // orders them by priority.
            case "listener" -> getService(EventService.class).addListener(newInstance(Class.forName(type)),
                    Boolean.parseBoolean(e.getAttribute("postCommit")), values(e.getElementsByTagName("event"), null));
            case "operation" -> getService(AutomationService.class).putOperation(Class.forName(type));
            // The topology always gets an empty map, where Nuxeo passes the contribution's
            // options.
            case "streamProcessor" -> getService(BulkService.class).addTopology(
                    ((StreamProcessorTopology) newInstance(Class.forName(type))).getTopology(Map.of()));
            case "facet" -> DocumentModel.FACETS.put(e.getAttribute("name"),
                    values(e.getElementsByTagName("schema"), "name"));
            case "schema" -> {
                if (e.hasAttribute("src")) {
                    // Only field names are kept, with the prefix; Nuxeo also keeps their types.
                    NodeList fields = parse(loader, e.getAttribute("src")).getElementsByTagName("xs:element");
                    String prefix = e.getAttribute("prefix") + ":";
                    DocumentModel.SCHEMAS.put(e.getAttribute("name"),
                            values(fields, "name").stream().map(prefix::concat).collect(Collectors.toSet()));
                }
            }
            default -> {
            }
            }
        }
    }

    private static org.w3c.dom.Document parse(ClassLoader loader, String path) throws Exception {
        try (InputStream in = loader.getResource(path).openStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    /**
     * The given attribute of each element, or its text when the attribute is null.
     */
    private static List<String> values(NodeList elements, String attribute) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            Element e = (Element) elements.item(i);
            values.add(attribute == null ? e.getTextContent().trim() : e.getAttribute(attribute));
        }
        return values;
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
