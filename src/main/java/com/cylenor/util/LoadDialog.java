/*
 * Shows a full-screen loading dialog with one status text as soon as it is constructed, sized like
 * the custom alert dialog. Setters return this so calls can chain. The platform dialog's cancel
 * and dismiss callbacks go to listeners held in fields, so listeners set after construction still
 * receive them.
 */
package com.cylenor.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cylenor.meetingsdk.R;

/**
 * 自定义加载框
 */
public class LoadDialog {
    Context context;
    android.app.AlertDialog ad;
    DialogInterface.OnCancelListener onCancelListener;
    DialogInterface.OnDismissListener onDismissListener;
    TextView txt_state;

    public LoadDialog(Context context) {
        this.context = context;
        ad = new android.app.AlertDialog.Builder(context, R.style.dialog).create();
        ad.show();
        Window window = ad.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(outPoint);
        } else {
            display.getSize(outPoint);
        }
        WindowManager.LayoutParams lp = ad.getWindow().getAttributes();
        lp.width = outPoint.x;
        lp.height = outPoint.y;
        ad.getWindow().setAttributes(lp);
        window.setContentView(R.layout.loading_dialog);
        txt_state = window.findViewById(R.id.txt_state);
        // Registered once, and reads the field on each event, so the listener can be replaced or
        // cleared at any time; a null field means the event is ignored.
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onCancelListener != null) {
                    onCancelListener.onCancel(dialog);
                }
            }
        });
        // Cancelling a dialog also dismisses it, so a cancel reaches both listeners in turn.
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
            }
        });
    }

    public LoadDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public LoadDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
        return this;
    }

    /**
     * Unlike the String overload, this leaves visibility alone, so text hidden by an empty string
     * stays hidden.
     */
    public LoadDialog setTitle(int id) {
        txt_state.setText(id);
        return this;
    }

    public LoadDialog setTitle(String message) {
        if (!TextUtils.isEmpty(message)) {
            txt_state.setVisibility(View.VISIBLE);
            txt_state.setText(message);
        } else {
            txt_state.setVisibility(View.GONE);
        }
        return this;
    }



    /**
     * With false, the back key no longer closes the dialog, leaving dismiss as the way to close
     * it.
     */
    public LoadDialog setCancelable(boolean b) {
        if (ad != null) ad.setCancelable(b);
        return this;
    }

    /**
     * Fires the dismiss listener but not the cancel listener.
     */
    public void dismiss() {
        ad.dismiss();
    }


}
