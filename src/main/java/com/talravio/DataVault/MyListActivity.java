package com.talravio.DataVault;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class MyListActivity extends ListActivity
{
	/**
	 * Looks up a drawable resource id by its field name in R.drawable, so callers can pick an icon
	 * from a string.
	 */
	public int getResId(String resName) 
	{
	    
	    try {
	        Field idField = R.drawable.class.getField(resName);
        	return idField.getInt(null);
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	        // Any failed lookup, such as no field with that name, gives -1 instead of an
	        // exception.
	        return -1;
	    } 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (DataController.getInstance() != null)
		{
			String allowscreencaptures = DataController.getInstance().getOption("ScreenCapture");
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
				if ( allowscreencaptures != null && allowscreencaptures.equals("1") )
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

			//get the option to decide which theme to use
			if ( DataController.getInstance().getOption("DisplayTheme").equals("1") )
				this.setTheme(android.R.style.Theme_DeviceDefault);
			else
				this.setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
		}

		ActionBar actionBar = getActionBar();
		// The black action bar background is applied only on API 24 and later, and only when the
		// activity has an action bar.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
		{
			if ( actionBar != null )
			{
				ColorDrawable draw = new ColorDrawable(Color.BLACK);
				actionBar.setBackgroundDrawable(draw);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		//nothing to do
	}
	

	@Override
	public void onPause()
	{
		super.onPause();

		//record the time we paused, so we know when to lock the screen again
		((DataVaultApp)getApplication()).setPauseTime(System.currentTimeMillis());
		//cancel out the timeout timer
		((DataVaultApp)getApplication()).suspend();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		long startofpause = ((DataVaultApp)getApplication()).getPauseTime();
		long locktime = ((DataVaultApp)getApplication()).getLockTime();
		long now = System.currentTimeMillis();
		long diff = now - startofpause;
		
		// A pause time of 0 means no pause has been recorded, so nothing locks. Example: paused at
		// 1000, resumed at 61001 with a lock time of 60000 gives a diff of 60001, which locks.
		// Exactly 60000 does not.
		if (startofpause != 0 && diff > locktime)
		{
			//if the timeout is disabled don't lock up now
			if ( ! ((DataVaultApp)getApplication()).isDisabledTimeout() )
			{
				//we need to lock up now - force the user to enter the password again
				((DataVaultApp)getApplication()).disableTimeout();
				Intent pwdIntent = new Intent(this, PwdActivity.class);
				startActivity(pwdIntent);
			}
		}

		//start the timeout timer back up
		((DataVaultApp)getApplication()).resume();
	}
	
	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		//restart the timeout timer and lock down on it
		((DataVaultApp)getApplication()).touch(this);
		}
	
	void showMessage(String message)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		// Setting Dialog Title
		alertDialog.setTitle("DataVault");

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.appicon);

		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		// The OK button only dismisses the dialog.
		public void onClick(DialogInterface dialog, int which) {
		
		}
		});

		// Showing Alert Message
		alertDialog.show();
	}
}
