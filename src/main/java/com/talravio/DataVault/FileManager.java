/*
 * Lets the user browse the file system and pick a file, then acts on it according to the "mode"
 * extra: backup and export write the vault as XML to the file, restore replaces the vault from it,
 * and import merges items from it. Browsing runs from onListItemClick through browseTo. browseTo
 * either enters a directory and refills the list via fill, or copies a chosen file's parent and
 * name into the path and name fields. Every file operation targets path field + "/" + name field,
 * so those two fields are the state shared between browsing and the OK button. Runtime storage
 * permission requests pause the app's idle timeout, and onRequestPermissionsResult turns it back
 * on. Outcomes reach the caller through setResult, with a "refresh" extra of "yes" or "no".
 */
package com.talravio.DataVault;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class FileManager extends MyListActivity
{
	private EditText _nameField;
	private TextView _pathField = null;
	private ProgressDialog _dialog;

	private String _mode;
	/**
	 * Rows of the list in adapter order, so a clicked position indexes straight into it; holds
	 * absolute paths plus an optional leading "..".
	 */
	private List<String> directoryEntries = new ArrayList<String>();

	/**
	 * Directory being listed; starts at the root, which is also where browsing starts when
	 * external storage is not mounted.
	 */
	private File currentDirectory = new File("/");

	/**
	 * Request codes that send onRequestPermissionsResult either to browsing (read) or to backup
	 * (write).
	 */
	private static final int REQUEST_READ_STORAGE = 111;
	private static final int REQUEST_WRITE_STORAGE = 112;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// When no DataController instance exists the screen closes at once, before any view or
		// permission work.
		if (DataController.getInstance() == null)
		{
			finish();
			return;
		}
		setContentView(R.layout.fm);

		_nameField = (EditText)findViewById(R.id.name);
		_pathField = (TextView)findViewById(R.id.path);

		//
		// From Marshmallow on, the read permission has to be requested at runtime.
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean permissionDisabled = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED;

			// The idle timeout is switched off while the permission dialog is up, so waiting on
			// the user does not lock the app; onRequestPermissionsResult turns it back on.
			if (permissionDisabled) {
				disableTimeOut();
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
						REQUEST_READ_STORAGE);
			} else {

				// Start in external storage when it is mounted, otherwise in the root directory.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					browseTo(Environment.getExternalStorageDirectory());
				} else {
					browseTo(currentDirectory);
				}
			}
		}
		else { // Build.VERSION is less than Marshmallow. No need to handle permissions at runtime.

			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				browseTo(Environment.getExternalStorageDirectory());
			} else {
				browseTo(currentDirectory);
			}
		}

		// The mode extra decides the title, the default file name and what OK does; a mode other
		// than the four handled here leaves OK doing nothing.
		_mode = getIntent().getExtras().getString("mode");		
		if (_mode.equals("backup") || _mode.equals("export"))
		{
			setTitle(getResources().getString(R.string.save_as));
			// The suggested name carries the current date-time and the .dvx extension; browseTo
			// clears the name field, so this has to come after the first browseTo above.
			String defName = "DataVaultBackup-" + Utils.formatDateTime(System.currentTimeMillis()) + ".dvx";
			_nameField.setText(defName);
		}
		else if (_mode.equals("restore") || _mode.equals("import"))
		{
			setTitle(getResources().getString(R.string.open_file));
		}	
		
		((Button)findViewById(R.id.ok_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// Backup and export both go through backup(); on Marshmallow and later, if write
        		// permission is missing, backup runs later from onRequestPermissionsResult
        		// instead.
        		if (_mode.equals("backup") || _mode.equals("export"))
        		{
					//
					// From Marshmallow on, the write permission has to be requested at runtime.
					//
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						boolean permissionDisabled = ActivityCompat.checkSelfPermission(FileManager.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
												PackageManager.PERMISSION_GRANTED;
						if (permissionDisabled) {
							disableTimeOut();
							ActivityCompat.requestPermissions(FileManager.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
						} else {
							backup();
						}
					}
					else {
						backup();
					}
        		}
        		else if (_mode.equals("restore"))
        		{
        			// Restore asks for the vault password in a dialog built in code, with a prompt
        			// label above a masked text field.
        			AlertDialog.Builder alert = new AlertDialog.Builder(FileManager.this);
        			final EditText input = new EditText(FileManager.this);
        			input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        			TextView m = new TextView(FileManager.this);
        			m.setText(FileManager.this.getResources().getString(R.string.enter_password));
        			LinearLayout layout = new LinearLayout(FileManager.this); 
        			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); 
        			layout.setOrientation(LinearLayout.VERTICAL);
        			layout.addView(m);
        			layout.addView(input);
        			alert.setView(layout);
            
        			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
        					try {
        						// The whole file is read into memory in 512-char chunks; the
        						// password is trimmed, so leading or trailing spaces never count
        						// as part of it.
        						final String pwd = input.getText().toString().trim();
        						FileInputStream fIn = new FileInputStream (_pathField.getText().toString() + "/" + _nameField.getText().toString());
        						InputStreamReader isr = new InputStreamReader (fIn);
        						char[] inputBuffer = new char[512];
        						StringBuffer charBuffer = new StringBuffer();
        						int charRead;         
        						while ((charRead = isr.read(inputBuffer)) != -1) 
        						{
        							charBuffer.append(new String(inputBuffer, 0, charRead));
        						}	
        						fIn.close();
        						
        						final String xml = charBuffer.toString();
        						// The text is accepted only when it starts with "<datavault" and,
        						// after trimming, ends with "</datavault>"; a file cut off
        						// mid-write passes the first test, fails the second, and is
        						// rejected before any parsing.
        						if ((xml.startsWith("<datavault") && !xml.trim().endsWith("</datavault>")) 
        							|| (!xml.startsWith("<datavault")))
        						{
        							showMessage(getResources().getString(R.string.incorrect_format));
        							return;             	        		
        						}
            	        
        						// A non-cancelable spinner covers the screen while parsing runs on
        						// a worker thread.
        						_dialog = new ProgressDialog(FileManager.this);
        						_dialog.setCancelable(false);
        				        _dialog.setMessage(getResources().getString(R.string.loading));
        				        _dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        				        _dialog.show();
        				        
        				        new Thread(new Runnable() {
    	    						public void run()
    	    						{
        		        				// The message defaults to success. parseXml returning
        		        				// false means the password did not match, and an exception
        		        				// replaces the message with its text. Refresh is requested
        		        				// only on success.
        		        				String msg = getResources().getString(R.string.backup_restored);
        		        				boolean refresh = false;
    	    			        		try 
    	        				    	{
        				    	    		if (!DataController.getInstance().parseXml(xml, pwd))            				    	    	
            					    		{	
            					    			msg = getResources().getString(R.string.password_mismatch);
            					    		}
            				    	    	else
            				    	    	{
            				    	    		refresh = true;
            				    	    	}
        	    			        	} 
        	    				    	catch (Exception e) 
        	        				    {
        	        			        	msg = "Error: " + e;
        	    				    	}
        							          		
        				    	    _dialog.dismiss();
        				    	    
        				    	    // The worker cannot show dialogs itself, so it packs the
        				    	    // message and refresh flag as strings into a Message for
        				    	    // _progressHandler, which shows the alert on the UI thread.
        				    	    Message messageClt = _progressHandler.obtainMessage();
        				    	    Bundle bundle = new Bundle();
        				    	    bundle.putString("msg", msg);
        				    	    String rf = refresh? "yes" : "no";
        	        				bundle.putString("refresh", rf);
        				    	    messageClt.setData(bundle);
        				    	    _progressHandler.sendMessage(messageClt);	    	            				    	            
    	    						}
    	        				}).start();
        				        

        					} 
        					catch (Exception e) 
        					{
        						showMessage("Error:" + e);
        					}
        				}
            	});

        		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		 public void onClick(DialogInterface dialog, int whichButton) {
        		   dialog.cancel();
        		 }
        		});

        		alert.show();        			
        		}
        		else if (_mode.equals("import"))
        		{
        			AlertDialog.Builder alert = new AlertDialog.Builder(FileManager.this);
        			final EditText input = new EditText(FileManager.this);
        			input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        			TextView m = new TextView(FileManager.this);
        			m.setText(FileManager.this.getResources().getString(R.string.enter_password_to_import));
        			LinearLayout layout = new LinearLayout(FileManager.this); 
        			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); 
        			layout.setOrientation(LinearLayout.VERTICAL);
        			layout.addView(m);
        			layout.addView(input);
        			alert.setView(layout);
            
        			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) {
        					try {
        						// Import differs from restore: the file only has to start with
        						// "<dvx", parseItems runs on the UI thread without a spinner, and
        						// success always asks the caller to refresh.
        						String pwd = input.getText().toString().trim();
        						FileInputStream fIn = new FileInputStream (_pathField.getText().toString() + "/" + _nameField.getText().toString());
        						InputStreamReader isr = new InputStreamReader (fIn);
        						char[] inputBuffer = new char[512];
        						StringBuffer charBuffer = new StringBuffer();
        						int charRead;         
        						while ((charRead = isr.read(inputBuffer)) != -1) 
        						{
        							charBuffer.append(new String(inputBuffer, 0, charRead));
        						}	
        						fIn.close();
            	        
        						String xml = charBuffer.toString();
        						if (!xml.startsWith("<dvx"))
        						{
        							showMessage(getResources().getString(R.string.incorrect_dvx));
        							return;             	        		
        						}
            	        
        						DataController.getInstance().parseItems(xml, pwd);
        						showAlert(getResources().getString(R.string.dvx_imported), true);
        					} 
        					catch (Exception e) 
        					{
        						showMessage("Error:" + e);
        					}
        				}
            	});

        		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		 public void onClick(DialogInterface dialog, int whichButton) {
        		   dialog.cancel();
        		 }
        		});

        		alert.show();        			
        		}
            }
        });
		
		((Button)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Cancel returns RESULT_CANCELED with an empty intent, so no refresh extra is set.
            	Intent intent = new Intent();
            	setResult(RESULT_CANCELED, intent);
            	finish();
            }
        });
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Positions match directoryEntries because fill builds the adapter from that same list.
		String selection = directoryEntries.get(position);
		if (selection.equals(".."))
		{
			upOneLevel();
		}
		else
		{
			// Entries other than ".." are absolute paths, so the File resolves without reference
			// to currentDirectory.
			File selectionFile = new File(selection);
			if(selectionFile != null) {
				browseTo(selectionFile);
			}
		}
	}

	/**
	 * Choosing a directory makes it current, lists it and clears the name field. Choosing a file
	 * leaves the listing unchanged and fills path and name, so OK will target that file.
	 */
	private void browseTo(final File selectedFile) 
	{
		if (selectedFile.isDirectory())
		{
			this.currentDirectory = selectedFile;
			fill(selectedFile.listFiles());			
			_pathField.setText(selectedFile.getPath());
			_nameField.setText("");
		}
		else
		{
			_pathField.setText(selectedFile.getParent());
			_nameField.setText(selectedFile.getName());
		}		
	}

	/**
	 * Rebuilds the list from scratch: a ".." row first unless the current directory has no parent,
	 * then each file's absolute path in listFiles order. A null array, as returned for an
	 * unreadable directory, leaves only the ".." row.
	 */
	private void fill(File[] files) 
	{
		this.directoryEntries.clear();
		if(this.currentDirectory.getParent() != null)
			this.directoryEntries.add("..");
		if (files != null)
		{
			for (File file : files) 
			{
				if (file != null)
				    this.directoryEntries.add(file.getAbsolutePath());
			}
		}

		ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.fm_row, this.directoryEntries);
		this.setListAdapter(directoryList);			
	}
	
	/**
	 * At the root getParent is null, so going up does nothing.
	 */
	private void upOneLevel()
	{
	    if(this.currentDirectory.getParent() != null)
	    	this.browseTo(currentDirectory.getParentFile());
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
        // Returns true for every item, so all menu events count as handled; only the home button
        // does anything.
        return true;
	}		
	
	/**
	 * Writes the toSyncXml output to path/name and overwrites any existing file, since append is
	 * false. Success shows an alert that returns RESULT_OK with refresh "no". Any failure, such as
	 * a missing directory, shows the exception text instead.
	 */
	protected void backup()
	{
		try
		{
			FileOutputStream fOut = new FileOutputStream(_pathField.getText().toString() + "/" + _nameField.getText().toString(), false);
			OutputStreamWriter osw = new OutputStreamWriter(fOut); 
			osw.write(DataController.getInstance().toSyncXml());
			osw.flush();
			fOut.close();
			showAlert(getResources().getString(R.string.backup_saved), false);
		}
		catch (Exception e)
		{
			showMessage("Error:" + e);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
			grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode){
			case REQUEST_READ_STORAGE :
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted; browsing clears the name field, so the default name is kept
					String name = _nameField.getText().toString();
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						browseTo(Environment.getExternalStorageDirectory());
					} else {
						browseTo(currentDirectory);
					}
					_nameField.setText(name);
				} else {
					// permission denied
					Toast.makeText(this, "The app was not allowed to read your storage. Hence, it " +
							"cannot function properly. Please consider granting it this permission",
									Toast.LENGTH_LONG).show();
				}
				break;

			case REQUEST_WRITE_STORAGE :
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					backup();
				} else {
					// permission denied
					Toast.makeText(this, "The app was not allowed to write to your storage. Hence, it " +
							"cannot function properly. Please consider granting it this permission",
							Toast.LENGTH_LONG).show();
				}
				break;
		}
		// Runs for both request codes, matching the disableTimeOut call made before each request.
		enableTimeOut();
	}

	void disableTimeOut() {
		DataVaultApp app = (DataVaultApp) getApplication();
		app.disableTimeout();
	}

	void enableTimeOut() {
		DataVaultApp app = (DataVaultApp) getApplication();
		app.enableTimeout();
	}

	/**
	 * Final confirmation dialog; its OK closes the screen with RESULT_OK and a "refresh" extra of
	 * "yes" or "no", which tells the caller whether to reload.
	 */
	void showAlert(String msg, final boolean needRefresh)
	{
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle("DataVault");
	    alertDialog.setMessage(msg);
	    alertDialog.setIcon(R.drawable.appicon);
	    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) 
	      {
	    	  Intent intent = new Intent();         	        	  
	    	  intent.putExtra("refresh", needRefresh? "yes" : "no");         	 
	    	  setResult(RESULT_OK, intent);
	    	  
	    	  FileManager.this.finish();
	      }
	    });
	    alertDialog.show();  
	}

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * can show dialogs; it expects the "msg" and "refresh" keys set by the restore worker.
	 */
	Handler _progressHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			String msgStr = msg.getData().getString("msg");
			String rf = msg.getData().getString("refresh");
			final boolean needRefresh = rf.equals("yes");
			showAlert(msgStr, needRefresh);
		}
	};
}
