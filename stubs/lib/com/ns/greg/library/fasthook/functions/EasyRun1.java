/*
 * Stand-in for the FastHook library's com.ns.greg.library.fasthook.functions.EasyRun1: a command type
 * and one result.
 */
package com.ns.greg.library.fasthook.functions;

public class EasyRun1<T, R1> extends EasyRun0<T> {
    private final R1 result1;

    public EasyRun1(T commandType, R1 result1) {
        super(commandType);
        this.result1 = result1;
    }

    public R1 getResult1() {
        return result1;
    }
}
