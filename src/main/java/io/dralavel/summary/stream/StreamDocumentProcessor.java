/*
 * Wires the summary pipeline: PageSummaryComputation consumes bulk/summaryStream and may write to
 * bulk/status, while SummaryDoneComputation listens on bulk/done to assemble the finished
 * summaries.
 */
package io.dralavel.summary.stream;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.nuxeo.lib.stream.computation.Topology;
import org.nuxeo.runtime.stream.StreamProcessorTopology;

public class StreamDocumentProcessor implements StreamProcessorTopology{
    public static final String ACTION_NAME = "summaryStream";

    /**
     * This one value is both the page computation's name and its input stream name.
     */
    public static final String ACTION_FULL_NAME = "bulk/" + ACTION_NAME;

    @Override
    public Topology getTopology(Map<String, String> options) {
        return Topology.builder()
                .addComputation(PageSummaryComputation::new, Arrays.asList("i1:" + ACTION_FULL_NAME, "o1:bulk/status"))
                .addComputation(SummaryDoneComputation::new, Collections.singletonList("i1:bulk/done")).build();
    }
}
