/*
 * Plain stand-in for the Nuxeo Platform automation service: runs a contributed operation, found by its id, on an
 * input document.
 */
package org.nuxeo.ecm.automation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;

public class AutomationService {

    private final Map<String, Class<?>> operations = new HashMap<>();

    public void putOperation(Class<?> type) {
        operations.put(type.getAnnotation(Operation.class).id(), type);
    }

    public Object run(String operationId, DocumentModel input) throws Exception {
        Class<?> type = operations.get(operationId);
        if (type == null) {
            throw new NuxeoException("No operation " + operationId);
        }
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(OperationMethod.class)) {
                // Only the input document is passed to a new instance, with no @Param or @Context
                // injection, unlike Nuxeo's automation service.
                return method.invoke(type.getDeclaredConstructor().newInstance(), input);
            }
        }
        throw new NuxeoException("No operation method in " + operationId);
    }
}
