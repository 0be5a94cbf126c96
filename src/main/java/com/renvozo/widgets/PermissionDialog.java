/*
 * Builds a dialog without a title from a layout. Each addPermission call adds one inflated row to
 * the permission_rows container, in call order. Confirm dismisses the dialog, then calls the
 * listener given to setOnConfirmClickListener.
 */
package com.renvozo.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.gridpuzzle.R;

/**
 * Rationale dialog: one row per permission group, and a confirm button.
 */
public class PermissionDialog extends Dialog {

    /**
     * Resource ids for one row. The title and description must name strings, since both are always
     * passed to setText.
     */
    public static class PermissionViewConfig {
        public int iconRes;
        public int titleRes;
        public int descriptionRes;
    }

    private final ViewGroup rows;
    private View.OnClickListener onConfirmClickListener;

    public PermissionDialog(Context context) {
        super(context);
        // Must come before setContentView, which installs the window's decor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.uxkit_widget__permission_dialog);
        rows = findViewById(R.id.permission_rows);
        findViewById(R.id.permission_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so a listener that shows another dialog or makes the system
                // request does so with this one gone; the listener may be unset.
                dismiss();
                if (onConfirmClickListener != null) {
                    onConfirmClickListener.onClick(v);
                }
            }
        });
    }

    public void addPermission(PermissionViewConfig config) {
        // Inflating against rows without attaching gives the row the container's layout params;
        // addView then attaches it.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.uxkit_widget__permission_item, rows, false);
        ((ImageView) row.findViewById(R.id.permission_icon)).setImageResource(config.iconRes);
        ((TextView) row.findViewById(R.id.permission_title)).setText(config.titleRes);
        ((TextView) row.findViewById(R.id.permission_description)).setText(config.descriptionRes);
        rows.addView(row);
    }

    public void setOnConfirmClickListener(View.OnClickListener listener) {
        onConfirmClickListener = listener;
    }
}
