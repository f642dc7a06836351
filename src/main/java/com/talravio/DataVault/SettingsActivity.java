/*
 * Settings screen with five list entries. The first three open PreferencesActivity with a "mode"
 * extra of "0", "1" or "2" under request code 777, and an OK result from it recreates this screen.
 * The last two are destructive resets. The local reset asks for confirmation and then the master
 * password, rebuilds the database through DataController on a worker thread and finishes with
 * RESULT_CANCELED. The Dropbox reset asks for confirmation, checks connectivity and deletes
 * "/DataVault.dvx" on a worker thread. The back key and the home button both finish with
 * RESULT_OK.
 */
package com.talravio.DataVault;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.v2.DbxClientV2;

import java.util.Vector;

public class SettingsActivity extends MyListActivity {

	/**
	 * Holds the five row labels in the order onCreate adds them. Positions 0 to 4 in
	 * onListItemClick and ManageAdapter.getView assume this same order.
	 */
	private Vector listContent = new Vector ();

	/**
	 * Shows a yes/no dialog. On yes it runs the remote delete on a new thread, because Android
	 * forbids network calls on the UI thread. Success shows nothing. A null client skips the
	 * delete silently.
	 */
	private void resetDropboxDatabase() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.reset_dropbox_warning));

		builder.setPositiveButton(
				this.getResources().getString(R.string.yes_button_name), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	          			NetworkInfo info = connMgr.getActiveNetworkInfo();
				     	// getActiveNetworkInfo returns null when no network is active, so the null
				     	// test must come before isConnected.
				     	if ( info != null && info.isConnected() ) {
				     		Thread t = new Thread(new Runnable() {
				                public void run() 
				                { 
				                	try {
				                		DbxClientV2 client = DropboxClientFactory.getClient(SettingsActivity.this);
				                		if (client != null) {
				                			client.files().delete("/DataVault.dvx");
				                		}
	
				                	} catch (final Exception e) {
				                		// showMessage touches the UI, so the error is posted back
				                		// to the UI thread from the worker.
				                		runOnUiThread(new Runnable() {
				                			public void run() {
				                				showMessage("Reset Dropbox error " + e.getMessage());
				                			}
				                		});
				                	}
				                }
				            });
				            t.start();
				     	} else {
				     		// With no connection, offers to open the system wireless settings
				     		// instead of attempting the delete.
				     		AlertDialog.Builder b = new AlertDialog.Builder(SettingsActivity.this);
				     		b.setMessage(getResources().getString(R.string.no_connection));
				     		b.setPositiveButton(
				     				getResources().getString(R.string.yes_button_name),
				     				new DialogInterface.OnClickListener() {
				     					public void onClick(DialogInterface dialog, int id) {
				     						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				     					}
				     		});
				     		b.show();
				     	}
					}
		});

		builder.setNegativeButton(
				this.getResources().getString(R.string.no_button_name),
				new DialogInterface.OnClickListener() {
					// Empty on purpose: the dialog closes itself and nothing is deleted.
					public void onClick(DialogInterface dialog, int id) {    		 	    		   
					}
		});	

		builder.show();
	}

	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// 777 is the request code shared by the three preference entries. Recreating the
			// activity rebuilds the rows so that a changed DisplayTheme takes effect. A result
			// other than RESULT_OK leaves the screen unchanged.
			if (requestCode == 777) {
				//Refresh the activity
				recreate();
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage);

		listContent.add(getResources().getString(R.string.search_settings));
		listContent.add(getResources().getString(R.string.security_settings));
		listContent.add(getResources().getString(R.string.display_settings));
		listContent.add(getResources().getString(R.string.reset_local_database_menu));
		listContent.add(getResources().getString(R.string.reset_dropbox_database_menu));

		// The adapter is backed by listContent, which sets the row count to five.
		setListAdapter(new ManageAdapter());

		ListView list = getListView();

		list.setSelector(R.drawable.selector);
		list.setItemsCanFocus(true);      

		// getActionBar can be null when the theme has no action bar. The up arrow enabled here
		// arrives in onOptionsItemSelected as android.R.id.home.
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayHomeAsUpEnabled(true);
		}	
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back reports RESULT_OK to the caller, the same as the home button. Returning true
			// consumes the key, and every other key goes to the default handling.
			setResult(RESULT_OK, new Intent());
			finish();
			return (true);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Positions 0 to 2 differ only in the mode string, and each uses request code 777 so
	 * onActivityResult can refresh. Position 3 starts the local reset and position 4 the Dropbox
	 * reset. Any other position does nothing.
	 */
	public void onListItemClick(ListView l, View v,	int position, long id) {
		if (position == 0) {
			Intent preferenceIntent = new Intent(this, PreferencesActivity.class);
			preferenceIntent.putExtra("mode", "0");
			startActivityForResult(preferenceIntent, 777);
		} else if (position == 1) {
			Intent preferenceIntent = new Intent(this, PreferencesActivity.class);
			preferenceIntent.putExtra("mode", "1");
			startActivityForResult(preferenceIntent, 777);
		} else if (position == 2) {
			Intent preferenceIntent = new Intent(this, PreferencesActivity.class);
			preferenceIntent.putExtra("mode", "2");
			startActivityForResult(preferenceIntent, 777);
		} else if (position == 3) {
			this.resetDatabase();
		} else if (position == 4) {
			this.resetDropboxDatabase();
		}
	}

	/** Called when an options item is selected. */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent result = new Intent();

		// Only the home item is handled, yet the method returns true for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			setResult(RESULT_OK, result);
			finish();
			break;
		default:
		}

		return (true);
	}

	/**
	 * Needs two confirmations, a yes/no dialog and then the master password, before anything is
	 * erased.
	 */
	void resetDatabase() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getResources().getString(R.string.erase_local_db_message));

		builder.setPositiveButton(
				this.getResources().getString(R.string.yes_button_name), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//Ask for master password and then perform action
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						// Set up the input
						final EditText input = new EditText(SettingsActivity.this);
						TextView t = new TextView(SettingsActivity.this);
						t.setText(getResources().getString(R.string.enter_password_reset));

						LinearLayout ll = new LinearLayout(SettingsActivity.this);
						ll.setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						ll.setOrientation( LinearLayout.VERTICAL );

						ll.addView(t);
						ll.addView(input);

						builder.setView(ll);

						// Set up the buttons
						builder.setPositiveButton(
								getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The input is trimmed, so surrounding spaces are ignored.
										// The rest must equal the stored password exactly.
										String password = input.getText().toString().trim();
										//Verify password
										if (DataController.getInstance().getPwd().equals(password)) {
											// Password matches
											final ProgressDialog mProgressDialog = new ProgressDialog(SettingsActivity.this);
											// Not cancelable, so the user cannot dismiss the
											// spinner while the database is being rebuilt.
											mProgressDialog.setCancelable(false);
											mProgressDialog.setMessage(getResources().getString(R.string.reseting));
											mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
											mProgressDialog.show();
											Thread thread = new Thread(new Runnable() {
												public void run()
												{
													try {
														// Reset the local database        
														DataController.getInstance().wipe();
														DataController.getInstance().initDatabase();

														DataController.getInstance().loadDatabase();

														// Wipe out the last sync date for an initial forced sync
														DataController.getInstance().updateOption("LastSyncDate", "");
													}
													catch (final Exception e) {
														// The screen stays open to show the error.
														mProgressDialog.dismiss();
														runOnUiThread(new Runnable() {
															public void run() {
																showMessage("Error: " + e);
															}
														});
														// On failure, returning here skips finish, so the
														// screen stays open with the error shown.
														return;
													}        
													
													mProgressDialog.dismiss();
													Intent result = new Intent();
													// RESULT_CANCELED marks the exit after a reset,
													// unlike the back and home exits, which send
													// RESULT_OK.
													setResult(RESULT_CANCELED, result);
													finish();
												}
											});

											thread.start();
										} else {
											// A wrong password only shows a message. The password
											// dialog is already closed, so the user must start the
											// reset again.
											showMessage(getResources().getString(R.string.incorrect_password));
										}
									}  
								}
								);
						builder.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}
								);
						builder.show();
					}
				}
				);
		builder.setNegativeButton(
				this.getResources().getString(R.string.no_button_name),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				}
				);
		builder.show();	          
	}

	/**
	 * getView never reads the adapter's items. The label and icon are chosen from the position
	 * alone, and listContent only fixes how many rows there are.
	 */
	class ManageAdapter extends ArrayAdapter<Category> {
		ManageAdapter () {
			super (SettingsActivity.this, R.layout.row, listContent);
		}

		public View getView (int position, View convertView, ViewGroup parent) {
			View row = convertView;
			String itemName = "";
			String itemIcon = "";
			// Inflates a row only when no recycled view is offered, and otherwise reuses
			// convertView.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate (R.layout.row, parent, false);
			}
			ImageView icon = (ImageView)row.findViewById(R.id.icon);

			// A DisplayTheme of "1" selects the white icon set, and any other value the black set.
			// A position outside 0 to 4 would leave the name and icon empty.
			if (DataController.getInstance().getOption("DisplayTheme").equals("1")) {
				if (position==0) {
					itemName = getResources().getString(R.string.search_settings);
					itemIcon = "ic_search_white_24dp";
				} else if (position==1) {
					itemName = getResources().getString(R.string.security_settings);
					itemIcon = "ic_security_white_24dp";
				} else if (position==2) {
					itemName = getResources().getString(R.string.display_settings);
					itemIcon = "ic_smartphone_white_24dp";
				} else if (position==3) {
					itemName = getResources().getString(R.string.reset_local_database_menu);
					itemIcon = "ic_delete_sweep_white_24dp";
				} else if (position==4) {
					itemName = getResources().getString(R.string.reset_dropbox_database_menu);
					itemIcon = "ic_delete_sweep_white_24dp";
				}
			} else {
				if (position==0) {
					itemName = getResources().getString(R.string.search_settings);
					itemIcon = "ic_search_black_24dp";
				} else if (position==1) {
					itemName = getResources().getString(R.string.security_settings);
					itemIcon = "ic_security_black_24dp";
				} else if (position==2) {
					itemName = getResources().getString(R.string.display_settings);
					itemIcon = "ic_smartphone_black_24dp";
				} else if (position==3) {
					itemName = getResources().getString(R.string.reset_local_database_menu);
					itemIcon = "ic_delete_sweep_black_24dp";
				} else if (position==4) {
					itemName = getResources().getString(R.string.reset_dropbox_database_menu);
					itemIcon = "ic_delete_sweep_black_24dp";
				}
			}

			//Set the value for the text header in the listview
			TextView label = (TextView) row.findViewById(R.id.label);
			label.setText(itemName);

			//Get the id of the image file to be used as icon
			
			int resId = getResId(itemIcon);

			icon.setImageResource(resId);
			// setPadding values are raw pixels, so the spacing does not scale with screen density.
			icon.setPadding(12, 0, 40, 0);
			row.setPadding(2, 25, 0, 25);
			return (row);
		}
	}

}
