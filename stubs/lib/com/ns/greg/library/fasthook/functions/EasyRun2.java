/*
 * Stand-in for the FastHook library's com.ns.greg.library.fasthook.functions.EasyRun2: a command type
 * and two results.
 */
package com.ns.greg.library.fasthook.functions;

public class EasyRun2<T, R1, R2> extends EasyRun1<T, R1> {
    private final R2 result2;

    public EasyRun2(T commandType, R1 result1, R2 result2) {
        super(commandType, result1);
        this.result2 = result2;
    }

    public R2 getResult2() {
        return result2;
    }
}
