// Stand-in for the maker's com.telteno.common library, which no registry serves: only the members this project calls.
package com.telteno.common.lang;

public final class AssertUtils {

    private AssertUtils() {
    }

    public static void checkParamIsNotNull(Object param) {
        checkParam(param != null);
    }

    public static void checkParam(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("Invalid parameter");
        }
    }

}
