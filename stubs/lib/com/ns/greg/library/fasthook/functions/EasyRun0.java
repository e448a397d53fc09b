/*
 * Stand-in for the FastHook library's com.ns.greg.library.fasthook.functions.EasyRun0: a task result
 * that carries only its command type.
 */
package com.ns.greg.library.fasthook.functions;

public class EasyRun0<T> implements BaseRun {
    private final T commandType;

    public EasyRun0(T commandType) {
        this.commandType = commandType;
    }

    @Override
    public T getCommandType() {
        return commandType;
    }
}
