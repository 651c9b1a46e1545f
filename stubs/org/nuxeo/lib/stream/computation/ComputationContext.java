/*
 * Plain stand-in for the Nuxeo stream library computation context; the plug-in reads nothing from it.
 */
package org.nuxeo.lib.stream.computation;

public class ComputationContext {
}
