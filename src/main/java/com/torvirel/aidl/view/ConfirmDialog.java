/*
 * A dialog built from the dialog_confirm layout that shows a tip and passes button presses on to a
 * DialogCallBack.
 */
package com.torvirel.aidl.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvirel.aidl.R;

/**
 * A message with OK and Cancel; each button tells the callback and closes the dialog.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public interface DialogCallBack {
        void submit();

        void cancel();
    }

    private final DialogCallBack callBack;
    private final TextView tvTip;

    public ConfirmDialog(Context context, DialogCallBack callBack, boolean cancelable) {
        super(context);
        this.callBack = callBack;
        setContentView(R.layout.dialog_confirm);
        // With cancelable false, back presses and touches outside don't close it. When it can be
        // cancelled that way, neither callback method runs.
        setCancelable(cancelable);
        // The views are looked up after setContentView; findViewById finds nothing before the
        // layout is set.
        tvTip = (TextView) findViewById(R.id.tvTip);
        findViewById(R.id.btnSubmit).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    public void setTip(String tip) {
        tvTip.setText(tip);
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than btnSubmit counts as cancel; only the two buttons have this
        // listener.
        if (v.getId() == R.id.btnSubmit) {
            callBack.submit();
        } else {
            callBack.cancel();
        }
        // dismiss runs after the callback, so the callback still sees the dialog showing.
        dismiss();
    }
}
