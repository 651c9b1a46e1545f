/*
 * Plain stand-in for the Nuxeo stream library topology: each computation's supplier with its stream mapping.
 */
package org.nuxeo.lib.stream.computation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class Topology {

    /**
     * Mappings such as "i1:bulk/done" for an input stream and "o1:bulk/status" for an output stream.
     */
    public final Map<Supplier<AbstractComputation>, List<String>> computations;

    protected Topology(Map<Supplier<AbstractComputation>, List<String>> computations) {
        this.computations = computations;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final Map<Supplier<AbstractComputation>, List<String>> computations = new LinkedHashMap<>();

        public Builder addComputation(Supplier<AbstractComputation> supplier, List<String> mapping) {
            computations.put(supplier, mapping);
            return this;
        }

        public Topology build() {
            return new Topology(computations);
        }
    }
}
