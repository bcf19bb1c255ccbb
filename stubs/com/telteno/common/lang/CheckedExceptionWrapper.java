// Stand-in for the maker's com.telteno.common library, which no registry serves: only the members this project calls.
package com.telteno.common.lang;

public class CheckedExceptionWrapper extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CheckedExceptionWrapper(Exception cause) {
        super(cause);
    }

    public <X extends Exception> void rethrowIfIs(Class<X> exceptionClass) throws X {
        if (exceptionClass.isInstance(getCause())) {
            throw exceptionClass.cast(getCause());
        }
    }

}
