/*
 * Switches the vault between two modes stored in the "LogMode" option. Mode "0" stores a Base64
 * SHA-256 digest of the master password in "Pwd" and clears "Key". Mode "1" draws a random salt
 * and IV, derives a key from the password with the stored iteration count, stores an encrypted
 * check value in "Key", and clears "Pwd". onCreate preselects the spinner from LogMode; OK checks
 * the password length and runs SetupTask, which calls setPwd and then changePwd behind a progress
 * dialog and reports RESULT_OK, while Back and Cancel return RESULT_CANCELED.
 */
package com.talravio.DataVault;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * This class manages security
 */
public class SecurityLevelActivity extends MyActivity implements AdapterView.OnItemSelectedListener {
    /**
     * SetupTask reads the selected position directly: position 0 writes LogMode "0" and position 1
     * writes "1".
     */
    private Spinner _securityField;

    /**
     * Both methods forward to the DataVaultApp application object.
     */
    void disableTimeOut() {
        DataVaultApp app = (DataVaultApp) getApplication();
        app.disableTimeout();
    }

    void enableTimeOut() {
        DataVaultApp app = (DataVaultApp) getApplication();
        app.enableTimeout();
    }

    /**
     * Called with the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DataController.getInstance() == null) {
            finish();
            return;
        }

        setContentView(R.layout.security);

        _securityField = (Spinner) findViewById(R.id.spinner);
        _securityField.setOnItemSelectedListener(this);
        // The order must match the position mapping in SetupTask: index 0 is mode "0" and index 1
        // is mode "1".
        final String[] items = new String[]{"Standard AES-128", "Advanced AES-256"};
        // Create an ArrayAdapter using the string array and a default spinner layout
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        _securityField.setAdapter(adapter);
        final String logMode = DataController.getInstance().getOption("LogMode");
        // Any value other than "1", including "0", selects position 0; getOption must not return
        // null here, since equals is called on its result.
        if (logMode.equals("1")) {
            _securityField.setSelection(1);
        } else {
            _securityField.setSelection(0);
        }

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                // All three branches apply the same 4-character minimum: a password such as "abc"
                // shows the message and leaves every option unchanged.
                if (_securityField.getSelectedItemPosition() == 0) {
                    final String pwd = DataController.getInstance().getPwd();
                    if (pwd.length() < 4) {
                        showMessage("Master password must be at least 4 characters long! Please setup new password using 'Change Password' menu!");
                        return;
                    }
                    setup();
                } else {
                    if (DataController.getInstance().getOption("iap").equals("1")) {
                        //-- check for pwd
                        final String pwd = DataController.getInstance().getPwd();
                        if (pwd.length() < 4) {
                            showMessage("Master password must be at least 4 characters long! Please setup new password using 'Change Password' menu!");
                            return;
                        }
                        setup();
                    } else {
                        final String pwd = DataController.getInstance().getPwd();
                        if (pwd.length() < 4) {
                            showMessage("Master password must be at least 4 characters long! Please setup new password using 'Change Password' menu!");
                            return;
                        }
                        setup();
                    }
                }
            }
        });

        // Make the cancel button cancel this activity.
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });
    }

    /**
     * Back behaves like Cancel and returns RESULT_CANCELED.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //-- handle Back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return (true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The current password is the task's only parameter; the catch covers failures starting the
     * task, while errors inside it are reported by SetupTask itself.
     */
    void setup() {
        try {
            new SetupTask().execute(DataController.getInstance().getPwd());
        } catch (Exception e) {
            showMessage("Setup Error:" + e);
        }
    }

    private class SetupTask extends AsyncTask<String, Void, Void> {

        /**
         * Created with the task, shown in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog = new ProgressDialog(SecurityLevelActivity.this);

        private String error = null;

        @Override
        protected Void doInBackground(final String... params) {
            try {
                if (_securityField.getSelectedItemPosition() == 0) {
                    DataController.getInstance().updateOption("LogMode", "0");
                    final MessageDigest md = MessageDigest.getInstance("SHA256");
                    // getBytes uses the platform default charset; the digest is stored
                    // Base64-encoded as "Pwd".
                    final String pwdDigest = new String(Base64.encode(md.digest(params[0].getBytes())));
                    // Null key and IV are set before changePwd, so the change runs without a
                    // derived key, and "Key" is cleared after it.
                    DataController.getInstance().setPwd(DataController.getInstance().getPwd(), null, null);
                    DataController.getInstance().updateOption("Pwd", pwdDigest);
                    DataController.getInstance().changePwd();
                    DataController.getInstance().updateOption("Key", "");
                } else {
                    DataController.getInstance().updateOption("LogMode", "1");
                    // A 32-byte salt and a 16-byte IV come from one SecureRandom and are each
                    // stored Base64-encoded before the key is derived.
                    final byte[] salt = new byte[32];
                    final SecureRandom prng = new SecureRandom();
                    prng.nextBytes(salt);
                    DataController.getInstance().updateOption("salt", new String(Base64.encode(salt)));

                    final byte[] iv = new byte[16];
                    prng.nextBytes(iv);
                    DataController.getInstance().updateOption("iv", new String(Base64.encode(iv)));

                    // IterationCount must parse as an int; a missing or non-numeric value throws,
                    // and the catch below reports it.
                    final int iteration = Integer.parseInt(DataController.getInstance().getOption("IterationCount"));
                    final byte[] secretKey = AES.getKey(DataController.getInstance().getPwd(), salt, iteration);

                    // The check value is the first plus the last character of the password, e.g.
                    // "secret" gives "st"; the 4-character minimum guarantees both exist.
                    final String check = DataController.getInstance().getPwd().substring(0, 1)
                            + DataController.getInstance().getPwd().substring(DataController.getInstance().getPwd().length() - 1);
                    final String key = AES.encode(check, DataController.getInstance().getPwd(), secretKey, iv);
                    DataController.getInstance().updateOption("Key", key);

                    // The derived key and IV are set before changePwd, and "Pwd" is cleared
                    // afterwards so no password digest is kept in this mode.
                    DataController.getInstance().setPwd(DataController.getInstance().getPwd(), secretKey, iv);
                    DataController.getInstance().changePwd();
                    DataController.getInstance().updateOption("Pwd", "");
                }
            } catch (Exception e) {
                // The message is kept and the task cancelled; onCancelled forwards to
                // onPostExecute, so both endings share one handler.
                error = e.getMessage();
                cancel(true);
            }
            return null;

        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // With no recorded error, RESULT_OK is returned and the screen closes; otherwise the
            // message is shown and the screen stays open.
            if (null == error) {
                final Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                showMessage("SecurityLevelActivity:Error:" + error);
            }
        }

        @Override
        protected void onCancelled(final Void unused) {
            onPostExecute(unused);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Encrypting/decrypting data\nPlease wait...");
            progressDialog.show();
        }
    }

}
