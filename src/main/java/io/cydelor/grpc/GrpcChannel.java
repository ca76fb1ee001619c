/*
 * Implements the Karate channel hook for gRPC: each init builds a GrpcConsumer from the config
 * shared by the channel and records it. afterScenario stops every recorded consumer and then
 * forgets them all, so no consumer outlives its scenario. logger() hands out the logger of the
 * scenario engine currently running.
 */
package io.cydelor.grpc;

import com.intuit.karate.core.Channel;
import com.intuit.karate.core.ScenarioEngine;
import com.intuit.karate.core.ScenarioRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcChannel implements Channel {
    private static final Logger logger = LoggerFactory.getLogger(GrpcChannel.class);
    
    private final Map<String, Object> config;

    public GrpcChannel(Map<String, Object> config) {
        this.config = config;
    }

    public static com.intuit.karate.Logger logger() {
        return ScenarioEngine.get().logger;
    }

    /**
     * Only init adds to this list and only afterScenario empties it.
     */
    final List<GrpcConsumer> consumers = new ArrayList();

    @Override
    public GrpcConsumer init(ScenarioRuntime scenarioRuntime) {
        GrpcConsumer gc = new GrpcConsumer(config);
        consumers.add(gc);
        return gc;
    }

    @Override
    public void afterScenario() {
        for (GrpcConsumer consumer : consumers) {
            // A failing stop is logged and skipped, so the remaining consumers are still stopped
            // and the list is still cleared.
            try {
                consumer.stop();
            } catch (Exception e) {
                logger.warn("{}", e.getMessage());
            }
        }
        consumers.clear();        
    }

}
