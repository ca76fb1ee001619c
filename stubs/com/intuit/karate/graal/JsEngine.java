// Stand-in for Karate's JsEngine (the host, not used here): one GraalJS context a thread.
package com.intuit.karate.graal;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

public class JsEngine {

    private static final ThreadLocal<JsEngine> GLOBAL = ThreadLocal.withInitial(JsEngine::new);

    private final Context context = Context.newBuilder("js").allowAllAccess(true)
            .option("engine.WarnInterpreterOnly", "false").build();

    public static JsEngine global() {
        return GLOBAL.get();
    }

    public Value eval(String source) {
        return context.eval("js", source);
    }

    public void put(String name, Object value) {
        context.getBindings("js").putMember(name, value);
    }

}
