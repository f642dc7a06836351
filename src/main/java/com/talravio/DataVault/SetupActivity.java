/*
 * Lets the user choose a new vault password, either at first setup or as a change of an existing
 * one, together with a hint question, hint answer and keyboard type. onCreate wires the two
 * password fields, their mask toggles and the text/phone keyboard buttons, which share the
 * _isDigitKeyboard and mask flags read by maskAction1 and maskAction2. The Done menu item
 * validates the input, then calls setup() directly in "setup" mode or after confirmPwd()
 * otherwise. SetupTask writes the password data through DataController in the background; on
 * success the password is stored under a fingerprint key and the activity finishes with RESULT_OK.
 * In "setup" mode the app timeout stays disabled until the activity leaves.
 */
package com.talravio.DataVault;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrotia.rxfingerprint.EncryptionMethod;
import com.zenrotia.rxfingerprint.RxFingerprint;
import com.zenrotia.rxfingerprint.data.FingerprintEncryptionResult;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class SetupActivity extends MyActivity {
    /**
     * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    public static final int DONE_ID=111;
    /**
     * Read from the "mode" intent extra; "setup" means first-time setup, any other value takes the
     * change path that asks for the current password and lets Back cancel.
     */
    private String _mode;
    private EditText _pwdField1;
    private EditText _pwdField2;
    private EditText hintQuestionField;
    private EditText hintAnswerField;
    private ImageView _maskButton1;
    private ImageView _maskButton2;
    private Button _keyboardTypeButton1;
    private Button _keyboardTypeButton2;
    /**
     * Both flags start true, so the maskAction calls at the end of onCreate hide both fields.
     */
    private boolean _isMasked1=true;
    private boolean _isMasked2=true;
    private StrengthBar _strengthBar;
    /**
     * Shared by both fields: set by the two keyboard buttons, read by both mask actions, and
     * stored as the "Keyboard" option by SetupTask.
     */
    private boolean _isDigitKeyboard;

    /**
     * Starts as an empty disposable so onStop can always dispose it, even when no fingerprint
     * encryption was started.
     */
    private Disposable fingerprintDisposable = Disposables.empty();

    /**
     * Runs only when the "TouchID" option is "1" and RxFingerprint reports fingerprint support;
     * called from SetupTask.onPostExecute after DataController already holds the new password.
     */
    private void saveTouchKey(){
        String val=DataController.getInstance().getOption("TouchID");
        if (val.equals("1") && RxFingerprint.isAvailable(this)) {
            // The stored password is split after its third character and the pieces are surrounded
            // by Utils.randomString filler; substring(0,3) needs at least three characters, which
            // the Done checks (minimum four) ensure.
            String paddedPwd = Utils.randomString(30)+DataController.getInstance().getPwd().substring(0,3)+Utils.randomString(20)+DataController.getInstance().getPwd().substring(3)+Utils.randomString(25);

            // Encrypts the padded text with RSA under the "DataVault_Key" name; the two consumers
            // pass the outcome back to onEncryptionResult or onEncryptionError, and the disposable
            // is kept so onStop can stop it.
            fingerprintDisposable = RxFingerprint.encrypt(
                    EncryptionMethod.RSA,
                    this,
                    "DataVault_Key",
                    paddedPwd
                    )
                    .subscribe(new SetupEncryptionConsumer(this), new SetupErrorConsumer(this));

        }
    }
    /**
     * Only AUTHENTICATED saves anything, storing the encrypted token as the "TouchKey" option;
     * HELP just shows the message, and any other result value is ignored.
     */
    void onEncryptionResult(FingerprintEncryptionResult result) throws Exception {
        switch (result.getResult()) {
            case AUTHENTICATED:
                String token = result.getEncrypted();
                DataController.getInstance().updateOption("TouchKey",token);
                break;
            case HELP:
                showMessage(result.getMessage());
                break;
        }
    }
    /**
     * Passes the error to RxFingerprint.keyInvalidated, ignoring its return value, then logs it
     * and shows its message.
     */
    void onEncryptionError(Throwable throwable) {
        RxFingerprint.keyInvalidated(throwable);
        Log.e("ERROR", "encrypt", throwable);
        showMessage(throwable.getMessage());
    }
    /**
     * Used on the change path: the dialog's OK compares the typed text with the plain password
     * held by DataController; a match runs setup(), a mismatch shows the incorrect-password
     * message, and a null stored password shows the database error. Cancel only closes the dialog.
     */
    void confirmPwd() {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                this);

        final EditText input = new EditText(this);
        input.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        TextView message=new TextView(this);
        message.setPadding(40,10,40,20);
        message.setText(getResources().getString(R.string.enter_current_password));
        LinearLayout layout=new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(message);
        layout.addView(input);
            alert.setView(layout);
        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value=DataController.getInstance().getPwd();
                if(value!=null){
                    if(value.equals(input.getText().toString())){
                       setup();
                    }else
                        showMessage(getResources().getString(R.string.incorrect_password));
                }else{
                    showMessage("Database error #1! Please report about this error to Talravio support.");
                }
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
        // Requested after show() so the dialog's input gets the soft keyboard.
        showKeyboard(input);
    }
    void disableTimeOut() {
        DataVaultApp context = (DataVaultApp) getApplication();
        context.disableTimeout();
    }
    void enableTimeOut() {
        DataVaultApp context = (DataVaultApp) getApplication();
        context.enableTimeout();
    }
    /**
     * Both branches set the same input type, text or phone depending on _isDigitKeyboard; only the
     * transformation and icon differ. When masked, PasswordTransformationMethod hides the
     * characters and the "visibility" icon is shown; when unmasked, SingleLineTransformationMethod
     * shows them with the "visibility_off" icon. Theme option "1" picks white icons, anything else
     * black.
     */
    public void maskAction1(){
        if(_isMasked1){
            if (!_isDigitKeyboard)
                _pwdField1.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            else
                _pwdField1.setInputType(InputType.TYPE_CLASS_PHONE| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            _pwdField1.setTransformationMethod(PasswordTransformationMethod.getInstance());

            if(DataController.getInstance().getOption("DisplayTheme").equals("1"))
                _maskButton1.setBackgroundResource(R.drawable.ic_visibility_white_24dp);
            else
                _maskButton1.setBackgroundResource(R.drawable.ic_visibility_black_24dp);
        }else{
            if (!_isDigitKeyboard)
                _pwdField1.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            else
                _pwdField1.setInputType(InputType.TYPE_CLASS_PHONE| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            _pwdField1.setTransformationMethod(SingleLineTransformationMethod.getInstance());

            if(DataController.getInstance().getOption("DisplayTheme").equals("1"))
                _maskButton1.setBackgroundResource(R.drawable.ic_visibility_off_white_24dp);
            else
                _maskButton1.setBackgroundResource(R.drawable.ic_visibility_off_black_24dp);
        }
    }
    /**
     * Same logic as maskAction1, applied to the confirmation field, its mask flag and its button.
     */
    public void maskAction2(){
        if(_isMasked2){
            if (!_isDigitKeyboard)
                _pwdField2.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            else
                _pwdField2.setInputType(InputType.TYPE_CLASS_PHONE| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            _pwdField2.setTransformationMethod(PasswordTransformationMethod.getInstance());

            if(DataController.getInstance().getOption("DisplayTheme").equals("1"))
                _maskButton2.setBackgroundResource(R.drawable.ic_visibility_white_24dp);
            else
                _maskButton2.setBackgroundResource(R.drawable.ic_visibility_black_24dp);
        }else{
            if (!_isDigitKeyboard)
                _pwdField2.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            else
                _pwdField2.setInputType(InputType.TYPE_CLASS_PHONE| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            _pwdField2.setTransformationMethod(SingleLineTransformationMethod.getInstance());

            if(DataController.getInstance().getOption("DisplayTheme").equals("1"))
                _maskButton2.setBackgroundResource(R.drawable.ic_visibility_off_white_24dp);
            else
                _maskButton2.setBackgroundResource(R.drawable.ic_visibility_off_black_24dp);
        }
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a DataController instance the activity finishes before inflating its layout,
        // since every later step reads options through it.
        if(DataController.getInstance()==null){
            finish();
            return;
        }
        setContentView(R.layout.setup);
        Bundle bundle=getIntent().getExtras();
        // The launching intent must carry a "mode" extra; it is read and compared without a null
        // check.
        _mode=bundle.getString("mode");
        // Only first-time setup turns the app timeout off; finishing or cancelling turns it back
        // on.
        if(_mode.equals("setup"))
            disableTimeOut();
        _pwdField1 = (EditText) findViewById(R.id.pwd1);
        _pwdField1.setHint(getResources().getString(R.string.choose_password_hint));
        _pwdField1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Only edits to the first field update the strength bar, recomputed from its full text
        // after each change.
        _pwdField1.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                _strengthBar.changeStatusBarStatus(_pwdField1.getText().toString());
            }

        });
        _pwdField2 = (EditText) findViewById(R.id.pwd2);
        _pwdField2.setHint(getResources().getString(R.string.confirm_password_hint));
        _pwdField2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        hintQuestionField=(EditText)findViewById(R.id.q_field);
        hintQuestionField.setHint(getResources().getString(R.string.hint_question_hint));
        hintQuestionField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        hintAnswerField=(EditText)findViewById(R.id.a_field);
        hintAnswerField.setHint(getResources().getString(R.string.hint_answer_hint));
        hintAnswerField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Prefills the stored hint question so a password change keeps it unless edited.
        String hint=DataController.getInstance().getOption("HintQuestion");
        hintQuestionField.setText(hint, TextView.BufferType.EDITABLE);
        _strengthBar = (StrengthBar)findViewById(R.id.prog);
        _strengthBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        _strengthBar.setProgress(0);
        _strengthBar.setTypeface(_pwdField1.getTypeface(),_pwdField1.getTextSize());
        this._maskButton1=(ImageView)this.findViewById(R.id.maskButton1);
        // Toggles on ACTION_DOWN only and returns true for every event, so one press flips the
        // mask exactly once.
        this._maskButton1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _isMasked1= !_isMasked1;
                    maskAction1();
                }
                return true;
            }
        });
        this._maskButton2=(ImageView)this.findViewById(R.id.maskButton2);
        this._maskButton2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _isMasked2= !_isMasked2;
                    maskAction2();
                }
                return true;
            }
        });
        // Applies the initial masked state and text keyboard to both fields.
        maskAction1();
        maskAction2();
        _keyboardTypeButton1 =(Button)findViewById(R.id.btn1);
        _keyboardTypeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each keyboard button sets the shared flag and reapplies both fields, keeping
                // each field's current mask state.
                _isDigitKeyboard =false;
                maskAction1();
                maskAction2();
            }
        });
        _keyboardTypeButton2 =(Button)findViewById(R.id.btn2);
        _keyboardTypeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                _isDigitKeyboard =true;
                maskAction1();
                maskAction2();
            }
        });
        ActionBar actionBar = getActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    protected void onStop(){
        super.onStop();
        fingerprintDisposable.dispose();
    }
    @Override
    public void onResume(){
        super.onResume();
        _pwdField1.requestFocus();
        showKeyboard(_pwdField1);
        // Requests the soft keyboard again 300 ms later, after the immediate showKeyboard call.
        _pwdField1.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(_pwdField1, 0);
            }
        }, 300);
    }

    /**
     * Back in change mode restores the timeout and returns RESULT_CANCELED; in setup mode the task
     * is only moved to the background, so the activity cannot be closed before a password exists.
     * Returning true consumes the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!_mode.equals("setup")){
                enableTimeOut();
                hideKeyboard(_pwdField1);
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }else
                moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, DONE_ID, 0, "Done")
                .setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Done checks run in order: first field empty, either field empty, fields unequal, length
     * under 4, then length over 16 only when "LogMode" is "0". For example "abc"/"abc" passes the
     * match check but stops at 3 < 4, and a 20-character password is refused only in LogMode "0".
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DONE_ID:
                if(_pwdField1.getText().toString().equals("")){
                    showMessage(getResources().getString(R.string.type_password));
                    return true;
                }if(_pwdField1.getText().toString().equals("") || _pwdField2.getText().toString().equals("")){
                    showMessage(getResources().getString(R.string.confirm_password));
                    return true;
                }if(!_pwdField1.getText().toString().equals(_pwdField2.getText().toString())){
                    showMessage(getResources().getString(R.string.password_not_match));
                    return true;
                }
                int pwdlen=_pwdField1.getText().toString().length();
                if(pwdlen<4){
                    showMessage(getResources().getString(R.string.password_len));
                    return true;
                }
                if(DataController.getInstance().getOption("LogMode").equals("0")){
                    if(pwdlen>16){
                        showMessage("The password must be less 16 characters long!");
                        return true;
                    }
                }
                // Setup mode saves at once; change mode first asks for the current password.
                if(_mode.equals("setup"))
                    setup();
                else
                    confirmPwd();
                break;
            // The action bar home button behaves the same as the Back key.
            case android.R.id.home:
                if(!_mode.equals("setup")){
                    enableTimeOut();
                    hideKeyboard(_pwdField1);
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                }else
                    moveTaskToBack(true);
                break;
            default:
                break;
        }
        return true;
    }
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
    }
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
    /**
     * Passes the first field's text as params[0]; SetupTask also snapshots the fields itself in
     * onPreExecute.
     */
    void setup() {
        try {
            SetupTask task=new SetupTask();
            task.execute(new String[] { _pwdField1.getText().toString() });
        } catch (Exception ex) {
            showMessage("Setup Error:"+ex);
        }
    }
    /**
     * onPreExecute copies the field values on the UI thread and shows a progress dialog,
     * doInBackground writes all options, and onPostExecute (also reached through onCancelled)
     * closes the dialog and either finishes or reports the error.
     */
    private class SetupTask extends AsyncTask<String,Void,Void>{
        private ProgressDialog progressDialog =new ProgressDialog(SetupActivity.this);
        /**
         * Stays null on success; set from the exception message in doInBackground's catch.
         */
        private String error=null;
        private String pwd;
        private String hintQuestion;
        private String hintAnswer;
        protected void onPreExecute() {
            pwd=_pwdField1.getText().toString();
            hintQuestion=hintQuestionField.getText().toString();
            hintAnswer=hintAnswerField.getText().toString();
            progressDialog.setMessage(getResources().getString(R.string.init_database));
            progressDialog.show();
        }
        @Override
        protected void onCancelled(Void result) {
            onPostExecute(result);
        }
        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (error == null) {
                // saveTouchKey runs before finish, while the new password is available from
                // DataController; the timeout is re-enabled afterwards.
                saveTouchKey();
                Intent i = new Intent();
                setResult(Activity.RESULT_OK, i);
                finish();
                enableTimeOut();
                hideKeyboard(_pwdField1);
            } else
                showMessage("SetupActivity:Error:"+error);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // LogMode "0": a digest of the password under the "SHA256" algorithm name is
                // Base64-encoded into "Pwd", DataController gets the password with null key and
                // IV, and "Key" is cleared.
                String log_mode=DataController.getInstance().getOption("LogMode");
                if(log_mode.equals("0")){
                    MessageDigest md = MessageDigest.getInstance("SHA256");
                    byte[] bytes=md.digest(params[0].getBytes());
                    String hashC=new String(Base64.encode(bytes));
                    DataController.getInstance().setPwd(pwd,null,null);
                    // Setup initialises the database before storing "Pwd"; a change stores the new
                    // "Pwd" first and then calls changePwd.
                    if(_mode.equals("setup")){
                        DataController.getInstance().initDatabase();
                        DataController.getInstance().updateOption("Pwd",hashC);
                    }else{
                        DataController.getInstance().updateOption("Pwd",hashC);
                        DataController.getInstance().changePwd();
                    }
                    DataController.getInstance().updateOption("Key","");
                }else{
                    //Encryption
                    SecureRandom random = new SecureRandom();
                    // Other modes: a fresh 32-byte salt and 16-byte IV from SecureRandom are
                    // stored Base64-encoded as "salt" and "iv", "IterationCount" is written as
                    // "2000", and the key is derived with AES.NEW_ITERATION_COUNT.
                    byte[] salt = new byte[32];
                    random.nextBytes(salt);
                    String p=new String(Base64.encode(salt));
                    DataController.getInstance().updateOption("salt",p);
                    byte[] iv = new byte[16];
                    random.nextBytes(iv);
                    String piv=new String(Base64.encode(iv));
                    DataController.getInstance().updateOption("iv",piv);
                    DataController.getInstance().updateOption("IterationCount", "2000");
                    byte[] key = AES.getKey(pwd, salt, AES.NEW_ITERATION_COUNT);
                    // Uses the first and last characters, so "secret1" gives "s1"; this is encoded
                    // with the password, key and IV into the "Key" option.
                    String pwdhash=pwd.substring(0,1)+pwd.substring(pwd.length()-1);
                    DataController.getInstance().updateOption("Key",AES.encode(pwdhash,pwd, key, iv));
                    // DataController receives the password, key and IV before initDatabase or
                    // changePwd runs; "Pwd" is then cleared.
                    DataController.getInstance().setPwd(pwd,key,iv);
                    if(_mode.equals("setup"))
                        DataController.getInstance().initDatabase();
                    else
                        DataController.getInstance().changePwd();
                    DataController.getInstance().updateOption("Pwd","");
                }
                // The hint question is always saved; an empty answer is stored as an empty string.
                DataController.getInstance().updateOption("HintQuestion", hintQuestion);
                if(hintAnswer.equals("")){
                    DataController.getInstance().updateOption("HintAnswer", "");
                }else{
                    // Otherwise the IV and salt are read back from the stored options.
                    byte[] iv=Base64.decode(DataController.getInstance().getOption("iv"));
                    byte[] salt=Base64.decode(DataController.getInstance().getOption("salt"));
                    if(log_mode.equals("0")){
                        // LogMode "0" encodes the answer with null key and IV; other modes derive
                        // a key from the answer and the stored salt and use the stored IV.
                        String pwdhash_default=AES.encode(pwd,hintAnswer, null, null);
                        DataController.getInstance().updateOption("HintAnswer", pwdhash_default);
                    }else{
                        String hint=AES.encode(pwd,hintAnswer, AES.getKey(hintAnswer,salt,AES.NEW_ITERATION_COUNT), iv);
                        DataController.getInstance().updateOption("HintAnswer", hint);
                    }
                }
                // Stores the keyboard choice as "1" for phone digits and "0" for text.
                DataController.getInstance().updateOption("Keyboard",_isDigitKeyboard?"1":"0");
            } catch (Exception ex) {
                // The exception message is kept and the task cancelled, so onCancelled shows it
                // instead of finishing.
                error=ex.getMessage();
                cancel(true);
            }
            return null;
        }
    }
}
