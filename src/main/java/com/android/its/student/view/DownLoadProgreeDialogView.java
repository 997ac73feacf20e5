/*
 * A singleton that builds a non-cancelable AlertDialog from a layout with a title, progress bar,
 * percentage text and two buttons, and passes button clicks to an AlertDialogInterface.
 * setProgress updates the bar and the percentage. The right button starts disabled and is enabled
 * only when the computed percentage is exactly 100. dismissAlertDialog closes the dialog and
 * clears the static instance, so the next getInstance builds a new object.
 */
package com.android.its.student.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.its.student.R;

public class DownLoadProgreeDialogView {
    private static DownLoadProgreeDialogView instance;
    private Button dialog_btn_left;
    private Button dialog_btn_right;
    private ProgressBar progressBar;
    private TextView textViewProgress;

    String item_select = null;
    int position_select = -1;

    public static DownLoadProgreeDialogView getInstance() {
        if (instance == null) {
            synchronized (DownLoadProgreeDialogView.class) {
                if (instance == null) {
                    instance = new DownLoadProgreeDialogView();
                }
            }
        }
        return instance;
    }

    public AlertDialog alertDialog = null;

    public DownLoadProgreeDialogView showDownLoadProgreeDialog(Context context, String message, final AlertDialogInterface dialogInterface) {
        // Dismissing the showing dialog also clears instance, so instance is set back to this so
        // getInstance keeps returning the same object.
        if (alertDialog != null && alertDialog.isShowing()) {
            dismissAlertDialog();
            instance = this;
        }
        try {
            alertDialog = new AlertDialog.Builder(context).create();
            // The dialog is shown before its window content is set; if creating or showing fails,
            // null is returned and no views are bound.
            alertDialog.show();
        } catch (Exception e1) {
            Log.e("CFH", "showDownLoadProgreeDialog Exception:" + e1.toString());
            return null;
        }
        // Neither back nor an outside touch closes it; in this class only dismissAlertDialog does.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.download_progreedialog_view);
        window.setBackgroundDrawableResource(R.color.transparent);
        // 标题
        TextView dialog_title = window.findViewById(R.id.title);
        progressBar = window.findViewById(R.id.progressBar);
        textViewProgress = window.findViewById(R.id.progress_text);
        dialog_btn_left = window.findViewById(R.id.dialog_btn_left);
        dialog_btn_right = window.findViewById(R.id.dialog_btn_right);
        dialog_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogInterface.onLeftClickListener("", null);
            }
        });
        dialog_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogInterface.onRightClickListener("", null);
            }
        });
        // A null or empty message keeps the layout's own title.
        if (!TextUtils.isEmpty(message)) {
            dialog_title.setText(message);
        }
        // Disabled until setProgress computes 100 percent.
        setRightBtnEnabled(false);
        return instance;
    }

    /**
     * 展示进度条
     */
    public void setProgress(int progress, int sumProgress) {
        try {
            Log.e("CFH", progress + "***********setProgress= *****：" + sumProgress);
            // The bar moves only while the dialog is showing, but the text updates whenever it is
            // bound, even after dismissal.
            if (alertDialog != null && progressBar != null && alertDialog.isShowing()) {
                progressBar.setMax(sumProgress);
                progressBar.setProgress(progress);
            }
            if (textViewProgress != null) {
                // For example 50/200 gives 0.25, or 25%; 199/200 gives 99.5, truncated to 99, so
                // the button stays disabled; completed's 100/100 gives 100.
                double c = (double) progress / sumProgress;
                Log.e("CFH", "*********** double c = *****：" + c);
                int progressText = (int) (c * 100);
                if (progressText == 100) {
                    setRightBtnEnabled(true);
                }
                textViewProgress.setText(progressText + "%");
            }
        } catch (Exception e) {
            Log.e("CFH", "************setProgress****Exception******：" + e.toString());
        }
    }

    public void setRightBtnEnabled(boolean isEnabled) {
        // Must follow showDownLoadProgreeDialog, which binds the button.
        dialog_btn_right.setEnabled(isEnabled);
    }
    /**
     * 消失
     */
    public void dismissAlertDialog() {
        // Cleared first, so the next getInstance creates a new object even when no dialog was
        // showing.
        instance = null;
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Exception e) {
        }
    }
}
