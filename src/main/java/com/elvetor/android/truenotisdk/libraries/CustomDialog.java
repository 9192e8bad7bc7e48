/*
 * Builds the styled, non-cancelable notification dialog and exposes its widgets for the caller to
 * fill. The constructor inflates the layout and binds widgets, so the public fields are usable as
 * soon as it returns.
 */
package com.elvetor.android.truenotisdk.libraries;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.elvetor.android.truenotisdk.R;

public class CustomDialog {
	
	Activity mActivity;
	public Dialog mDialog;
	/**
	 * Public so the calling activity can set text, visibility and click handlers directly.
	 */
	public Button btn_negative, btn_nuetral, btn_positive;
	public TextView head, body;
	
	public CustomDialog(Activity act) {
		mActivity = act;
		mDialog = new Dialog(mActivity, R.style.MyDialog);
		// Back press and outside taps do nothing, so only the caller's button handlers can dismiss
		// it.
		mDialog.setCancelable(false);
		mDialog.setContentView(R.layout.noti_sdk_dialog);
		bindWidget();
	}
	
	private void bindWidget() {
		btn_negative = mDialog.findViewById(R.id.btn_negative);
		btn_nuetral = mDialog.findViewById(R.id.btn_nuetral);
		btn_positive = mDialog.findViewById(R.id.btn_positive);
		head = mDialog.findViewById(R.id.head);
		body = mDialog.findViewById(R.id.body);
	}
	
	/**
	 * Sets header and body and shows the dialog; it can be called again to update the text.
	 */
	public void requestDialog(String title, String msg) {
		head.setText(title);
		body.setText(msg);
		mDialog.show();
	}
}
