/*
 * Runs the app's start-up sequence: on the first creation it builds a license checker, opens the
 * database, installs a new shared DataController and loads its options. It then reads the "Pwd"
 * and "Key" options and opens either first-run setup or the password prompt, both under request
 * code 1. onActivityResult chains the screens: an OK from code 1 opens MainTabletActivity under
 * code 0, and an OK from code 0 closes this splash. License callbacks reach the user through
 * showAlert or the dialog that onCreateDialog builds, and an exception in onCreate is shown in an
 * alert.
 */
package com.talravio.DataVault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class SplashActivity extends Activity {
	
	/**
	 * Callback and checker are set only in onCreate, and only when no DataController exists yet.
	 */
	private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;
    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    /**
     * While this is true, a dontAllow result raises no dialog.
     */
    private boolean _disableReg=true;

    private Handler mHandler;
    /**
     * Each method first returns if the activity is already finishing, so nothing is shown on a
     * closing screen.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int policyReason) {
            if (isFinishing()) {
                return;
            }
        }

        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                return;
            }
            if (_disableReg==false) {
            	// Id 0 reaches onCreateDialog, which builds the non-cancelable Buy/Quit dialog.
            	showDialog(0);
            }
        }

        public void applicationError(int errorCode) {
            if (isFinishing()) {
                return;
            }
            String result = String.format("Error ",errorCode);
            // Goes through displayResult so the alert is shown from the handler rather than from
            // the thread that delivered the callback.
            displayResult(result);
        }
    }
    
    /**
     * mHandler is created in onCreate on the main thread, so the posted Runnable calls showAlert
     * there.
     */
    private void displayResult(final String result) {
        mHandler.post(new Runnable() {
            public void run() {
            	showAlert(result);
            }
        });
    }
    
    /**
     * Shows the title-bar spinner, then starts the check; its outcome arrives later at allow,
     * dontAllow or applicationError.
     */
    private void doCheck() {
        setProgressBarIndeterminateVisibility(true);
        mChecker.checkAccess(mLicenseCheckerCallback);
    }
    
  
	/**
	 * Converts the current display rotation into a fixed requested orientation so the screen stays
	 * where it is: 90 becomes landscape, 180 reverse portrait, 270 reverse landscape, and 0 or any
	 * other value portrait.
	 */
	public void lockScreenOrientation() {

	    final Display display = ((WindowManager) SplashActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	    final int deviceOrientation = display.getRotation();

	    switch (deviceOrientation)
	    {
	    case Surface.ROTATION_90:
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	break;
	    case Surface.ROTATION_180:
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	    	break;
	    case Surface.ROTATION_270:
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	    	break;
	    default:
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	break;
	    }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result other than RESULT_OK, or any other request code, leaves the splash showing with
		// no new screen.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 0) {
				finish();
			} else if (requestCode==1) {

                // Code 0 here makes the main screen's OK result close this splash on return.
                Intent intent = new Intent(this, MainTabletActivity.class);
                startActivityForResult(intent, 0);

			}
		}
    }

    @Override
    public void onCreate(Bundle icicle) {
        
        super.onCreate(icicle);
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.splash);
               
        try {
        	// Only the first creation in the process builds the singleton; later creations reuse
        	// the options already loaded.
        	if (DataController.getInstance()==null)
        	{
	            mHandler = new Handler();
	            String deviceId = Settings.Secure
	                    .getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	            mLicenseCheckerCallback = new MyLicenseCheckerCallback();
	            mChecker = new LicenseChecker(this, new ServerManagedPolicy(
	                this, new AESObfuscator(SALT, getPackageName(), deviceId)),
	                BASE64_PUBLIC_KEY);

	            DBHelper dbHelper = new DBHelper(this);
	            dbHelper.getWritableDatabase();

	            
	            // The instance is installed first because setDB and loadOptions are reached
	            // through getInstance.
	            DataController.setInstance(new DataController());
	            
	            DataController.getInstance().setDB(dbHelper);
	            DataController.getInstance().loadOptions();
        	}
        	
    		String pwd=DataController.getInstance().getOption("Pwd");
    		String key=DataController.getInstance().getOption("Key");
            // Both options null or empty means no credentials are stored yet, so setup runs; if
            // either one is set, the password prompt opens instead.
            if ((pwd==null || pwd.equals("")) && (key==null || key.equals("")))
            {
            	Intent intent = new Intent(this, SetupActivity.class);
            	intent.putExtra("mode", "setup");
            	startActivityForResult(intent,1);            	
            }
            else
            {
            	Intent intent = new Intent(this, PwdActivity.class);
            	startActivityForResult(intent,1);            	
            }
            
        } catch (Exception e) {
        	// The splash stays open with no screen launched after this alert.
        	showAlert("SplashActivity.onCreate: Error:"+e.getMessage());
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id yields this same dialog; being non-cancelable, it closes only through Buy, which
        // opens this package's store listing and then finishes, or Quit, which just finishes.
        return new AlertDialog.Builder(SplashActivity.this)
            .setTitle("DataVault")
            .setMessage("You don't have a license, please buy DataVault from Android Market!")
            .setCancelable(false)
            .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                    startActivity(marketIntent);
                    finish();
                }
            })
            .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .create();
    }
	
	@Override
	 protected void onDestroy() {
		 super.onDestroy();
	 }
	
	/**
	 * The OK button has an empty listener, so pressing it only dismisses the alert.
	 */
	void showAlert(String content)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).create();
		alertDialog.setTitle("DataVault");
		alertDialog.setMessage(content);
		alertDialog.setIcon(R.drawable.appicon);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    }
	    });
		alertDialog.show();
	} 
}
