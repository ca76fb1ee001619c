/*
 * Creates one GrpcChannel per call, but the first call in the run reads the runtime license and
 * checks that one of its products has karateProductId "grpc". The result is kept in two static
 * flags, so the license is read once per JVM. Once the check has failed, every later call throws
 * at once.
 */
package io.cydelor.grpc;

import com.intuit.karate.core.Channel;
import com.intuit.karate.core.ChannelFactory;
import com.intuit.karate.core.ScenarioRuntime;

import io.cydelor.keycheck.Main;

import java.util.List;
import java.util.Map;

public class GrpcChannelFactory implements ChannelFactory {
    
    /**
     * Set when the entitlement is missing; makes every later create throw without reading the
     * license again.
     */
    private static boolean failed;
    
    private static boolean inited;

    @Override
    public Channel create(ScenarioRuntime scenarioRuntime, Map<String, Object> config) {
        if (failed) {
            throw new RuntimeException("### license check failed"); // fail fast
        }
        if (!inited) { // once is enough for the entire run
            inited = true;
            Map<String, Object> data = Main.readRuntimeLicense();
            List<Map<String, Object>> products = (List) data.get("products");
            boolean found = false;
            // A license with no products list counts the same as one without the grpc entry.
            if (products != null) {
                for (Map<String, Object> map: products) {
                    String karateProductId = (String) map.get("karateProductId");
                    if ("grpc".equals(karateProductId)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                failed = true;
                String message = "### grpc not in license entitlements";
                System.err.println(message);
                throw new RuntimeException(message);
            }
        }
        return new GrpcChannel(config);
    }
    
}
