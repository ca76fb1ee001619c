// Stand-in for Karate's JsValue (the host, not used here): JS values as plain Java, and JS truthiness.
package com.intuit.karate.graal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.Value;

public class JsValue {

    public static Object toJava(Value value) {
        if (value.isNull()) {
            return null;
        } else if (value.isHostObject()) {
            return value.asHostObject();
        } else if (value.isProxyObject()) {
            return value.asProxyObject();
        } else if (value.isString() || value.isBoolean() || value.isNumber()) {
            return value.as(Object.class);
        } else if (value.canExecute()) {
            return new JsFunction.Executable(value);
        } else if (value.hasArrayElements()) {
            List<Object> list = new ArrayList<>();
            for (long i = 0; i < value.getArraySize(); i++) {
                list.add(toJava(value.getArrayElement(i)));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        value.getMemberKeys().forEach(key -> map.put(key, toJava(value.getMember(key))));
        return map;
    }

    public static boolean isTruthy(Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof Boolean) {
            return (Boolean) o;
        } else if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            return d != 0 && !Double.isNaN(d);
        } else if (o instanceof String) {
            return !((String) o).isEmpty();
        }
        return true;
    }

}
