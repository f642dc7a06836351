/*
 * Shows one of three preference screens (search, security or display), chosen by the "mode" intent
 * extra, and saves each change immediately through DataController's option store. Each fragment
 * fills its controls from the stored options when it is created, then attaches listeners that
 * write the new value back. On leaving through Back or the Up arrow, the activity pushes the
 * stored LockTime and TimeOut values into the application object and returns RESULT_OK. The
 * security screen can start fingerprint encryption of the current password; its pending
 * subscription sits in a static field that is disposed when the activity stops.
 */
package com.talravio.DataVault;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.zenrotia.rxfingerprint.EncryptionMethod;
import com.zenrotia.rxfingerprint.RxFingerprint;
import com.zenrotia.rxfingerprint.data.FingerprintEncryptionResult;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

/**
 * Show the preferences screen activity
 */
public class PreferencesActivity extends MyActivity {
	/**
	 * Static and shared by every instance. It is the subscription to the pending fingerprint
	 * encryption, and it starts as an empty Disposable so onStop can dispose it safely even if
	 * encryption was never started.
	 */
	static Disposable fingerprintDisposable = Disposables.empty();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Mode "0" selects the search screen and "1" the security screen. Any other value falls
		// through to the display screen.
		if (extras.getString("mode").equals("0")) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SearchSettingsFragment()).commit();
			setTitle(getResources().getString(R.string.search_settings));
		}
		else if (extras.getString("mode").equals("1")) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SecuritySettingsFragment()).commit();
			setTitle(getResources().getString(R.string.security_settings));
		}
		else {
			getFragmentManager().beginTransaction().replace(android.R.id.content, new DisplaySettingsFragment()).commit();
			setTitle(getResources().getString(R.string.display_settings));
		}

		// Show the Up button in the action bar.
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The stored LockTime is multiplied by 1000 before it is handed to the app, so a
			// stored "30" becomes 30000.
			int mLockTime = Integer.parseInt(DataController.getInstance().getOption("LockTime"));
			((DataVaultApp) getApplication()).setLockTime(mLockTime * 1000);
			String mTout = DataController.getInstance().getOption("TimeOut");
			// TimeOut is applied only when it is non-empty, so an empty option leaves the app's
			// current timeout unchanged.
			if (mTout != null && !mTout.equals(""))
				((DataVaultApp) getApplication()).setTimeout(Integer.parseInt(mTout));			
			// Returning RESULT_OK lets the calling screen know the settings screen closed
			// normally. Returning true consumes Back, so the default back handling does not run as
			// well.
			setResult(RESULT_OK, new Intent());
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Repeats the Back-key steps, so the Up arrow applies LockTime and TimeOut the
				// same way before finishing.
				int mLockTime = Integer.parseInt(DataController.getInstance().getOption("LockTime"));
				((DataVaultApp) getApplication()).setLockTime(mLockTime * 1000);
				String mTout = DataController.getInstance().getOption("TimeOut");
				if (mTout != null && !mTout.equals(""))
					((DataVaultApp) getApplication()).setTimeout(Integer.parseInt(mTout));			
				setResult(RESULT_OK, new Intent());
				finish();
				break;
		}

		// Every menu item is reported as handled, including ids other than home, so none reach the
		// superclass.
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels any fingerprint encryption still waiting for a finger. Its result then never
		// reaches onEncryptionResult, and TouchKey is not written.
		fingerprintDisposable.dispose();
	}

	/**
	 * This fragment shows the search preferences.
	 */
	@SuppressWarnings("deprecation")
	public static class SearchSettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.search_preferences);

			SwitchPreference myPref = (SwitchPreference) findPreference("search_caption_key");
			// A stored "0" shows the switch off, and any other value shows it on. The listener
			// writes "1" or "0" from the switch's boolean; the other four search switches below
			// follow the same pattern.
			if (DataController.getInstance().getOption("SearchInCaption").equals("0"))
				myPref.setChecked(false);
			else
				myPref.setChecked(true);
			myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("SearchInCaption", Boolean.parseBoolean(newValue.toString()) ? "1" : "0");
					} catch (Exception ex) {
						// Do nothing
					}

					// Returning true accepts the change, so the switch flips even if the option
					// update threw and was swallowed.
					return true;
				}
			});

			myPref = (SwitchPreference) findPreference("search_labels_key");
			if (DataController.getInstance().getOption("SearchInLabels").equals("0"))
				myPref.setChecked(false);
			else
				myPref.setChecked(true);
			myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("SearchInLabels", Boolean.parseBoolean(newValue.toString()) ? "1" : "0");
					} catch (Exception ex) {
						// Do nothing
					}

					return true;
				}
			});

			myPref = (SwitchPreference) findPreference("search_fields_key");
			if (DataController.getInstance().getOption("SearchInValues").equals("0"))
				myPref.setChecked(false);
			else
				myPref.setChecked(true);
			myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("SearchInValues", Boolean.parseBoolean(newValue.toString()) ? "1" : "0");
					} catch (Exception ex) {
						// Do nothing
					}

					return true;
				}
			});

			myPref = (SwitchPreference) findPreference("search_memo_key");
			if (DataController.getInstance().getOption("SearchInMemo").equals("0"))
				myPref.setChecked(false);
			else
				myPref.setChecked(true);
			myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("SearchInMemo", Boolean.parseBoolean(newValue.toString()) ? "1" : "0");
					} catch (Exception ex) {
						// Do nothing
					}

					return true;
				}
			});

			myPref = (SwitchPreference) findPreference("quick_search_key");
			if (DataController.getInstance().getOption("QuickSearch").equals("0"))
				myPref.setChecked(false);
			else
				myPref.setChecked(true);
			myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("QuickSearch", Boolean.parseBoolean(newValue.toString()) ? "1" : "0");
					} catch (Exception ex) {
						// Do nothing
					}

					return true;
				}
			});
		}
	}

	/**
	 * This fragment shows the security preferences.
	 */
	@SuppressWarnings("deprecation")
	public static class SecuritySettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.security_preferences);

			// Use the TimeOut as dynamic list
			String[] myTimeOut = new String[11];
			// Index 0 is the "disabled" label, and indices 1 to 10 read "1 min" to "10 min". Only
			// the labels are set here, so the stored values are whatever entry values the XML
			// resource gives this list.
			myTimeOut[0] = getResources().getString(R.string.disabled_option);
			for (int i = 1; i < myTimeOut.length; i++)
				myTimeOut[i] = i + " " + getResources().getString(R.string.min_option);
			ListPreference lp = (ListPreference) findPreference("timeoutKey");
			lp.setEntries(myTimeOut);
			// Selects the list item whose entry value equals the stored TimeOut string.
			lp.setValue(DataController.getInstance().getOption("TimeOut"));
			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("TimeOut", newValue.toString());
					} catch (Exception ex) {
						// Do nothing
					}

					return true;
				}
			});

			// Seven labels, from 5 seconds to 10 minutes. The matching entry values come from the
			// preference resource, because setEntryValues is not called for this list.
			String[] myLockTime = new String[7];
			myLockTime[0] = "5 " + getResources().getString(R.string.sec_option);
			myLockTime[1] = "10 " + getResources().getString(R.string.sec_option);
			myLockTime[2] = "30 " + getResources().getString(R.string.sec_option);
			myLockTime[3] = "1 " + getResources().getString(R.string.min_option);
			myLockTime[4] = "2 " + getResources().getString(R.string.min_option);
			myLockTime[5] = "5 " + getResources().getString(R.string.min_option);
			myLockTime[6] = "10 " + getResources().getString(R.string.min_option);

			lp = (ListPreference) findPreference("lockKey");
			lp.setEntries(myLockTime);
			lp.setValue(DataController.getInstance().getOption("LockTime"));
			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("LockTime", newValue.toString());
					} catch (Exception ex) {
						// Do nothing
					}

					return true;
				}
			});

			lp = (ListPreference) findPreference("maxAttemptsKey");
			// Labels and values are identical, "3" to "10", so the stored MaxAtt string is exactly
			// the number shown.
			lp.setEntries(new String[]{"3", "4", "5", "6", "7", "8", "9", "10"});
			lp.setEntryValues(new String[]{"3", "4", "5", "6", "7", "8", "9", "10"});
			lp.setValue(DataController.getInstance().getOption("MaxAtt"));
			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("MaxAtt", newValue.toString());
					} catch (Exception ex) {
						// Do nothing
					}

					return true;
				}
			});

			lp = (ListPreference) findPreference("maxHintAttemptsKey");
			lp.setEntries(new String[]{"3", "4", "5", "6", "7", "8", "9", "10"});
			lp.setEntryValues(new String[]{"3", "4", "5", "6", "7", "8", "9", "10"});
			lp.setValue(DataController.getInstance().getOption("MaxHintAtt"));
			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("MaxHintAtt", newValue.toString());
					} catch (Exception ex) {
						// Do nothing
					}

					return true;
				}
			});

			SwitchPreference myPref = (SwitchPreference) findPreference("mask_key");
			if (DataController.getInstance().getOption("MaskPwd").equals("0"))
				myPref.setChecked(false);
			else
				myPref.setChecked(true);
			myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("MaskPwd", Boolean.parseBoolean(newValue.toString()) ? "1" : "0");
					} catch (Exception ex) {
						// Do nothing
					}

					return true;
				}
			});

			myPref = (SwitchPreference) findPreference("screen_capture_key");
			// This option is inverted. A stored "1" shows the switch off, and turning the switch
			// on stores "0".
			if (DataController.getInstance().getOption("ScreenCapture").equals("1"))
				myPref.setChecked(false);
			else
				myPref.setChecked(true);
			myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						DataController.getInstance().updateOption("ScreenCapture", Boolean.parseBoolean(newValue.toString()) ? "0" : "1");
						// Recreating the activity rebuilds the screen, so the new capture setting
						// takes effect on the visible window.
						getActivity().recreate();
					} catch (Exception ex) {
						// Do nothing
					}

					return true;
				}
			});

			SwitchPreference myTouchPref = (SwitchPreference) findPreference("touch_id_key");
			if (DataController.getInstance().getOption("TouchID").equals("0"))
				myTouchPref.setChecked(false);
			else
				myTouchPref.setChecked(true);
			myTouchPref.setOnPreferenceChangeListener(new FingerprintEncryptionHandler());

			// The touch switch is enabled only when RxFingerprint reports fingerprint support. The
			// handler checks isEnabled, so it ignores changes on a disabled switch.
			if (RxFingerprint.isAvailable(getActivity())) {
				myTouchPref.setEnabled(true);
			}
			else {
				myTouchPref.setEnabled(false);
			}
		}

		/**
		 * Handles the fingerprint switch. Turning it off clears the key, and turning it on starts
		 * RSA encryption under the key alias "DataVault_Key". The result arrives later, through
		 * onEncryptionResult or onEncryptionError.
		 */
		class FingerprintEncryptionHandler implements Preference.OnPreferenceChangeListener {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					if (preference.isEnabled()) {
						// TouchID is written before the fingerprint result arrives. Turning it
						// off clears TouchKey, so while it is on TouchKey is either this
						// password's key or empty, which the next sign-in fills.
						DataController.getInstance().updateOption("TouchID", Boolean.parseBoolean(newValue.toString()) ? "1" : "0");
						if (!Boolean.parseBoolean(newValue.toString())) {
							DataController.getInstance().updateOption("TouchKey", "");
							return true;
						}
						// The password is split after its third character and surrounded by three
						// runs from Utils.randomString, called with 30, 20 and 25. The layout is
						// random(30) + pwd[0..3) + random(20) + pwd[3..] + random(25).
						StringBuilder sb = new StringBuilder(Utils.randomString(30));
						sb.append(DataController.getInstance().getPwd().substring(0, 3));
						sb.append(Utils.randomString(20));
						sb.append(DataController.getInstance().getPwd().substring(3));
						sb.append(Utils.randomString(25));
						// The new subscription replaces the static field without disposing the
						// previous one first.
						fingerprintDisposable = RxFingerprint.encrypt(EncryptionMethod.RSA, getActivity(), "DataVault_Key", sb.toString())
								.subscribe(new SecuritySettingsEncryptionConsumer(this), new SecuritySettingsErrorConsumer(this));
					}
				} catch (Exception ex) {
					// Do nothing
				}

				// Returns true whether or not encryption started, so the switch always shows the
				// new state.
				return true;
			}

			/**
			 * Only AUTHENTICATED stores anything: the encrypted text becomes TouchKey. FAILED and
			 * HELP show a dialog and leave TouchKey as it was, and any other result is ignored.
			 */
			void onEncryptionResult(FingerprintEncryptionResult result) throws Exception {
				switch (result.getResult()) {
					case AUTHENTICATED:
						String encrypted = result.getEncrypted();
						DataController.getInstance().updateOption("TouchKey", encrypted);
						break;
					case FAILED:
						// This message is a fixed English string, unlike the screen titles, which
						// come from resources.
						showMessage("Fingerprint not recognized, try again!");
						break;
					case HELP:
						showMessage(result.getMessage());
						break;
				}
			}

			void onEncryptionError(Throwable throwable) {
				// The boolean returned by keyInvalidated is not used. Every error is logged and
				// shown the same way, whatever its cause.
				RxFingerprint.keyInvalidated(throwable);
				Log.e("ERROR", "encrypt", throwable);
				showMessage(throwable.getMessage());
			}

			void showMessage(String msg) {
				AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				alert.setTitle("DataVault");
				alert.setMessage(msg);
				alert.setIcon(R.drawable.appicon);
				// The OK handler is empty. The dialog's own button handling dismisses it.
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
		}
	}

	/**
	 * This fragment shows the display preferences.
	 */
	@SuppressWarnings("deprecation")
	public static class DisplaySettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.display_preferences);

			// Use the themes as dynamic list
			String[] myThemes = new String[2];
			// Entry "0" is the light theme and "1" the device default. The listener below maps
			// these same values onto the platform styles.
			myThemes[0] = getResources().getString(R.string.device_default_light2_theme);
			myThemes[1] = getResources().getString(R.string.device_default_theme);

			ListPreference lp = (ListPreference) findPreference("themeSettingKey");
			lp.setEntries(myThemes);
			lp.setEntryValues(new String[]{"0", "1"});
			lp.setValue(DataController.getInstance().getOption("DisplayTheme"));
			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						// The order of steps matters. The theme is set on the activity and
						// recorded in the app's theme field and in the DisplayTheme option before
						// recreate. That way the rebuilt activity and later screens start from the
						// new choice.
						if (newValue.toString().equals("0")) {
							getActivity().setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
							((DataVaultApp) getActivity().getApplication()).theme = 0;
							DataController.getInstance().updateOption("DisplayTheme", "0");
							getActivity().recreate();
						}
						else {
							getActivity().setTheme(android.R.style.Theme_DeviceDefault);
							((DataVaultApp) getActivity().getApplication()).theme = 1;
							DataController.getInstance().updateOption("DisplayTheme", "1");
							getActivity().recreate();
						}
					} catch (Exception ex) {
						// Do nothing
					}

					// Returns true even if the theme switch threw part-way, so the list shows the
					// new selection.
					return true;
				}
			});
		}
	}
}
