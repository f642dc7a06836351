/*
 * Base activity that locks the app after inactivity and applies the saved screen options. onPause
 * records the pause time and suspends the application, and onResume compares the elapsed time with
 * the lock time and starts PwdActivity once it is exceeded. Every user touch is passed to the
 * application, and onCreate applies the screen-capture, theme and action-bar settings, so
 * subclasses must call super.onCreate before setContentView.
 */
package com.talravio.DataVault;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class MyActivity extends Activity {

	@Override
	public void onPause() {
		// The stored pause time is what onResume measures the time away against.
		super.onPause();
		((DataVaultApp) getApplication()).setPauseTime(System.currentTimeMillis());
		((DataVaultApp) getApplication()).suspend();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public void onResume() {
		super.onResume();
		long pauseTime=((DataVaultApp) getApplication()).getPauseTime();
		long lockTime=((DataVaultApp) getApplication()).getLockTime();
		long curtime=System.currentTimeMillis();
		// The lock time is in milliseconds; with a lock time of 30000 and a pause 45000 ms ago,
		// 45000 > 30000 triggers the lock.
		boolean isTimeout=curtime-pauseTime>lockTime;
		// A pause time of 0 means no pause was recorded, so there is no lock.
		if (pauseTime!=0 && isTimeout & !((DataVaultApp) getApplication()).isDisabledTimeout()) {
			((DataVaultApp)getApplication()).disableTimeout();
			startActivity(new Intent(this,PwdActivity.class));
		}
		((DataVaultApp) getApplication()).resume();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		((DataVaultApp) getApplication()).touch(this);
	}

	public int getResId(String drawableName) {
		try {
			// Reflection lookup by field name that returns -1 if the drawable does not exist.
			return R.drawable.class.getField(drawableName).getInt(null);
		}
		catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public void hideKeyboard(EditText field) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The input connection is restarted before hiding, so the keyboard drops any text it is
		// still composing for the field.
		inputManager.restartInput(field);
		inputManager.hideSoftInputFromWindow(field.getWindowToken(), 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a DataController no settings can be read, so screen capture is always blocked.
		if (DataController.getInstance()!=null) {
            // Disable screen capture if set in settings.
            String screenLock = DataController.getInstance().getOption("ScreenCapture");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // ScreenCapture "1" sets FLAG_SECURE, which keeps the window out of screenshots
                // and the recent-apps preview.
                if (screenLock != null && screenLock.equals("1")) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
			// Set application theme if set in settings
			String	screenTheme = DataController.getInstance().getOption("DisplayTheme");
			// DisplayTheme "1" picks the dark device theme; any other value, or none, picks light
			// with a dark action bar.
			if (screenTheme!=null && screenTheme.equals("1")) {
				setTheme(android.R.style.Theme_DeviceDefault);
			} else {
				setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
			}
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// Black action bar background on newer Android versions
		ActionBar actionBar=getActionBar();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && actionBar!=null) {
			// Opaque black in ARGB.
			ColorDrawable colorDrawable = new ColorDrawable(0xff000000);
			actionBar.setBackgroundDrawable(colorDrawable);
		}
	}

	public void showKeyboard(EditText field) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.restartInput(field);
		// The soft keyboard is forced open only when no hardware keyboard is available.
		if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		}
	}

	// Show alert popup
	void showMessage(String message) {
		AlertDialog alertDialog=new AlertDialog.Builder(this).create();
		alertDialog.setTitle("DataVault");
		alertDialog.setMessage(message);
		alertDialog.setIcon(R.drawable.appicon);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}});
		alertDialog.show();
	}

}
