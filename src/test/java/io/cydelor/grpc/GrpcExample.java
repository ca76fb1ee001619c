package io.cydelor.grpc;

import com.intuit.karate.FileUtils;
import com.intuit.karate.Json;
import com.intuit.karate.core.Channel;
import com.intuit.karate.core.ScenarioEngine;
import com.intuit.karate.core.ScenarioRuntime;
import com.intuit.karate.graal.JsEngine;
import com.intuit.karate.graal.JsValue;

import java.io.File;
import java.util.Map;

// Does Karate's part (the host, Karate 1.5, is not used here): the channel config is a JS object, as in
// `configure grpc = { ... }`; the channel comes from the factory, which checks the licence; the session is
// bound as `session` into a script, the script's last value is printed as JSON, and the scenario ends.
// Start: GrpcExample <config.js> <script.js>
public class GrpcExample {

    public static void main(String[] args) {
        Map<String, Object> config = config(FileUtils.toString(new File(args[0])));
        // Only main goes through the factory and so the licence check; the tests build GrpcChannel
        // directly.
        Channel channel = new GrpcChannelFactory().create(new ScenarioRuntime(), config);
        System.out.println(Json.of(run(channel, FileUtils.toString(new File(args[1])))));
    }

    public static Map<String, Object> config(String js) {
        // The parentheses make `{ ... }` an object literal; without them JS reads it as a block.
        return (Map) JsValue.toJava(JsEngine.global().eval("(" + js + ")"));
    }

    public static Object run(Channel channel, String script) {
        // A current engine for this thread, as Karate has one while a scenario runs.
        ScenarioEngine.set(new ScenarioEngine());
        // The same per-thread context that config() used, so the config's functions and the script
        // share it.
        JsEngine engine = JsEngine.global();
        engine.put("channel", channel);
        engine.put("runtime", new ScenarioRuntime());
        engine.eval("var session = channel.init(runtime)"); // inside JS, as a Karate script makes it
        try {
            return JsValue.toJava(engine.eval(script));
        } finally {
            // In finally, so the channel's sessions are stopped even when the script throws.
            channel.afterScenario();
        }
    }

}
