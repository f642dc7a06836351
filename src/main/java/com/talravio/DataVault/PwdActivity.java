/*
 * Unlock screen for the vault: the typed password, or one recovered through a fingerprint prompt,
 * is checked against values stored as DataController options, and a match loads the database and
 * finishes with RESULT_OK. The image, the OK button and the keyboard's Done or Enter key each
 * start a LoginTask. LoginTask derives a key off the UI thread when LogMode is "1", then checks
 * the password on the UI thread, either by decrypting the stored Key or by comparing a SHA-256
 * hash with the stored Pwd. Failed attempts are counted in the Att option, and going past MaxAtt
 * wipes the data. After a successful login with fingerprint sign-in on and no stored TouchKey, the
 * password is padded, encrypted through the fingerprint library and saved as TouchKey for the next
 * launch.
 */
package com.talravio.DataVault;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zenrotia.rxfingerprint.EncryptionMethod;
import com.zenrotia.rxfingerprint.RxFingerprint;
import com.zenrotia.rxfingerprint.data.FingerprintDecryptionResult;
import com.zenrotia.rxfingerprint.data.FingerprintEncryptionResult;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.security.MessageDigest;

public class PwdActivity extends Activity implements OnClickListener, Animation.AnimationListener {
	private Button       _okButton, _hintButton, _helpButton, _keyboardTypeButton1, _keyboardTypeButton2;
	private EditText     _pwdField1;
	private ImageView    _vaultImage, _maskButton;
	/**
	 * _isMasked is flipped on every maskAction call, and the text is hidden on the call that finds
	 * it true. _isDigitKeyboard chooses between the phone-style and the full text keyboard and is
	 * saved as the Keyboard option after a correct login.
	 */
	private boolean      _isMasked, _isDigitKeyboard;
	private Animation    _animation;

	/**
	 * Starts as an empty Disposable so onStop can dispose it even when no fingerprint request was
	 * made.
	 */
	private Disposable fingerprintDisposable = Disposables.empty();

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		// Every later step reads options from the DataController singleton, so without it the
		// screen closes at once.
		if (DataController.getInstance() == null) {
			finish ();
			return;
		}

		// FLAG_SECURE keeps the window out of screenshots and the recent-apps thumbnail when the
		// ScreenCapture option is "1".
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && DataController.getInstance().getOption("ScreenCapture").equals("1")) {
			getWindow().setFlags (LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		}

		// The theme has to be set before setContentView so the inflated views use it.
		if (DataController.getInstance().getOption ("DisplayTheme").equals("1")) setTheme (android.R.style.Theme_DeviceDefault);
		else setTheme (android.R.style.Theme_DeviceDefault_Light_DarkActionBar);

		setContentView (R.layout.pwd);
		_vaultImage = (ImageView)findViewById(R.id.img);
		_vaultImage.setOnTouchListener(new OnTouchListener() {
			@Override
			public  boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						new LoginTask().execute();
					}
					catch (Exception e) {
						showMessage("Login Error:" + e);
					}
				}
				return true;
			}
		});

		_animation = AnimationUtils.loadAnimation (this, R.anim.pwd);
		_animation.setAnimationListener (this);

		_pwdField1 = (EditText) findViewById (R.id.pwd1);
		_pwdField1.setImeOptions (EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
		_pwdField1.setOnEditorActionListener (new OnEditorActionListener () {
			@Override
			public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
				// The Enter key also starts a login, so hardware keyboards work as well as the
				// soft Done action.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					try {
						new LoginTask().execute();
					}
					catch (Exception e) {
						showMessage("Login Error:" + e);
					}
					return true;
				}
				return false;
			}
		});

		_okButton = (Button)findViewById (R.id.ok_button);
		_okButton.setOnClickListener (new View.OnClickListener () {
			public void onClick (View v) {
				try {
					new LoginTask().execute();
				}
				catch (Exception e) {
					showMessage ("Login Error:" + e);
				}
			}
		});

		_maskButton = (ImageView)findViewById (R.id.maskButton);
		_maskButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public  boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					maskAction();
				}
				return true;
			}
		});

		_hintButton = (Button) findViewById(R.id.btn1);
		_hintButton.setOnClickListener(new OnClickListener() {
			public void onClick (View v) { hintAction(); }
		});

		_helpButton = (Button) findViewById(R.id.btn2);
		_helpButton.setOnClickListener (new OnClickListener() {
			public void onClick (View v) {
				Intent intent = new Intent (PwdActivity.this, WebActivity.class);
				intent.putExtra ("url", "http://www.vendor.example/help/android/user-guide.html");
				startActivity(intent);
			}
		});

		// A missing or non-"1" Keyboard option gives the full text keyboard.
		String digitKeyboard = DataController.getInstance ().getOption("Keyboard");
		if (digitKeyboard!=null && digitKeyboard.equals ("1")) _isDigitKeyboard = true;
		else _isDigitKeyboard = false;

		// A missing MaskPwd option counts as masked. With _isMasked true, the maskAction call
		// below hides the text and leaves the flag false.
		String maskPwd = DataController.getInstance().getOption ("MaskPwd");
		if (maskPwd != null) _isMasked = (maskPwd.equals("1")) ? true : false;
		else _isMasked = true;
		maskAction ();
		_pwdField1.requestFocus ();
		showKeyboard (_pwdField1);

		Button button = (Button) findViewById(R.id.btn1);
		button.setPaintFlags(button.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

		button = (Button) findViewById(R.id.btn2);
		button.setPaintFlags(button.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

		// The fingerprint prompt appears only when fingerprint sign-in is on, an encrypted
		// TouchKey is already stored and the device supports fingerprints. The dialog's Cancel
		// button only closes the dialog.
		if (DataController.getInstance().getOption("TouchID").equals("1") && !DataController.getInstance().getOption("TouchKey").isEmpty() && RxFingerprint.isAvailable(this)) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle (getResources().getString (R.string.sign_in));
			dialog.setMessage ("\n" + getResources().getString (R.string.confirm) + "\n");
			dialog.setIcon(R.drawable.ic_fp_40px);
			dialog.setButton(getResources().getString (R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface thisDialog, int which) { }
			});

			String keyString = DataController.getInstance().getOption("TouchKey");
			dialog.show();
			// The dialog is passed to the result and error handlers so onDecryptionResult and
			// onDecryptionError can close it.
			fingerprintDisposable = RxFingerprint.decrypt(EncryptionMethod.RSA, this, "DataVault_Key", keyString)
					.subscribe(new PwdActivityResultConsumer(this, dialog), new PwdActivityDialogErrorConsumer(this, dialog));
		}
		_keyboardTypeButton1 = (Button)findViewById (R.id.btn3);
		_keyboardTypeButton1.setOnClickListener ( new OnClickListener () {
			public void onClick (View v) {
				_isDigitKeyboard = false;
				_isMasked = !_isMasked; // maskAction flips the mask: flip it back so only the keyboard changes
				PwdActivity.this.maskAction();
			}
		});

		_keyboardTypeButton2 = (Button)findViewById(R.id.btn4);
		_keyboardTypeButton2.setOnClickListener (new OnClickListener () {
			public void onClick (View v) {
				_isDigitKeyboard = true;
				_isMasked = !_isMasked;
				PwdActivity.this.maskAction ();
			}
		});

		ActionBar ab = getActionBar();
		if (ab!= null) {
			ab.setDisplayShowHomeEnabled (false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				ab.setBackgroundDrawable(new ColorDrawable(0xff000000));
		}
	} /// onCreate

	/**
	 * Only an AUTHENTICATED result fills the field and starts a login. Every other result leaves
	 * the dialog open.
	 */
	void onDecryptionResult(AlertDialog dialog, FingerprintDecryptionResult result) {
		switch (result.getResult()) {
			case AUTHENTICATED: {
				// Layout written by saveTouchKey is 30 random chars, the first 3 password chars,
				// 20 random chars, the rest of the password, then 25 random chars. For "secret1"
				// that is 82 chars: substring(30,33) gives "sec" and substring(53,57) gives
				// "ret1".
				final String value = result.getDecrypted();

				// the stored password is embedded between random padding
				String password = value.substring(30,33) + value.substring(53,value.length() - 25);
				if( value != null )
				{

					dialog.cancel();

                    _pwdField1.setText(password);

					hideKeyboard(_pwdField1);
					try {
						new LoginTask().execute();
					}
					catch (Exception e) {
						showMessage ("Login Error:" + e);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * TouchKey is cleared here, so the next launch skips the fingerprint prompt, and saveTouchKey
	 * re-encrypts the password after the next password login.
	 */
	void onDecryptionError(AlertDialog dialog, Throwable throwable) throws Exception {
		RxFingerprint.keyInvalidated(throwable);
		Log.e("ERROR", "decrypt", throwable);
		dialog.cancel();

		DataController.getInstance().updateOption("TouchKey", "");

		showMessage("Error " + throwable.getMessage());
	}

	/**
	 * Both branches set the same input type. Only the transformation method decides whether
	 * characters are shown, and the icon reflects the state after the call. Callers that want to
	 * change only the keyboard flip _isMasked first so this call restores the current mask.
	 */
	public void maskAction () {
		if (_isMasked) {
			_isMasked = false;
			if (!_isDigitKeyboard) _pwdField1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			else _pwdField1.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_PHONE);
			_pwdField1.setTransformationMethod (PasswordTransformationMethod.getInstance());
			if (DataController.getInstance().getOption ("DisplayTheme").equals("1")) _maskButton.setBackgroundResource(R.drawable.ic_visibility_white_24dp);
			else _maskButton.setBackgroundResource(R.drawable.ic_visibility_black_24dp);
		}
		else {
			_isMasked = true;
			if (!_isDigitKeyboard) _pwdField1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			else _pwdField1.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_PHONE);
			_pwdField1.setTransformationMethod (SingleLineTransformationMethod.getInstance());
			if (DataController.getInstance().getOption ("DisplayTheme").equals("1")) _maskButton.setBackgroundResource(R.drawable.ic_visibility_off_white_24dp);
			else _maskButton.setBackgroundResource(R.drawable.ic_visibility_off_black_24dp);
		}
	}

	public void hintAction () {
		// An empty HintAnswer means no hint is set, so a message is shown instead of opening
		// HintActivity.
		if (DataController.getInstance().getOption ("HintAnswer").equals ("")) {
			showMessage (getResources().getString(R.string.no_hint));
		}
		else {
			startActivity (new Intent (this, HintActivity.class));
		}
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		_pwdField1.setVisibility (View.VISIBLE);
		_okButton.setVisibility (View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
		_pwdField1.setVisibility (View.INVISIBLE);
		_okButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationStart (Animation arg0) {
		// The field and OK button stay hidden while the animation runs and reappear in
		// onAnimationEnd.
		_pwdField1.setVisibility (View.INVISIBLE);
		_okButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick (View arg0) { maskAction(); }

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Back sends the whole task to the background rather than finishing, so the screen cannot
		// be dismissed without logging in.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			moveTaskToBack (true);
			return true;
		}
		return super.onKeyDown (keyCode, event);
	}

	@Override
	public void onPause() {
		// Pause time is recorded on the application after super.onPause, and the application is
		// then suspended. onResume resumes it.
		closeDialog();
		super.onPause();
		((DataVaultApp) this.getApplication()).setPauseTime (System.currentTimeMillis ());
		((DataVaultApp)this.getApplication()).suspend ();
	}

	@Override
	public void onResume() {
		super.onResume();
		((DataVaultApp) this.getApplication()).resume ();

		_pwdField1.requestFocus ();
		showKeyboard (_pwdField1);
		// A second keyboard request 300 ms later follows the immediate one in case the first
		// arrives before the field can take input.
		_pwdField1.postDelayed( new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager= (InputMethodManager) PwdActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput (_pwdField1, 0);
			}
		}, 300);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends any pending fingerprint encrypt or decrypt request when the screen is no longer
		// visible.
		fingerprintDisposable.dispose();

 	}

	private void closeDialog() {
	}

	/**
	 * The order of steps is onPreExecute on the UI thread, doInBackground on a worker thread, then
	 * onPostExecute or onCancelled back on the UI thread. onLogin runs only in that last step
	 * because it touches views and shows dialogs.
	 */
	private class LoginTask extends AsyncTask <String, Void, Void > {
		private String pwd, error = null;
		private byte[] _key = null;

		@Override
		protected void onPreExecute () {
			// The password is read here because views must not be read from doInBackground.
			pwd = _pwdField1.getText().toString ();
		}

		@Override
		protected Void doInBackground (String... arg0) {
			try {
				// Key derivation runs only in LogMode "1". It passes the typed password, the
				// stored Base64 salt and the IterationCount option to AES.getKey and keeps the
				// result in _key for onLogin.
				if (DataController.getInstance().getOption("LogMode").equals("1")) {
					int iterationCount = Integer.parseInt(DataController.getInstance().getOption("IterationCount"));
					byte[] salt = Base64.decode(DataController.getInstance().getOption("salt"));
					_key = AES.getKey(pwd, salt, iterationCount);
				}
			}
			catch (Exception e) {
				error = e.getMessage ();
				// A derivation failure cancels the task, and onCancelled forwards to
				// onPostExecute, so the recorded error is shown instead of a login attempt.
				cancel (true);
			}
			return null;
		}

		void onLogin () {
			try {
				int attempt = 0;
				// A missing or blank Att option counts as zero previous failures. A non-numeric
				// value throws and lands in the outer catch.
				String attemptString = DataController.getInstance().getOption ("Att");
				if (attemptString!=null && !attemptString.trim ().equals("")) attempt = Integer.parseInt (attemptString);

				if (DataController.getInstance ().getOption ("LogMode").equals("1")) {
					byte[] ivbytes = Base64.decode (DataController.getInstance ().getOption ("iv"));
					String keyString = DataController.getInstance ().getOption ("Key");
					if (keyString.isEmpty()) throw new Exception ("Password hash not found!");

					try {
						// The stored Key is decoded with the typed password, the derived key and
						// the stored IV. The password is accepted when the result starts with its
						// first character and ends with its last. Any exception here, including
						// substring on an empty field, counts as a wrong password.
						String check = AES.decode(keyString, _pwdField1.getText ().toString (), _key, ivbytes);
						if  (check.startsWith(_pwdField1.getText ().toString ().substring (0,1)) &&
								check.endsWith(_pwdField1.getText ().toString ().substring (_pwdField1.getText ().toString ().length () - 1))) {
							DataController.getInstance ().setPwd (_pwdField1.getText().toString(), _key, ivbytes);
							correctLogin ();
						}
						else {
							incorrectLogin (attempt);
						}
					}
					catch (Exception e) {
						incorrectLogin (attempt);
					}
				}
				else {
					// The other mode hashes the typed text's default-charset bytes with SHA-256,
					// Base64-encodes the digest and compares the string with the stored Pwd
					// option. No key or IV is handed to setPwd.
					MessageDigest md = MessageDigest.getInstance ("SHA256");
					String encodedPassword = new String (Base64.encode (md.digest (_pwdField1.getText ().toString ().getBytes())));
					String keyString = DataController.getInstance ().getOption ("Pwd");
					if (keyString.isEmpty()) throw new Exception ("SHA not found!");

					if (keyString.equals (encodedPassword)) {
						DataController.getInstance ().setPwd (_pwdField1.getText ().toString (), null, null);
						correctLogin ();
					}
					else {
						incorrectLogin (attempt);
					}
				}
			}
			catch (Exception e) {
				showMessage ("PwdActivity Error: " + e.getMessage ());
			}
		} /// onLogin

		@Override
		protected void onCancelled (Void result) {
			// Forwarding lets a cancelled task report its error through the same path as a
			// finished one.
			onPostExecute (result);
		}

		@Override
		protected void onPostExecute (Void result) {
			closeDialog ();
			if (error == null) onLogin ();
			else showMessage ("PasswordActivity:Error:" + error);
		}
	}

	/**
	 * Att is reset and the keyboard choice saved before the database loads. saveTouchKey runs
	 * last, after finish, so it reads the password already set by setPwd.
	 */
	private void correctLogin () throws Exception {
		hideKeyboard (_pwdField1);
		DataController.getInstance().updateOption ("Att", "0");
		DataController.getInstance().updateOption ("Keyboard", (_isDigitKeyboard) ? "1" : "0");
		DataController.getInstance().loadDatabase ();
		setResult (RESULT_OK, new Intent());

		finish ();
		enableTimeOut ();
		saveTouchKey();
	}

	/**
	 * MaxAtt defaults to 10. With MaxAtt 10 and Att 8, attempt becomes 9 and "1" remaining attempt
	 * is shown. Att 9 gives 10, which shows the last-try message. Att 10 gives 11, which clears
	 * the credentials, wipes the data and exits before Att is saved.
	 */
	private void incorrectLogin (int attempt) throws Exception {
		_pwdField1.setText ("");

		int maxAttemptsAllowed = 10;
		String maxAttemptsString = DataController.getInstance().getOption ("MaxAtt");
		if (maxAttemptsString!=null && !maxAttemptsString.trim().equals("")) maxAttemptsAllowed = Integer.parseInt (maxAttemptsString);
		++attempt;

		if (attempt < maxAttemptsAllowed) {
			showMessage (getResources().getString (R.string.incorrect_password) +  ", "  +((maxAttemptsAllowed-(attempt)) + " "+getResources().getString (R.string.attempt_remain)));
		}
		else if (attempt == maxAttemptsAllowed) {
			showMessage (getResources().getString (R.string.pwd_last_try));
		}
		else {
			DataController.getInstance().updateOption ("Att", "0");
			DataController.getInstance().updateOption ("Pwd", "");
			DataController.getInstance().updateOption ("Key", "");
			DataController.getInstance().wipe ();
			System.exit (0);
		}
		// The new count is stored after each message, so the limit still holds after the app is
		// restarted.
		DataController.getInstance().updateOption ("Att", "" + attempt);
	}

	void disableTimeOut () {
		((DataVaultApp)getApplication()).disableTimeout();
	}

	void enableTimeOut () {
		((DataVaultApp)getApplication()).enableTimeout();
	}

	public void hideKeyboard (EditText e) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService (Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.restartInput (e);
		inputMethodManager.hideSoftInputFromWindow (e.getWindowToken (), 0);
	}

	public void showKeyboard (EditText e) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// restartInput makes the keyboard pick up the current input type, and the soft keyboard is
		// forced only when no hardware keyboard is exposed.
		inputMethodManager.restartInput(e);
		if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			inputMethodManager.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
	}

	void showMessage (String str) {
		// Each call builds a new dialog whose OK button only closes it.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle ("DataVault");
		dialog.setMessage(str);
		dialog.setIcon (R.drawable.appicon);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { }
		});

		dialog.show();
	}

	private void saveTouchKey() {
		String keyInMemory = DataController.getInstance().getOption("TouchKey");
		// Encryption is set up only once: when TouchKey already holds a value, nothing is written
		// again.
		if (DataController.getInstance().getOption("TouchID").equals("1") && keyInMemory.isEmpty() && RxFingerprint.isAvailable(this)) {
			// The padding layout matches the substring offsets in onDecryptionResult. The password
			// needs at least 3 characters for substring(0,3).
			String paddedPwd = Utils.randomString(30) + DataController.getInstance().getPwd().substring(0,3) + Utils.randomString(20) + DataController.getInstance().getPwd().substring(3) + Utils.randomString(25);
			fingerprintDisposable = RxFingerprint.encrypt(EncryptionMethod.RSA, this, "DataVault_Key", paddedPwd)
					.subscribe(new PwdActivityEncryptionConsumer(this), new PwdActivityErrorConsumer(this));
		}
	}

	/**
	 * Only AUTHENTICATED stores the encrypted string as TouchKey. FAILED and HELP only show a
	 * message, and any other result is ignored.
	 */
	void onEncryptionResult(FingerprintEncryptionResult result) throws Exception {
		switch (result.getResult()) {
			case AUTHENTICATED: {
				String keyString = result.getEncrypted();
				DataController.getInstance().updateOption("TouchKey", keyString);
				break;
			}
			case FAILED: {
				showMessage("Fingerprint not recognized, try again!");
				break;
			}
			case HELP: {
				showMessage(result.getMessage());
				break;
			}
		}
	}

	void onEncryptionError(Throwable throwable) {
		// Unlike a decryption error, an encryption error leaves TouchKey as it was and only logs
		// and shows the message.
		RxFingerprint.keyInvalidated(throwable);
		Log.e("ERROR", "encrypt", throwable);
		showMessage(throwable.getMessage());
	}
}
