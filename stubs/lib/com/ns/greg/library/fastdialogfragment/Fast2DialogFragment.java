/*
 * Stand-in for the FastDialogFragment library's com.ns.greg.library.fastdialogfragment.Fast2DialogFragment
 * (not served by any registry): a DialogFragment built from the arguments FastDialogBuilder sets,
 * "layout", "title.res", "message.str", "label.positive.res", "label.negative.res" and
 * "window.properties". Each button closes the dialog; the listener is kept (the tree calls none of
 * its members).
 */
package com.ns.greg.library.fastdialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.ns.greg.library.fastdialogfragment.listener.SimpleFastDialogListener;

public class Fast2DialogFragment extends DialogFragment {
    private SimpleFastDialogListener listener;

    public Fast2DialogFragment() {
    }

    public void setListener(SimpleFastDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (args.getInt("layout") != 0) builder.setView(args.getInt("layout"));
        if (args.getInt("title.res") != 0) builder.setTitle(args.getInt("title.res"));
        if (args.getString("message.str") != null) builder.setMessage(args.getString("message.str"));
        if (args.getInt("label.positive.res") != 0) builder.setPositiveButton(args.getInt("label.positive.res"), null);
        if (args.getInt("label.negative.res") != 0) builder.setNegativeButton(args.getInt("label.negative.res"), null);
        return builder.create();
    }
}
