/*
 * Lets the user edit a single text value in a full-screen editor and returns it to the caller. The
 * caller passes the "caption" and "value" extras; Done returns the edited text under "LabelResult"
 * with RESULT_OK, and Up returns RESULT_CANCELED with no text.
 */
package com.talravio.DataVault;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class MemoActivity extends MyActivity {

	public static final int DONE_ID=111;
	private EditText _labelField;
	private TextView _captionField;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DataController data=DataController.getInstance();
        // With no DataController the activity closes before reading its extras.
        if (data==null) {
        	finish();
        	return;
        }

        setContentView(R.layout.edit_memo);
        Bundle extras=getIntent().getExtras();

		_captionField =(TextView) findViewById(R.id.caption);
		_captionField.setText(extras.getString("caption"));
		_labelField=(EditText) findViewById(R.id.value);
		_labelField.setText(extras.getString("value"));
		// Keeps the editing in place and stops the keyboard switching to its full-screen edit mode
		// in landscape.
		_labelField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        if (getActionBar()!=null) {
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, DONE_ID, 0, "Done").setIcon(getResources().getDrawable(R.drawable.ic_done_white_24dp)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before finishing so it does not stay open over the
                // calling screen.
                hideKeyboard(_labelField);
                Intent intent=new Intent();
                setResult(RESULT_CANCELED,intent);
                finish();
                return true;
            case DONE_ID:
                hideKeyboard(_labelField);
                intent=new Intent();
                intent.putExtra("LabelResult",_labelField.getText().toString());
                setResult(RESULT_OK,intent);
                finish();
                return true;
            default:
                // Every other menu item is reported as handled and does nothing.
                return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base onResume, which may already have started the password screen.
        showKeyboard(_labelField);
    }
}
