/*
 * Builds a bottom-anchored action sheet in code: builder creates the views and the Dialog, the
 * setters and addSelectItem add to them, and show displays it. builder must run first, since every
 * other method uses the views and dialog it creates. Each row is a white 50 dp TextView on a light
 * grey background, so gaps between rows show as thin grey lines.
 */
package com.cylenor.headsetting;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An action sheet at the bottom of the screen: an optional title, the items added in order, and
 * a cancel button.
 */
public class SelectDialog {

    public enum SelectItemColor {
        /**
         * Colours as ARGB hex strings, read with Color.parseColor.
         */
        Green("#FF2E9E4F"), Blue("#FF037BFF");

        private final String color;

        SelectItemColor(String color) {
            this.color = color;
        }
    }

    public interface OnSelectItemClickListener {
        void onClick(int which);
    }

    private final Activity activity;
    private Dialog dialog;
    private TextView txtTitle;
    private LinearLayout itemLayout;
    private TextView txtCancel;

    public SelectDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts dp to pixels for this screen's density, truncating; e.g. 50 dp at density 2 is 100
     * px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    private TextView row(String text, int color) {
        TextView row = new TextView(activity);
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(Color.WHITE);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        return row;
    }

    public SelectDialog builder() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFEFEFF4);
        txtTitle = row("", Color.GRAY);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Hidden until setTitle gives it text, so a sheet without a title has no empty row.
        txtTitle.setVisibility(View.GONE);
        root.addView(txtTitle);
        itemLayout = new LinearLayout(activity);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(itemLayout);
        txtCancel = row("取消", Color.parseColor(SelectItemColor.Blue.color));
        LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) txtCancel.getLayoutParams();
        // An 8 dp grey gap separates the cancel button from the items.
        cancelParams.topMargin = dp(8);
        root.addView(txtCancel);
        // Default cancel action only closes the sheet; setCancelOnClickListener replaces it.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background, bottom gravity and full width make the sheet sit
            // along the bottom edge.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    public SelectDialog setTitle(String title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public SelectDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public SelectDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * which is the item's index, from 0 in the order added. A tap closes the sheet first.
     */
    public SelectDialog addSelectItem(String text, SelectItemColor color, final OnSelectItemClickListener listener) {
        // The index is the number of items already added, fixed at the time of adding; e.g. the
        // third item gets 2.
        final int which = itemLayout.getChildCount();
        // A null colour falls back to blue.
        TextView item = row(text, Color.parseColor((color == null ? SelectItemColor.Blue : color).color));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
        // A 1-pixel top margin, not dp, lets the grey background show as a divider above each item
        // but the first.
        params.topMargin = which == 0 ? 0 : 1;
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(which);
                }
            }
        });
        itemLayout.addView(item);
        return this;
    }

    /**
     * Called when the cancel button closes the sheet.
     */
    public SelectDialog setCancelOnClickListener(final View.OnClickListener listener) {
        // Replaces the default handler but still closes the sheet before calling listener; with a
        // null listener it only closes.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
