// Stand-in for Karate's ScenarioRuntime (the host, not used here): karate-grpc only hands it on.
package com.intuit.karate.core;

public class ScenarioRuntime {

}
