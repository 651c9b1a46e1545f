/*
 * Plain stand-in for the Nuxeo Platform component base class: the runtime makes one instance per component.
 */
package org.nuxeo.runtime.model;

public class DefaultComponent {
}
