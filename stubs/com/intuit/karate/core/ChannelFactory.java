// Stand-in for Karate's ChannelFactory (the host, not used here): only the members karate-grpc calls.
package com.intuit.karate.core;

import java.util.Map;

public interface ChannelFactory {

    Channel create(ScenarioRuntime runtime, Map<String, Object> config);

}
