/*
 * Plain stand-in for the Nuxeo bulk codecs: Java serialization.
 */
package org.nuxeo.ecm.core.bulk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.nuxeo.ecm.core.bulk.message.BulkBucket;
import org.nuxeo.ecm.core.bulk.message.BulkStatus;
import org.nuxeo.lib.stream.codec.Codec;

/**
 * Encodes with Java serialization, unlike Nuxeo, whose bulk codecs come from its codec service,
 * Avro by default.
 */
public class BulkCodecs {

    public static Codec<BulkStatus> getStatusCodec() {
        return new JavaCodec<>();
    }

    public static Codec<BulkBucket> getBucketCodec() {
        return new JavaCodec<>();
    }

    private static class JavaCodec<T extends Serializable> implements Codec<T> {

        @Override
        public byte[] encode(T object) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        }

        @Override
        @SuppressWarnings("unchecked")
        public T decode(byte[] data) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                return (T) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
