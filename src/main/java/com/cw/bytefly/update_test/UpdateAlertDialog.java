/*
 * Shows an update question dialog with OK and Cancel buttons; clicks on either button go through
 * onClick, and both end by dismissing the dialog.
 */
package com.cw.bytefly.update_test;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cw.bytefly.R;

/**
 * 升级询问对话框
 */
public class UpdateAlertDialog extends AlertDialog implements View.OnClickListener {

	private Context mContext;
	private Button mBtnOk;
	private Button mBtnCancel;

	public UpdateAlertDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Must run before initData, which registers this dialog as the listener on the buttons looked
	 * up here.
	 */
	private void initView() {
		mBtnOk = findViewById(R.id.ok);
		mBtnCancel = findViewById(R.id.cancel);
	}

	private void initData() {
		mBtnOk.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any view other than the two buttons are ignored.
		switch (v.getId()) {
			case R.id.ok:
				doOk();
				break;
			case R.id.cancel:
				doCancel();
				break;
			default:
				break;
		}
	}

	private void doOk() {
		dismiss();
	}

	private void doCancel() {
		dismiss();
	}

}
