// Stand-in for Karate's ScenarioEngine (the host, not used here): the engine made current on a thread, and its logger.
package com.intuit.karate.core;

import com.intuit.karate.Logger;

public class ScenarioEngine {

    private static final ThreadLocal<ScenarioEngine> CURRENT = new ThreadLocal<>();

    public final Logger logger = new Logger();

    public static ScenarioEngine get() {
        return CURRENT.get();
    }

    public static void set(ScenarioEngine engine) {
        CURRENT.set(engine);
    }

}
