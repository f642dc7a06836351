/*
 * Uploads the data serialised by DataController.toSyncXml to a file under /DataVault/ in the
 * linked Dropbox account, and lets the user link or unlink that account. The backup button checks
 * connectivity, shows a spinner and uploads on a worker thread. The outcome goes through
 * sendMessage and _messageHandler to showAlert, whose OK button closes the screen with RESULT_OK.
 * onResume looks up the account on a background thread and updates the label and link button on
 * the UI thread. _dialog is created on the UI thread and dismissed from the worker.
 */
package com.talravio.DataVault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.ByteArrayInputStream;

public class BackupDropBoxActivity extends MyActivity 
{
	private ProgressDialog _dialog;
	private EditText _nameField;
	private Button _okButton;
	private Button _logoutButton;
	private TextView _logoutText;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on that
	 * thread. The "refresh" entry must be present, which sendMessage always ensures.
	 */
	Handler _messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String message = msg.getData().getString("msg");
			String needRefresh = msg.getData().getString("refresh");
			BackupDropBoxActivity.this.showAlert(message, needRefresh.equals("yes"));
		}
	};

	/**
	 * Only usable after a backup click has created _dialog; before that, a progress message would
	 * hit a null dialog.
	 */
	Handler _progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String message = msg.getData().getString("msg");
			_dialog.setMessage(message);
		}
	};


	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (DataController.getInstance()==null)
		{
			finish();
			return;
		}
		
		setContentView(R.layout.dropbox_backup);

        _logoutText = (TextView)findViewById(R.id.logout_label);
        
		_nameField = (EditText) findViewById(R.id.name);
		// The default name combines the formatted current time and the device model. The field is
		// read only when the upload runs, so user edits before that apply.
		_nameField.setText("DataVaultBackup-"+Utils.formatDateTime(System.currentTimeMillis())+"("+Build.MODEL+").dvx");

		 _logoutButton = (Button) findViewById(R.id.logout_button);
	        _logoutButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                // The button text changes immediately on either action. onResume later resets
	                // both texts according to whether a client is available.
	                if (DropboxClientFactory.isLogged(BackupDropBoxActivity.this)) {
	                    DropboxClientFactory.stopAuth(BackupDropBoxActivity.this);
	                    _logoutButton.setText(getResources().
	                    		getString(R.string.link_with_dropbox));
	                    _logoutText.setText(getResources().
	                    		getString(R.string.not_logged_dropbox));
	                } else {
	                    DropboxClientFactory.startAuth(BackupDropBoxActivity.this);
	                    _logoutButton.setText(getResources().
	                    		getString(R.string.unlink_from_dropbox));
	                }
	            }
	        });
		
		_okButton = (Button) findViewById(R.id.backup_button);
		_okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try
				{
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();
					
					// With no active or connected network, it offers the wireless settings and
					// returns before any upload, leaving the button enabled.
					if ((networkInfo==null)||(!networkInfo.isConnected()))
				    {
				    	AlertDialog.Builder builder1 = new AlertDialog.Builder(BackupDropBoxActivity.this);
				        builder1.setMessage(getResources().getString(R.string.no_connection));
				        builder1.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int id) {
				        		startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				        	}
				        });
				        builder1.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int id) {
				        	}
				        });
				    	AlertDialog alert11 = builder1.create();
				        alert11.show();
				        return;
					}					
					
					// Disabling the button blocks a second concurrent upload. It is not
					// re-enabled, because the closing alert finishes the screen.
					_okButton.setEnabled(false);
					_dialog = new ProgressDialog(BackupDropBoxActivity.this);
					_dialog.setCancelable(true);
					_dialog.setMessage(getResources().getString(R.string.connecting_message));
					_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					_dialog.show();

					Thread t = new Thread(new Runnable() {

						public void run() {
							// A null client means no linked account. The dialog is dismissed and
							// the alert shown directly (showAlert posts to the UI thread itself),
							// and the upload is skipped.
							if (DropboxClientFactory.getClient(BackupDropBoxActivity.this) ==null)
							{
								_dialog.dismiss();
								showAlert(getResources().getString(R.string.not_logged_dropbox), false);
								return;
							}
							
							String message = getResources().getString(R.string.dropbox_success_saved);
							
							try
							{
								// The whole XML is held in memory and encoded with the default
								// charset. OVERWRITE replaces a file of the same name. Any
								// exception here, including from toSyncXml, swaps the success text
								// for an error, so exactly one alert follows.
								String xml = DataController.getInstance().toSyncXml();
								ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
								String fileName = _nameField.getText().toString();
								DropboxClientFactory.getClient(BackupDropBoxActivity.this).files().uploadBuilder("/DataVault/"+fileName)
									.withMode(WriteMode.OVERWRITE)
									.uploadAndFinish(inputStream);
								
							}catch (Exception e)
							{
								message = "DropBox Error: "+e;
							}
														
							_dialog.dismiss();
							// Sends refresh "no", so the calling screen is not asked to reload
							// after a backup.
							sendMessage(message, false);
						}
					});

					t.start();


				} catch (Exception e)
				{
					// Catches only failures on the UI thread, such as in dialog setup; the worker
					// thread reports its own errors through the message above.
					showMessage("DropBox Error:" + e);
				}

			}
		});

		Button buttonCancel = (Button) findViewById(R.id.cancel_button);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancel returns RESULT_CANCELED, which BackupActivity ignores because it acts
				// only on RESULT_OK.
				Intent intent = new Intent();

				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            finish();
	            break;

	        default:
	            break;
	    }

	    return true;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // The client lookup runs off the UI thread, and every view change is posted back with
	    // runOnUiThread.
	    Thread t = new Thread(new Runnable() {

			public void run() {					
				if (DropboxClientFactory.getClient(BackupDropBoxActivity.this) !=null)
				{
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	_logoutText.setText("");
	                    }
	                });

					 new GetDropboxAccountTask(DropboxClientFactory.getClient(BackupDropBoxActivity.this),
					            new GetDropboxAccountTask.Callback() {
					                @Override
					                public void onComplete(final FullAccount result) {
					                	// A null account or name leaves the label blank, as
					                	// cleared above, and the button text unchanged. onError
					                	// only logs.
					                	if ((result!=null)&&(result.getName()!=null))
					                	{
					                        runOnUiThread(new Runnable() {
					                            @Override
					                            public void run() {
					                            	_logoutText.setText(getResources().
					                                    getString(R.string.logged_as)+" "+result.getName().getDisplayName());
						                            _logoutButton.setText(getResources().
						                            		getString(R.string.unlink_from_dropbox));
					                            }
					                        });
					
					                	}
					                }
	
					                @Override
					                public void onError(Exception e) {
					                    Log.e(getClass().getName(), "Failed to get account details.", e);
					                }
					}).execute();
							
				} else
				{
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	_logoutButton.setText(getResources().
	                    			getString(R.string.link_with_dropbox));
	                    	_logoutText.setText(getResources().
	                    			getString(R.string.not_logged_dropbox));
	                    }
	                });
				}
			}
	    		
	    });

	    t.start();
	}



	/**
	 * Encodes the refresh flag as the "yes" or "no" string that _messageHandler compares against.
	 */
	void sendMessage(String message, boolean refresh)
	{
		Message msg = _messageHandler.obtainMessage();
		Bundle b = new Bundle();

		b.putString("msg", message);
		b.putString("refresh", refresh ? "yes" : "no");
		msg.setData(b);
		_messageHandler.sendMessage(msg);
	}

	void setProgress(String message)
	{
		Message msg = _progressHandler.obtainMessage();
		Bundle b = new Bundle();

		b.putString("msg", message);
		msg.setData(b);
		_progressHandler.sendMessage(msg);
	}

	void showAlert(final String message, final boolean needRefresh)
	{
		// Skips the alert when the screen is already closing. Otherwise OK returns RESULT_OK with
		// the refresh flag, which BackupActivity forwards only when it is "yes".
		if (isFinishing())
			return;
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog ad1 = new AlertDialog.Builder(BackupDropBoxActivity.this).create();

				ad1.setTitle("DataVault");
				ad1.setMessage(message);
				ad1.setIcon(R.drawable.appicon);
				ad1.setButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						Intent intent = new Intent();
						
						intent.putExtra("refresh", needRefresh ? "yes" : "no");
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
				ad1.show();
			}
		});
	}


}
