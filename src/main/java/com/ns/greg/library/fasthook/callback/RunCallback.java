/*
 * Callback whose single done method receives a BaseRun subtype and an EasyException.
 */
package com.ns.greg.library.fasthook.callback;

import com.ns.greg.library.fasthook.exception.EasyException;
import com.ns.greg.library.fasthook.functions.BaseRun;

public interface RunCallback<T extends BaseRun> {
    void done(T run, EasyException e);
}
