// Stand-in for Karate's Channel (the host, not used here): only the members karate-grpc calls.
package com.intuit.karate.core;

public interface Channel {

    Object init(ScenarioRuntime runtime);

    void afterScenario();

}
