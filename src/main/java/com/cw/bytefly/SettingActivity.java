/*
 * Settings screen for two wired-cast options, mirror rotation and screen resolution. It reads
 * their current values from static fields of ICastManager and lets the user change each one
 * through a single-choice dialog that writes back through the ICastManager instance. onCreate
 * binds the views, then fills each label and works out which dialog item to preselect. The click
 * handlers keep the checked index in fields, so reopening a dialog shows the last choice. Pressing
 * back stops the manager, broadcasts to MainActivity and finishes; a receiver registered in
 * onStart also closes the screen when DOG_EVENT_START_RECEIVE arrives.
 */
package com.cw.bytefly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class SettingActivity extends Activity {
	private final String TAG="SettingActivity";
	private TextView mTextViewWireMirrorRotation;
	private Button mButtonWireMirrorRotation;
	private TextView mTextViewWireScreenResolution;
	private Button mButtonWireScreenResolution;
	private ICastManager iCastManager;
	/**
	 * Index preselected in the rotation dialog; it stays 0 when the stored rotation matches no
	 * entry, so "0" is then checked.
	 */
	private int mCheckedItemMirrorRotation = 0;
	private int mCheckedItemScreenResolution = 0;
	public static final String DOG_EVENT_START_RECEIVE = "action_dog_event_start_receive";
	/**
	 * Each entry is both the dialog label and the exact string passed to set_wire_mirror_rotation.
	 */
	final String[] items_rotation = new String[]{"0", "90", "180", "270"};
	/**
	 * Labels only: the stored value is the index code "0" or "1", mapped to and from these labels
	 * below.
	 */
	final String[] items_resolution = new String[]{"1280 X 720", "1920 X 1080"};
	/**
	 * Holds a label after setup but a code "0" or "1" after a dialog choice.
	 */
	private String mResolution="";
	private String m1280X720="1280 X 720";
	private String m1920X1080="1920 X 1080";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		iCastManager = ICastManager.getInstance();
		init();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "SettingActivity onStart====> ");
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DOG_EVENT_START_RECEIVE);
		registerReceiver(startReceiver, intentFilter);
	}

	private void init(){
		initView();
		// initView must run first because both setters dereference the bound views.
		setWireMirrorRotation();
		setWireScreenResolution();
	}

	private void initView() {
		mButtonWireMirrorRotation=findViewById(R.id.button_wire_mirror_rotation);
		mTextViewWireMirrorRotation=findViewById(R.id.text_wire_mirror_rotation);
		mButtonWireScreenResolution=findViewById(R.id.button_wire_screen_resolution);
		mTextViewWireScreenResolution=findViewById(R.id.text_wire_screen_resolution);
	}
		
	private void setWireMirrorRotation(){
		Log.d(TAG, "setWireMirrorRotation====>" + ICastManager.wire_mirror_rotation);
		mTextViewWireMirrorRotation.setText(ICastManager.wire_mirror_rotation);
		
		// Linear search for the stored value, e.g. a stored "180" gives index 2.
		for(int i=0;i<items_rotation.length;i++){		
			if(items_rotation[i].equals(ICastManager.wire_mirror_rotation)){
				mCheckedItemMirrorRotation=i;
				break;
			}		
		}
		Log.d(TAG, "mCheckedItemMirrorRotation====> "+mCheckedItemMirrorRotation);
		
		mButtonWireMirrorRotation.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
				builder.setSingleChoiceItems(items_rotation, mCheckedItemMirrorRotation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {								
								// Reads the label back from the adapter at position which, equal
								// to items_rotation[which].
								ListView lv = ((AlertDialog) dialog).getListView();
								Object checkedItem = lv.getAdapter().getItem(which);
								dialog.dismiss();
								
								iCastManager.set_wire_mirror_rotation((String) checkedItem);
								mTextViewWireMirrorRotation.setText((String) checkedItem);
								// Remembered so the next opening of the dialog checks this item.
								mCheckedItemMirrorRotation=which;
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

	}
	private void setWireScreenResolution(){
		Log.d(TAG, "setWireScreenResolution====>" + ICastManager.wire_screen_resolution);

		// Code "0" shows 1280 X 720 and "1" shows 1920 X 1080; any other code leaves mResolution
		// unchanged (initially empty), so the label is blank and index 0 is preselected.
		if(ICastManager.wire_screen_resolution.equals("0")){
			mResolution=m1280X720;
		}
		else if(ICastManager.wire_screen_resolution.equals("1")){
			mResolution=m1920X1080;
		}
		mTextViewWireScreenResolution.setText(mResolution);
		for(int i=0;i<items_resolution.length;i++){		
			if(items_resolution[i].equals(mResolution)){
				mCheckedItemScreenResolution=i;
				break;
			}		
		}
		Log.d(TAG, "mCheckedItemScreenResolution====> "+mCheckedItemScreenResolution);
		
		mButtonWireScreenResolution.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
				builder.setSingleChoiceItems(items_resolution, mCheckedItemScreenResolution,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {								
								ListView lv = ((AlertDialog) dialog).getListView();
								Object checkedItem = lv.getAdapter().getItem(which);
								dialog.dismiss();
								// which indexes items_resolution, so item 0 sends code "0" to the
								// manager while its label is shown.
								if(which==0){
									mResolution="0";
								}else if(which==1){
									mResolution="1";
								}
								
								iCastManager.set_wire_screen_resolution(mResolution);
								mTextViewWireScreenResolution.setText((String) checkedItem);
								mCheckedItemScreenResolution=which;
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A zero repeat count acts only on the first key-down of a held back key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Log.d(TAG, "onKeyDown: back====> ");
			iCastManager.onStop();
			sendBroadcast(new Intent(MainActivity.DOG_HANDLER_RECEIVE));
			finish();
		}
		// Returning false leaves the event unconsumed for default handling.
		return false;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy SettingActivity=====>");
		// Pairs with the registration in onStart.
		unregisterReceiver(startReceiver);
		super.onDestroy();

	}

	/**
	 * Closes this screen when another component sends DOG_EVENT_START_RECEIVE.
	 */
	BroadcastReceiver startReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DOG_EVENT_START_RECEIVE.equals(action)) {
				Log.d(TAG, "SettingActivity onReceive====>");
				finish();
			}
		}
	};
}
