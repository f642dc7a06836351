/*
 * Lets the user enter a sync host and port, then sends the vault to that server over HTTP and
 * loads the reply back into DataController. Pressing the sync button checks Wi-Fi, saves the
 * address and port as options and starts a worker thread. That thread picks a result message and a
 * refresh flag and posts them through _progressHandler to the UI thread. showAlert then shows the
 * result, and its OK button closes the screen with RESULT_OK and a "refresh" extra of "yes" or
 * "no". The button stays disabled from the start of a sync until that alert is acknowledged.
 */
package com.talravio.DataVault;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SyncWiFiActivity extends MyActivity {
 /**
  * Disabled when a sync starts and re-enabled only from the result alert's OK handler, so the
  * button can start just one request at a time.
  */
 private  Button _okButton;  

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
    // Without a DataController instance no options or vault data exist, so the screen closes
    // before inflating its layout.
    if (DataController.getInstance() == null) {
      finish();
      return;
    }
  setContentView(R.layout.wifi_sync);

  // The saved values prefill the fields; they are overwritten with the field contents each time a
  // sync starts.
  final String addr = DataController.getInstance().getOption("Addr");
  final String port = DataController.getInstance().getOption("Port");

  final EditText addrField = (EditText) findViewById(R.id.address);  
  addrField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
  addrField.setText(addr);

  final EditText portField = (EditText) findViewById(R.id.port);  
  portField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
  portField.setText(port);

  _okButton = (Button) findViewById(R.id.sync_button);  
  _okButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
	  try {
	      final ProgressDialog progDlgMsg;
	      ConnectivityManager connectivityManager = (ConnectivityManager) SyncWiFiActivity.this.getApplicationContext()
		  .getSystemService(Context.CONNECTIVITY_SERVICE);
	      
	      // Only Wi-Fi counts, and a connection still being set up passes too; otherwise a dialog
	      // offers to open the system Wi-Fi settings.
	      final Boolean isWiFiOn =  connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting(); 
	      if(!isWiFiOn) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(SyncWiFiActivity.this);
		  builder.setMessage(getResources().getString(R.string.no_connection));
		  builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			      Intent svrSettingsIntent = new  Intent(Settings.ACTION_WIFI_SETTINGS);
			      SyncWiFiActivity.this.startActivity(svrSettingsIntent);
			  }
		      });
		  builder.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			  }
		      });
		  builder.show();
		  
		  // Returning here leaves the button enabled, so the user can retry after turning Wi-Fi
		  // on.
		  return;
	      }
	      _okButton.setEnabled(false);

	      // Options are stored before the network attempt, so a failed sync still keeps the newly
	      // typed address and port.
	      DataController.getInstance().updateOption("Addr", addrField.getText().toString());
	      DataController.getInstance().updateOption("Port", portField.getText().toString());

	      progDlgMsg = new ProgressDialog(SyncWiFiActivity.this);
	      // Cancelling the spinner does not stop the worker thread; its result still arrives
	      // through the handler.
	      progDlgMsg.setCancelable(true);
	      progDlgMsg.setMessage(getResources().getString(R.string.synchronizing));
	      progDlgMsg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	      progDlgMsg.show();
	      
	      new Thread(new Runnable() {
		 public void run() {
		     // The worker starts by assuming success, and every failure branch below replaces the
		     // message and clears refresh.
		     String msg = getResources().getString(R.string.sync_completed);
		     boolean refresh = true;

		     try {
			 /* turn on WiFi */
			 WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
			 if(!wm.isWifiEnabled()) {
			     wm.setWifiEnabled(true);
			 }

			 /* create a URLconnection object and set whether to write */

			 URL url = new URL("http://"+addrField.getText().toString()+":"+portField.getText().toString());
			 URLConnection urlc = url.openConnection();
			 urlc.setRequestProperty("METHOD", "POST");
			 urlc.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			 urlc.setDoOutput(true);
			 urlc.setDoInput(true);

			 HttpURLConnection httpc = ((HttpURLConnection)urlc); 
			 
			 OutputStream out = httpc.getOutputStream();
	 
			 // The whole vault goes out as one XML request body, turned into bytes by getBytes()
			 // with the platform default charset.
			 String synXml = DataController.getInstance().toSyncXml();
			 out.write(synXml.getBytes());
			 
			 // Waits for the server's status; any code other than 200 is reported as the wrong
			 // sync service.
			 int status = httpc.getResponseCode();
			 
			 if(status == HttpURLConnection.HTTP_OK) {
			     InputStream is = httpc.getInputStream();
 	     
			     // The body is read in 512-byte chunks until read returns -1 and is decoded only
			     // once complete, so multi-byte characters are never split across chunks.
			     byte[] bytes = new byte[512];
			     ByteArrayOutputStream sb = new ByteArrayOutputStream();
			     
			     //read the contents
			     int readSize;
			     do {
				 readSize=is.read(bytes);
				 if(-1 == readSize) {
				     break;
				 }
				 sb.write(bytes, 0, readSize);
			     } while(true);
			     
			     out.close();
			     is.close();
			     
			     String str = sb.toString();
			     // A reply is accepted only if it starts with "<datavault" with no leading
			     // whitespace and, after trimming, ends with "</datavault>".
			     if(!str.startsWith("<datavault") || 
				!str.trim().endsWith("</datavault>")) {
				 msg = getResources().getString(R.string.incorrect_sync_service);
				 refresh = false;
			     } else {
			     
				 // parseXml is given the current vault password; a false result is shown as a
				 // password mismatch and no refresh is requested.
				 if(!DataController.getInstance().parseXml(str, DataController.getInstance().getPwd())) {
				     msg = getResources().getString(R.string.sync_password_mismatch);
				     refresh = false;
				 }
			     } 
			 } else {
			     msg = getResources().getString(R.string.incorrect_sync_service);
			     refresh = false;
			 }
		     } catch (Exception e) {
			 // Any exception, such as a malformed URL, a refused connection or an I/O error, is
			 // reported as a connection failure.
			 msg = getResources().getString(R.string.unable_to_connection);
			 refresh = false;
		     }
		     // The spinner is dismissed on every path, whether the sync succeeded or failed.
		     progDlgMsg.dismiss();

		     // The result travels as the Bundle strings "msg" and "refresh" ("yes" or "no"), which
		     // _progressHandler turns back into a message and a boolean.
		     Message m = _progressHandler.obtainMessage();
		     Bundle b = new Bundle();
		     b.putString("msg", msg);
		     b.putString("refresh", refresh? "yes":"no");
		     m.setData(b);
		     _progressHandler.sendMessage(m);
		 }
		}).start();
		 } catch (Exception ecx) {
		   // Exceptions thrown before the worker starts, such as from the connectivity lookup,
		   // show the connection error instead.
		   showMessage(getResources().getString(R.string.unable_to_connection));
		 }

	    }
	});

  if(getActionBar() != null) {
      getActionBar().setDisplayShowHomeEnabled(false); 
      getActionBar().setDisplayHomeAsUpEnabled(true);
  }
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
     switch (item.getItemId()) {
     case android.R.id.home:
	 // Up navigation returns RESULT_CANCELED with no "refresh" extra, unlike the result alert,
	 // which always sets one.
	 this.setResult(RESULT_CANCELED, new Intent());
	 finish();
	 break;
     default:
     }
     return true;
 }
    /**
     * The handler is created with the activity, so handleMessage runs on the UI thread where
     * showAlert can build dialogs.
     */
    Handler _progressHandler = new Handler(){
      public void handleMessage(Message msg) {
	  String s = msg.getData().getString("msg");
	  boolean refresh = false;

	  // Only the exact string "yes" turns refresh on.
	  if(msg.getData().getString("refresh").equals("yes")) {
	      refresh = true;
	  }
	  showAlert(s, refresh);
	}
      };

    void showAlert(String msg, final boolean needRefresh){
     // No dialog is built once the activity is finishing, for example when the user left with Up
     // while the sync was running.
     if(isFinishing()) {
	 return;
     }
     AlertDialog alertDialog = new AlertDialog.Builder(this).create();  
     alertDialog.setTitle("DataVault");  
     alertDialog.setMessage(msg);  
     alertDialog.setIcon(R.drawable.appicon);  
     // OK re-enables the button, returns RESULT_OK with the refresh flag and closes the screen, so
     // every sync outcome, including a failure, ends this activity.
     alertDialog.setButton("OK", new DialogInterface.OnClickListener() {  
       public void  onClick(DialogInterface dialog, int which) {
	   _okButton.setEnabled(true);

	   Intent i = new Intent();
	   i.putExtra("refresh", needRefresh ? "yes" : "no");
	   setResult(RESULT_OK, i);
	   finish();
       }  
      });  
     alertDialog.show();  
    }
}
