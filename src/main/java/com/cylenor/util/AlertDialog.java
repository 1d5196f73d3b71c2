/*
 * Wraps a platform AlertDialog that is shown as soon as it is constructed, sized to the full
 * display and filled with a custom layout of title, message and three text-view buttons. Setters
 * then change text and listeners on the already visible dialog, and empty title or message strings
 * hide their views. The negative button dismisses by default until setNegativeButton replaces its
 * listener. Focus on the positive or negative button swaps its background between green and gray
 * shapes.
 */
package com.cylenor.util;

import android.content.Context;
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
 * 自定义提示框
 */
public class AlertDialog implements View.OnFocusChangeListener {
    Context context;
    android.app.AlertDialog ad;
    TextView titleView;
    TextView messageView;
    TextView positiveButton;
    TextView negativeButton;
    TextView txt_neutralbutton;

    /**
     * The dialog is shown first and its window content replaced afterwards, so callers get a
     * visible dialog from the constructor and fill it in later.
     */
    public AlertDialog(Context context) {
        this.context = context;
        ad = new android.app.AlertDialog.Builder(context, R.style.dialog).create();
        ad.show();
        Window window = ad.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        // getRealSize, available from API 19, includes system areas such as the navigation bar;
        // older versions fall back to getSize, which leaves them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(outPoint);
        } else {
            display.getSize(outPoint);
        }
        WindowManager.LayoutParams lp = ad.getWindow().getAttributes();
        lp.width = outPoint.x;
        lp.height = outPoint.y;
        ad.getWindow().setAttributes(lp);
        window.setContentView(R.layout.alertdialog);
        titleView = window.findViewById(R.id.d_title);
        messageView = window.findViewById(R.id.d_msg);
        positiveButton = window.findViewById(R.id.txt_positiveButton);
        negativeButton = window.findViewById(R.id.txt_negativeButton);
        txt_neutralbutton = window.findViewById(R.id.txt_neutralbutton);

        // Only these two get the focus highlight; the neutral button keeps its layout background.
        positiveButton.setOnFocusChangeListener(this);
        negativeButton.setOnFocusChangeListener(this);

        // Default negative action. setNegativeButton replaces it, so a custom listener has to call
        // dismiss itself if the dialog should close.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
    }

    /**
     * Unlike the String overload, this leaves visibility alone, so a title hidden by an empty
     * string stays hidden.
     */
    public void setTitle(int id) {
        titleView.setText(id);
    }

    public void setTitle(String message) {
        if (!TextUtils.isEmpty(message)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(message);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    public void setMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    public void setCancelable(boolean b) {
        if (ad != null) ad.setCancelable(b);
    }

    /**
     * Each button setter shows the view, sets its text and replaces its click listener. A null
     * listener leaves a button that does nothing on click.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
    }

    public void setNeutralButton(String text, View.OnClickListener listener) {
        txt_neutralbutton.setVisibility(View.VISIBLE);
        txt_neutralbutton.setText(text);
        txt_neutralbutton.setOnClickListener(listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
    }

    public void dismiss() {
        ad.dismiss();
    }


    /**
     * Green while a registered button holds focus, gray once it loses it.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            view.setBackgroundResource(R.drawable.shape_green);
        } else {
            view.setBackgroundResource(R.drawable.shape_gray);
        }
    }
}
