// Stand-in for the maker's licence reader: it always refuses. It reads nothing and holds no key,
// and the licence it returns names no products.
package io.cydelor.keycheck;

import java.util.HashMap;
import java.util.Map;

public class Main {

    public static Map<String, Object> readRuntimeLicense() {
        return new HashMap<>();
    }

}
