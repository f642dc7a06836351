/*
 * Lists the backup files ending in ".dvx" in the "/DataVault" folder of the linked Dropbox
 * account, and restores the one the user taps into the DataController singleton. onCreate wires a
 * link/unlink button and a reload button to a list whose adapter reads the shared listContent
 * vector directly. onResume checks the client on a worker thread, shows the account name and calls
 * onConnect, which lists the folder off the UI thread and swaps the names into listContent on the
 * UI thread. onListItemClick downloads the chosen file into memory, checks its size and XML
 * envelope, and tries parseXml with the current password before prompting for the backup's own
 * password. showAlert ends the screen with a "refresh" result, while showError only informs.
 */
package com.talravio.DataVault;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class RestoreDropBoxActivity extends MyListActivity {
    private Button _reloadButton;
    private Button _logoutButton;
    private TextView _logoutText;
    /**
     * The adapter is built on this very Vector, so every change to it must be made on the UI
     * thread and followed by notifyDataSetChanged for the list to redraw.
     */
    private Vector<String> listContent = new Vector<String>();
    /**
     * Replaced by each listing or download, and read later by the worker threads and the password
     * prompt, which therefore act on whichever spinner was created last.
     */
    private ProgressDialog _dialog;

    /**
     * Uses plain String order, which is case-sensitive: "B.dvx" sorts before "a.dvx" because
     * uppercase letters have lower code points.
     */
    public class ComparatorByName implements Comparator<Object> {
        public int compare(Object f, Object s) {
            return f.toString().compareTo(s.toString());
        }
    }

    /**
     * Renders each entry of listContent into the label of R.layout.row.
     */
    class ManageAdapter extends ArrayAdapter<String> {

        ManageAdapter() {
            super(RestoreDropBoxActivity.this, R.layout.row, listContent);
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) {
            View row = convertView;

            // A recycled row is reused as is and only its text is replaced; attachToRoot is false
            // because the ListView adds the row itself.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();

                row = inflater.inflate(R.layout.row, parent, false);
            }

            TextView label = (TextView) row.findViewById(R.id.label);

            label.setText(listContent.get(position));

            return (row);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the DataController instance nothing can be restored into, so the screen closes
        // before any layout is set.
        if (DataController.getInstance() == null) {
            finish();
            return;
        }
        setContentView(R.layout.dropbox_restore);

        _logoutText = (TextView) findViewById(R.id.logout_label);
        _logoutButton = (Button) findViewById(R.id.logout_button);
        _logoutButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                // When linked, unlinking also empties the list and resets both texts; when not
                // linked, the auth flow starts and the button is relabeled at once, before auth
                // completes, leaving onResume to check the client again on return.
                if (DropboxClientFactory.isLogged(RestoreDropBoxActivity.this) == true) {
                    DropboxClientFactory.stopAuth(RestoreDropBoxActivity.this);
                    listContent.removeAllElements();
                    ((ManageAdapter) getListAdapter()).notifyDataSetChanged();
                    _logoutButton.setText(getResources().getString(R.string.link_with_dropbox));
                    _logoutText.setText(getResources().getString(R.string.not_logged_dropbox));
                } else {
                    DropboxClientFactory.startAuth(RestoreDropBoxActivity.this);
                    _logoutButton.setText(getResources().getString(R.string.unlink_from_dropbox));
                }
            }
        });

        _reloadButton = (Button) findViewById(R.id.reload_button);
        _reloadButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                if (DropboxClientFactory.isLogged(RestoreDropBoxActivity.this) == true) {
                    onConnect();
                } else {
                    showMessage(getResources().getString(R.string.not_logged_dropbox));
                }
            }
        });
        // Set after the buttons are wired, but their handlers cast getListAdapter() to
        // ManageAdapter, so this must stay the adapter type.
        setListAdapter(new ManageAdapter());
        ListView lv = getListView();
        lv.setSelector(R.drawable.selector);
        lv.setItemsCanFocus(true);
    }

    /**
     * With no network, offers to open the wireless settings; otherwise it shows a spinner and
     * lists the folder on a new thread.
     */
    public void onConnect() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, so null is
            // treated as offline.
            if (networkInfo == null || networkInfo.isConnected() == false) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setMessage(getResources().getString(R.string.no_connection));
                alertbox.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                });
                alertbox.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                alertbox.show();
            } else {
                _dialog = new ProgressDialog(this);
                // Cancelable lets Back close the spinner, but the worker thread keeps running and
                // still updates the list.
                _dialog.setCancelable(true);
                _dialog.setMessage(getResources().getString(R.string.connecting_message));
                _dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                _dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A null client means no stored login; showAlert's OK then ends the screen
                        // with refresh "no".
                        if (DropboxClientFactory.getClient(RestoreDropBoxActivity.this) == null) {
                            showAlert(getResources().getString(R.string.not_logged_dropbox), false);
                            return;
                        }
                        final Vector<String> names = new Vector<String>();
                        try {
                            for (Metadata metadata : DropboxClientFactory.getClient(RestoreDropBoxActivity.this).files().listFolder("/DataVault").getEntries()) {
                                // The suffix match is case-sensitive, so "backup.DVX" is left out,
                                // as are all other files and folders.
                                if (metadata.getName().endsWith(".dvx")) {
                                    names.add(metadata.getName());
                                }
                            }

                            Collections.sort(names, new ComparatorByName());
                            // The list is replaced whole rather than merged, so a backup deleted
                            // from Dropbox disappears on the next reload.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter's list changes only here, on the UI thread.
                                    listContent.removeAllElements();
                                    listContent.addAll(names);
                                    ((ManageAdapter) getListAdapter()).notifyDataSetChanged();
                                    getListView().invalidateViews();
                                }
                            });
                        } catch (final Exception e) {
                            // On failure the list is emptied, so names from an earlier listing are
                            // not offered for download, and the exception text is shown.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listContent.removeAllElements();
                                    ((ManageAdapter) getListAdapter()).notifyDataSetChanged();
                                    showMessage("DropBox Error:" + e);
                                }
                            });
                        }
                        // Reached after either branch has posted its UI update.
                        _dialog.dismiss();
                    }
                }).start();
            }
        } catch (Exception e) {
            // Covers failures on the UI thread while checking the network or building the dialog;
            // the worker's own exceptions are caught inside it.
            showMessage("DropBox Error:" + e);
        }
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        // Read before the thread starts, so a later reload of listContent cannot change which file
        // is downloaded.
        final String fileName = listContent.get(position);
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || networkInfo.isConnected() == false) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setMessage(getResources().getString(R.string.no_connection));
            alertbox.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            });
            alertbox.setNegativeButton(getResources().getString(R.string.no_button_name), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alertbox.show();
        } else {
            _dialog = new ProgressDialog(this);
            _dialog.setCancelable(true);
            _dialog.setMessage(getResources().getString(R.string.connecting_message));
            _dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _dialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Built from the same folder that onConnect lists.
                        DbxDownloader<FileMetadata> downloader = DropboxClientFactory.getClient(RestoreDropBoxActivity.this).files().download("/DataVault/" + fileName);
                        if (downloader != null) {
                            FileMetadata metadata = downloader.download(baos);
                            // Only a non-empty download whose byte count matches the reported size
                            // goes on: if metadata says 2048 but 2000 bytes arrived, no message is
                            // shown and only the spinner closes below.
                            if (metadata.getSize() > 0 && metadata.getSize() == baos.size()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _dialog.setMessage("Downloading... ");
                                    }
                                });
                                // ByteArrayOutputStream.toString decodes the bytes with the
                                // platform default charset.
                                final String xml = baos.toString();
                                // The start must match exactly, while trailing whitespace is
                                // trimmed: "<datavault ...>...</datavault>\n" passes, but "
                                // <datavault ...>" with a leading space fails.
                                if (xml.startsWith("<datavault") && xml.trim().endsWith("</datavault>")) {
                                    // Success with the current master password means the backup
                                    // opens without asking and the restore is already done.
                                    if (DataController.getInstance().parseXml(xml, DataController.getInstance().getPwd())) {
                                        showAlert(getResources().getString(R.string.backup_restored), true);
                                    } else {
                                        // Otherwise the backup's own password is asked for on the
                                        // UI thread; meanwhile this worker reaches the dismiss at
                                        // the end, and Ok shows the same spinner again.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // ask for the password of the backup
                                                AlertDialog.Builder alert = new AlertDialog.Builder(RestoreDropBoxActivity.this);
                                                final EditText input = new EditText(RestoreDropBoxActivity.this);
                                                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                                TextView label = new TextView(RestoreDropBoxActivity.this);
                                                label.setText(getResources().getString(R.string.enter_password));

                                                LinearLayout alertLayout = new LinearLayout(RestoreDropBoxActivity.this);
                                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                                alertLayout.setLayoutParams(lp);
                                                alertLayout.setOrientation(LinearLayout.VERTICAL);
                                                alertLayout.addView(label);
                                                alertLayout.addView(input);

                                                alert.setView(alertLayout);

                                                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // Trimmed, so leading or trailing spaces typed into
                                                        // the password are dropped before parsing.
                                                        final String pwd = input.getText().toString().trim();
                                                        _dialog.setMessage("Decrypting... ");
                                                        _dialog.show();
                                                        //create a thread
                                                        new Thread(new Runnable() {
                                                            public void run() {
                                                                try {
                                                                    // A wrong password changes nothing: the vault is wiped only for a backup it opens.
                                                                    if (!DataController.getInstance().parseXml(xml, pwd)) {
                                                                        _dialog.dismiss();
                                                                        showError(getResources().getString(R.string.password_mismatch));
                                                                        return;
                                                                    }
                                                                    // After the check above succeeds, the vault is wiped
                                                                    // and reloaded, the same XML is parsed again with
                                                                    // pwd, and the database is reloaded once more, so
                                                                    // DataController holds the restored data.
                                                                    DataController.getInstance().wipe();
                                                                    DataController.getInstance().loadDatabase();
                                                                    DataController.getInstance().parseXml(xml, pwd);
                                                                    DataController.getInstance().loadDatabase();
                                                                    _dialog.dismiss();
                                                                    // refresh "yes" tells the caller its data changed
                                                                    // and must be reloaded.
                                                                    showAlert(getResources().getString(R.string.backup_restored), true);
                                                                } catch (Exception e) {
                                                                    _dialog.dismiss();
                                                                    showError("Error:" + e);
                                                                }
                                                            }
                                                        }).start();
                                                    }
                                                });
                                                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // Canceled.
                                                        dialog.cancel();
                                                    }
                                                });
                                                alert.show();
                                            }
                                        });
                                    }
                                } else {
                                    // Reached when the downloaded text lacks the datavault
                                    // envelope; the screen stays open so another file can be
                                    // picked.
                                    showError(getResources().getString(R.string.incorrect_format));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any download, I/O or parse failure ends here and is shown without
                        // closing the screen.
                        showError("Error:" + e);
                    }
                    _dialog.dismiss();
                }
            }).start();
        }
    }

    /**
     * The home (up) item finishes the screen; true is returned for every item, so none reach the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client lookup runs off the UI thread, and each view change is posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With a client, the account is fetched; on success the name is shown, the button
                // reads "unlink", and onConnect runs, so every resume while linked reloads the
                // list.
                if (DropboxClientFactory.getClient(RestoreDropBoxActivity.this) != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _logoutText.setText("");
                        }
                    });
                    new GetDropboxAccountTask(DropboxClientFactory.getClient(RestoreDropBoxActivity.this), new GetDropboxAccountTask.Callback() {
                        @Override
                        public void onComplete(final FullAccount result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null account or name leaves the label blank and does not
                                    // load the list.
                                    if (result != null && result.getName() != null) {
                                        _logoutText.setText(getResources().getString(R.string.logged_as) + " " + result.getName().getDisplayName());
                                        _logoutButton.setText(getResources().getString(R.string.unlink_from_dropbox));
                                        onConnect();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            // Only logged, so the label stays empty and the list is not loaded.
                            Log.e(getClass().getName(), "Failed to get account details.", e);
                        }
                    }).execute();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _logoutButton.setText(getResources().getString(R.string.link_with_dropbox));
                            _logoutText.setText(getResources().getString(R.string.not_logged_dropbox));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Used for outcomes that end the screen: OK returns RESULT_OK with a "refresh" extra of "yes"
     * when needRefresh is true and "no" otherwise, then finishes. Once the activity is finishing,
     * nothing is shown.
     */
    void showAlert(final String message, final boolean needRefresh) {
        if (isFinishing()) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = new AlertDialog.Builder(RestoreDropBoxActivity.this).create();
                alert.setTitle("DataVault");
                alert.setMessage(message);
                alert.setIcon(R.drawable.appicon);
                alert.setButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("refresh", needRefresh == true ? "yes" : "no");
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * Looks like showAlert, but OK only closes the dialog, so the user stays on this screen and
     * can retry.
     */
    void showError(final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = new AlertDialog.Builder(RestoreDropBoxActivity.this).create();
                alert.setTitle("DataVault");
                alert.setMessage(message);
                alert.setIcon(R.drawable.appicon);
                alert.setButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        });
    }
}
