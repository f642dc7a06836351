/*
 * Lists two sync options, Dropbox in row 0 with an auto-sync toggle and Wi-Fi in row 1, which
 * opens SyncWiFiActivity. Turning the toggle on stores DropboxAutoSync=1, starts Dropbox
 * authorization if needed and marks a sync as pending. onResume fetches the account name in the
 * background, shows it in row 0's hint and, if a sync is pending, runs checkDropbox once.
 * checkDropbox looks for the remote data file, uploads the local data when it can't be read, then
 * closes this screen with a refresh=yes result. A child's OK result carrying refresh=yes is passed
 * up the same way.
 */
package com.talravio.DataVault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class SyncOptionsActivity extends MyListActivity {
	/**
	 * Backs the adapter; getView and onListItemClick depend on index 0 being Dropbox and index 1
	 * being Wi-Fi.
	 */
	private Vector<String> listContent=new Vector<String>();
	/**
	 * Set when the user turns the toggle on and cleared when it is turned off or when onResume
	 * starts the sync, so a sync runs at most once per switch-on.
	 */
	private boolean checkDropbox=false;
	
	private SyncOptionAdapter _mAdapter;
	
    public static final int HELP_ID=101;
    /**
     * Dropbox account name; it stays null until onResume's fetch completes and is shown in row 0's
     * hint.
     */
    private String _displayName;
    /**
     * Last dialog from showError; checkDropbox's finally block waits for it to be dismissed before
     * closing the screen.
     */
    private AlertDialog _errorDialog;

    /**
     * This acts only when DropboxAutoSync is "1" and the app is in the foreground. Work runs on a
     * thread. The finally block always closes this screen with RESULT_OK and refresh=yes; after
     * an error, once its message is dismissed.
     */
    public void checkDropbox() {
    	String sync=DataController.getInstance().getOption("DropboxAutoSync");
		if (sync!=null && sync.equals("1")) {
	        if (!((DataVaultApp)getApplication()).isAppInBackground()) {
	        	final ProgressDialog progressDialog = new ProgressDialog(SyncOptionsActivity.this);
	        	progressDialog.setCancelable(false);
	        	progressDialog.setMessage(getResources().getString(R.string.synchronizing));
	        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	progressDialog.show();
	        	
				new Thread(new Runnable() {
					public void run() {
						try {
							Log.d("DataVault", "Loading DataVault.dvx from Dropbox");
							ConnectivityManager connManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
							NetworkInfo activeNetworkInfo=connManager.getActiveNetworkInfo();
							// This return still passes through finally, so the screen closes with
							// refresh=yes even when no sync took place.
							if ((activeNetworkInfo==null) || (!activeNetworkInfo.isConnected())) {
								Log.d("DataVault","Abort sync: network is not available!");
								return;
							}
							if (DropboxClientFactory.getClient(SyncOptionsActivity.this)!=null) {
								// The metadata is used only as a probe. On success the thread
								// waits 10 seconds with the spinner showing and then closes,
								// without transferring anything.
								DropboxClientFactory.getClient(SyncOptionsActivity.this).files().getMetadata("/DataVault.dvx");
								Thread.sleep(10000);
							}
		        		} catch (GetMetadataErrorException gme) {
							// The remote file could not be read, so upload the local data instead
							try {
								String dvxContent=DataController.getInstance().toSyncXml();
								ByteArrayInputStream inputStream = new ByteArrayInputStream(dvxContent.getBytes());
								// OVERWRITE replaces any file already at that path.
								FileMetadata metadata = DropboxClientFactory.getClient(SyncOptionsActivity.this).files().uploadBuilder("/DataVault.dvx")
										.withMode(WriteMode.OVERWRITE)
										.uploadAndFinish(inputStream);
								Thread.sleep(1000);
								// Stored as the server-side modification time in epoch
								// milliseconds, written as a decimal string.
								DataController.getInstance().updateOption("LastSyncDate"                                , ""+metadata.getServerModified().getTime());
							} catch (Exception e) {
								// showError queues its Runnable before finally queues its own on
								// the same UI thread, so _errorDialog is already set and showing
								// when the closing code checks it.
								showError("SaveToDropbox Error:"+e);
								Log.d("oDropbox Error:", ""+e);
							}
		        		} catch (Exception e) {
		        			Log.d("Dropbox Error:", ""+e);
		        			showError("Check Dropbox Error:"+e);
		        		} finally {
			        		runOnUiThread(new Runnable() {
			          	      public void run() {
				        		progressDialog.dismiss();
								Intent i = new Intent();
								i.putExtra("refresh", "yes");
								setResult(Activity.RESULT_OK, i);
								// isShowing keeps a dialog left over from an earlier error from
								// delaying the close.
								if (_errorDialog != null && _errorDialog.isShowing())
									_errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										public void onDismiss(DialogInterface dialog) {
											SyncOptionsActivity.this.finish();
										}
									});
								else
								SyncOptionsActivity.this.finish();			          	      }
			          	    });
		        		}
					}
				}).start();
	        }
		}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// Assumes any OK result carries an extras bundle with a "refresh" string; when it is
			// "yes", the flag is passed on to this screen's caller and the screen closes.
			if (data.getExtras().getString("refresh").equals("yes")) {
				Intent i = new Intent();
				i.putExtra("refresh", "yes");
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Without the shared DataController no option can be read, so the screen closes before
		// inflating anything.
		if (DataController.getInstance()==null) {
			finish();
			return;
		}
		
        setContentView(R.layout.sync_settings);

		listContent.add(getResources().getString(R.string.dropbox_sync_option));
		
		listContent.add(getResources().getString(R.string.wifi_sync_option));

		_mAdapter = new SyncOptionAdapter();
		setListAdapter(_mAdapter);
        // Lets the toggle inside a row take focus and clicks, while taps elsewhere on the row
        // still reach onListItemClick.
        getListView().setItemsCanFocus(true);        
        
		if (getActionBar() != null) {
			getActionBar().setDisplayShowHomeEnabled(false);
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
        
    }
    
    class SyncOptionAdapter extends ArrayAdapter<String> {
        SyncOptionAdapter() {
          super(SyncOptionsActivity.this, R.layout.row3, listContent);
        }
     
        /**
         * Reuses a recycled row when one is given, so every view in it is reset on each call. The
         * icon name depends on DisplayTheme: "1" picks the white set and any other value the black
         * set.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

          if (convertView==null) {
            LayoutInflater inflater=getLayoutInflater();
            convertView=inflater.inflate(R.layout.row3, parent, false);
          }

          ImageView image=(ImageView)convertView.findViewById(R.id.icon);
          String label=listContent.get(position);
          String imgName="";
          
          if (DataController.getInstance().getOption("DisplayTheme").equals("1"))
          {
	          if (position==0) imgName="ic_cloud_white_48dp"; else
	          if (position==1) imgName="ic_wifi_white_48dp"; 
          }
          else
          {
	          if (position==0) imgName="ic_cloud_black_48dp"; else
	          if (position==1) imgName="ic_wifi_black_48dp"; 
          }

          String sHint="";
          if (position==0) {
        	  if (_displayName!=null)
        		  sHint=getResources().getString(R.string.dropbox_sync_hint)+" ("+_displayName+").";
        	  else
        		  sHint=getResources().getString(R.string.dropbox_sync_hint)+".              ";
          } else			
          if (position==1) {
        	  sHint=getResources().getString(R.string.wifi_sync_hint);
          }
          ((TextView) convertView.findViewById(R.id.label)).setText(label);
          ((TextView) convertView.findViewById(R.id.label2)).setHint(sHint);
          image.setPadding(2, 2, 2 ,7);
          image.setImageResource(getResId(imgName));

          final ToggleButton autoSyncButton = (ToggleButton) convertView.findViewById(R.id.toggleButton);
          if (position==0) {
        	  autoSyncButton.setVisibility(View.VISIBLE);
        	  // Set again on each bind, replacing the listener left from the row's previous use.
        	  autoSyncButton.setOnClickListener(new View.OnClickListener() {

        		  public void onClick(View v) {
        			  try{
        			  if (autoSyncButton.isChecked()) {
        				  checkDropbox=true;
        				  DataController.getInstance().updateOption("DropboxAutoSync", "1");

    	      		// checkDropbox stays true, so the next onResume, after the user returns from
    	      		// authorization, can start the sync.
    	      		if (!DropboxClientFactory.isLogged(SyncOptionsActivity.this))
    	      		DropboxClientFactory.startAuth(SyncOptionsActivity.this);
			      	((DataVaultApp)getApplication()).disableTimeout();


        			  } else {
        				  checkDropbox=false;
        				  DataController.getInstance().updateOption("DropboxAutoSync", "0");
        				  // Clearing _displayName and refreshing the list removes the account name
        				  // from row 0's hint.
        				  DropboxClientFactory.stopAuth(SyncOptionsActivity.this);
        				  _displayName=null;
        				  _mAdapter.notifyDataSetChanged();
        				  getListView().invalidate();
        			  }
        			  }
        			  catch (Exception e) {
        				showMessage(e.getMessage());
        			  }
        		  }
        	  });
        	  // setChecked does not fire the OnClickListener, so syncing the toggle to the stored
        	  // option here stores nothing again.
        	  String sync=DataController.getInstance().getOption("DropboxAutoSync");

        	  if ((sync!=null) && sync.equals("1"))
        		  autoSyncButton.setChecked(true); 
              else 
            	  autoSyncButton.setChecked(false); 
          }
          else {
        	  autoSyncButton.setVisibility(View.GONE);
          }
            	  
          return(convertView);
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {

    		// Row 0 reacts only through its toggle. Request code 100 brings SyncWiFiActivity's
    		// result back to onActivityResult.
    		if (position==1) {
		    	Intent i=new Intent(SyncOptionsActivity.this, SyncWiFiActivity.class);
				startActivityForResult(i, 100);
    		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: 
			finish();
		break;
		}
		// Returns true for every item, so all menu selections count as handled.
		return true;
	}     

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// getClient runs off the UI thread. The name is cleared on the UI thread before the
		// account is fetched again.
		new Thread(new Runnable() {
			public void run() {
				if (DropboxClientFactory.getClient(SyncOptionsActivity.this)!=null) {					
					runOnUiThread(new Runnable() {
						public void run() {	
							_displayName=null;
						}
					});
					new GetDropboxAccountTask(DropboxClientFactory.getClient(SyncOptionsActivity.this), new GetDropboxAccountTask.Callback() {
			            public void onComplete(FullAccount result) {
			                if ((result!=null) && (result.getName()!=null)) {
			                	runOnUiThread(new Runnable() {
									public void run() {
										_displayName=result.getName().getDisplayName();
										_mAdapter.notifyDataSetChanged();
										
										getListView().invalidate();
									}});

						        // checkDropbox is cleared before the call, so later account
						        // callbacks can't start a second sync.
						        String sync=DataController.getInstance().getOption("DropboxAutoSync");
								if ((sync!=null) && sync.equals("1") && checkDropbox
										&& DropboxClientFactory.getClient(SyncOptionsActivity.this)!=null) {
									checkDropbox=false;
				                	checkDropbox();
								}
			                }
			            }
	
		                @Override
		                public void onError(Exception e) {
		                    Log.e(getClass().getName(), "Failed to get account details.", e);
		                }
				    }).execute();
				}
		     }
		}).start();
	}
	
    /**
     * Can be called from any thread, because the dialog is built on the UI thread. The dialog is
     * recorded for checkDropbox's closing logic.
     */
    void showError(final String content)
    {
    	runOnUiThread(new Runnable() {
    	      public void run() {
    					AlertDialog alertDialog = new AlertDialog.Builder(SyncOptionsActivity.this).create();
    					alertDialog.setTitle("DataVault");
    					alertDialog.setMessage(content);
    					alertDialog.setIcon(R.drawable.appicon);
    					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    					      public void onClick(DialogInterface dialog, int which) {
    					      return;
    					    }
    				    });
    					alertDialog.show();
    					_errorDialog = alertDialog;
    	      }
    	    });
	}
}
