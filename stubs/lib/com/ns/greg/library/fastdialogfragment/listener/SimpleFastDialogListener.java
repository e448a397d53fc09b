/*
 * Stand-in for the FastDialogFragment library's
 * com.ns.greg.library.fastdialogfragment.listener.SimpleFastDialogListener: the listener that
 * FastDialogBuilder hands to its dialog. The tree calls none of its members, so it declares none.
 */
package com.ns.greg.library.fastdialogfragment.listener;

public interface SimpleFastDialogListener {
}
