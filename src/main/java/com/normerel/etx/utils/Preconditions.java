/*
 * Static argument checks that throw on null references or wrong types and otherwise hand the
 * argument back, so a check can be used inline in an assignment.
 */
package com.normerel.etx.utils;

public class Preconditions {

    private Preconditions() {
        // Throwing here also blocks creation through reflection.
        throw new AssertionError("No instance.");
    }

    public static <T> T requireNonNull(T reference) throws NullPointerException {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T requireNonNull(T reference, String errorMessage) throws NullPointerException {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    public static <T> T isInstanceOf(Class<T> clazz, Object object) throws IllegalArgumentException {
        try{
            // A null class is reported as IllegalArgumentException rather than
            // NullPointerException; a null object fails isInstance and throws the same.
            requireNonNull(clazz);
        }catch(NullPointerException e){
            throw new IllegalArgumentException();
        }
        if (!clazz.isInstance(object)) {
            throw new IllegalArgumentException();
        }
        // Reached only after isInstance passed. For example, isInstanceOf(Number.class, 5) returns
        // 5, while isInstanceOf(String.class, 5) throws.
        return (T) object;
    }

    @SuppressWarnings("RedundantIfStatement")
    public static boolean isNull(Object object) {
        if (object == null) {
            return true;
        }
        return false;
    }
}
