// Stand-in for Karate's JsArray (the host, not used here): a Java array seen from JS.
package com.intuit.karate.graal;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyArray;

public class JsArray implements ProxyArray {

    private final Object[] array;

    public JsArray(Object[] array) {
        this.array = array;
    }

    @Override
    public Object get(long index) {
        return array[(int) index];
    }

    @Override
    public void set(long index, Value value) {
        array[(int) index] = value.as(Object.class);
    }

    @Override
    public long getSize() {
        return array.length;
    }

}
