/*
 * Menu screen that opens FileManager in "backup", "restore" or "import" mode, opens the Dropbox
 * backup and restore screens, and toggles the AutoBackup option stored through DataController.
 * When any screen it started returns RESULT_OK with refresh "yes", it passes that same result to
 * its own caller and closes, so the refresh request travels up. It closes at once if
 * DataController has no instance.
 */
package com.talravio.DataVault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

/**
 * This class is used for selection of action that will be taken: backup, restore or import of database.
 *
 */

public class BackupActivity extends MyActivity 
{
	private ToggleButton _autoBackupButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// On RESULT_OK the returned intent must carry a "refresh" extra, or this throws. Request
		// codes are not checked, so all five launched screens are handled alike, and "no" keeps
		// this screen open.
		if (resultCode == Activity.RESULT_OK)
		{
			String needRefresh = data.getExtras().getString("refresh");
			if (needRefresh.equals("yes"))
			{
				Intent intent = new Intent();
				
				intent.putExtra("refresh", "yes");
				setResult(Activity.RESULT_OK, intent);
				
				finish();
			}
		}

	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		Button buttonBackup;
		Button buttonRestore;
		Button buttonImport;
		Button buttonBackupDropBox;
		Button buttonRestoreDropBox;
		
		super.onCreate(savedInstanceState);

		// Returning here skips the layout setup, which would otherwise call DataController methods
		// on a null instance.
		if (DataController.getInstance()==null)
		{
			finish();
			return;
		}
		
		setContentView(R.layout.backup);

		buttonBackup = (Button) findViewById(R.id.backup_button);
		buttonBackup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request codes 100 to 500 only tell the launches apart; onActivityResult ignores
				// them.
				Intent choserIntent = new Intent(BackupActivity.this, FileManager.class);
				
				choserIntent.putExtra("mode", "backup");
				startActivityForResult(choserIntent, 100);
			}
		});

		buttonRestore = (Button) findViewById(R.id.restore_button);
		buttonRestore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent choserIntent = new Intent(BackupActivity.this, FileManager.class);
				
				choserIntent.putExtra("mode", "restore");
				startActivityForResult(choserIntent, 200);
			}
		});

		buttonImport = (Button) findViewById(R.id.import_button);
		buttonImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent choserIntent = new Intent(BackupActivity.this, FileManager.class);
				
				choserIntent.putExtra("mode", "import");
				startActivityForResult(choserIntent, 300);
			}
		});
		
		buttonBackupDropBox = (Button) findViewById(R.id.backup_dropbox_button);
		buttonBackupDropBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent choserIntent = new Intent(BackupActivity.this, BackupDropBoxActivity.class);
				
				startActivityForResult(choserIntent, 400);
			}
		});

		buttonRestoreDropBox = (Button) findViewById(R.id.restore_dropbox_button);
		buttonRestoreDropBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent choserIntent = new Intent(BackupActivity.this, RestoreDropBoxActivity.class);
				
				startActivityForResult(choserIntent, 500);
			}
		});
		
		_autoBackupButton = ((ToggleButton) findViewById(R.id.toggleButton));
		// Writes "1" or "0" on every click. If the update throws, the error is shown but the
		// button keeps its new checked state until the screen is reopened.
		_autoBackupButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					if (_autoBackupButton.isChecked())
						DataController.getInstance().updateOption("AutoBackup", "1");
					else
						DataController.getInstance().updateOption("AutoBackup", "0");
				} catch (Exception e)
				{
					showMessage(e.getMessage());
				}
			}
		});
			
		// Only the exact value "1" shows the toggle as on; a missing option or any other value
		// shows it off.
		String autoBackup = DataController.getInstance().getOption("AutoBackup");
		if ((autoBackup!=null) && (autoBackup.equals("1")))
			_autoBackupButton.setChecked(true);
		else
			_autoBackupButton.setChecked(false);
		
		// Shows home as an up arrow, which onOptionsItemSelected handles by closing the screen.
		if (getActionBar()!=null)
		{
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Always returns true, so every menu item counts as consumed, including ones with no case
	    // here.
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


}
