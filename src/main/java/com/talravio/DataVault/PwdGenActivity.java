package com.talravio.DataVault;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Generates a random password of the chosen length and returns it as the "gen" extra.
 */
public class PwdGenActivity extends MyActivity {

	static final int DEFAULT_LENGTH = 12;

	private EditText _lengthField;
	private TextView _valueField;

	// Make a new password; an empty or zero length falls back to the default
	void generate() {
		int len = DEFAULT_LENGTH;
		try {
			len = Integer.parseInt(_lengthField.getText().toString());
		} catch (NumberFormatException e) {
		}
		if (len <= 0) len = DEFAULT_LENGTH;
		_valueField.setText(Utils.randomString(len));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwdgen);

		_lengthField = (EditText) findViewById(R.id.pwdgen_length);
		_valueField = (TextView) findViewById(R.id.pwdgen_value);
		generate();

		Button button = (Button) findViewById(R.id.pwdgen_generate);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				generate();
			}
		});

		button = (Button) findViewById(R.id.pwdgen_done);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("gen", _valueField.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
