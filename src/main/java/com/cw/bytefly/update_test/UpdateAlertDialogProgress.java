/*
 * Shows a download progress dialog whose cancel button dismisses it, and defines integer codes for
 * check and download commands. The progress bar field is public so other code can update it.
 */
package com.cw.bytefly.update_test;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cw.bytefly.R;

/**
 * 显示软件下载进度对话框
 */
public class UpdateAlertDialogProgress extends AlertDialog implements View.OnClickListener {

	public ProgressBar mProgressBar;

	private Context mContext;
	private Button mBtnCancel;

	/**
	 * Command codes numbered 1 to 6 in order: check start, error and complete, then download
	 * start, stop and complete.
	 */
	public static final int COMMAND_CHECK_START = 1;
	public static final int COMMAND_CHECK_ERROR = 2;
	public static final int COMMAND_CHECK_COMPLETE = 3;
	public static final int COMMAND_DOWNLOAD_START = 4;
	public static final int COMMAND_DOWNLOAD_STOP = 5;
	public static final int COMMAND_DOWNLOAD_COMPLETE = 6;

	public UpdateAlertDialogProgress(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		mBtnCancel = findViewById(R.id.cancel);
		// The progress bar comes from a newly inflated softupdate_progress view with no parent,
		// while the cancel button is looked up in the dialog's own content.
		LayoutInflater inf = LayoutInflater.from(mContext);
		View view = inf.inflate(R.layout.softupdate_progress, null);
		mProgressBar = view.findViewById(R.id.update_progress);
	}

	private void initData() {
		mBtnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel:
				doCancel();
				break;
			default:
				break;
		}
	}

	private void doCancel() {
		dismiss();
	}
}
