/*
 * Plain stand-in for the Nuxeo stream library codec.
 */
package org.nuxeo.lib.stream.codec;

public interface Codec<T> {

    byte[] encode(T object);

    T decode(byte[] data);
}
