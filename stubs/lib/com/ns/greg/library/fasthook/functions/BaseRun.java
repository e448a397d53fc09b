/*
 * Stand-in for the FastHook library's com.ns.greg.library.fasthook.functions.BaseRun (not served by
 * any registry): the result of a task, tagged with the command type its observers switch on.
 */
package com.ns.greg.library.fasthook.functions;

public interface BaseRun {
    Object getCommandType();
}
