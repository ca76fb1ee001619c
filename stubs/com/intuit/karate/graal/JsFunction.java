// Stand-in for Karate's JsFunction (the host, not used here): a JS function that runs on the calling
// thread's engine, since a GraalJS context serves one thread.
package com.intuit.karate.graal;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.Proxy;

public class JsFunction {

    public static class Executable implements Proxy {

        private final String source;

        public Executable(Value function) {
            source = function.toString();
        }

        public Object execute(JsEngine engine, Object... args) {
            return JsValue.toJava(engine.eval("(" + source + ")").execute(args));
        }

    }

}
