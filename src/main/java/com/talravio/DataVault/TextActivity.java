/*
 * A one-field text editor started for a result: the field is prefilled from the "value" extra and
 * hinted with the "caption" extra. Done returns the text under TemplateActivity.LABEL with
 * RESULT_OK, and Up returns RESULT_CANCELED. The soft keyboard is requested on resume and hidden
 * on pause.
 */
package com.talravio.DataVault;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class TextActivity extends MyActivity {

  private EditText _labelField;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (DataController.getInstance() == null) {
      finish();
      return;
    }
    setContentView(R.layout.edit_text);
    
    // Callers must pass extras; both callers in TemplateActivity set "caption" and "value".
    Bundle b = getIntent().getExtras(); 

    setTitle("                  ");

    _labelField = (EditText) findViewById(R.id.value);  
    _labelField.setText(b.getString("value"));
    _labelField.setHint(b.getString("caption"));
    _labelField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

    if(getActionBar() != null) {
      getActionBar().setDisplayShowHomeEnabled(false); 
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }
  
  /**
   * Menu id for the Done action, kept distinct from android.R.id.home so onOptionsItemSelected can
   * tell them apart.
   */
  public static final int DONE_ID = 111;
	
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
	  MenuItem item = menu.add(0, DONE_ID, 0, "Done").setIcon(this.getResources().getDrawable(R.drawable.ic_done_white_24dp));
	  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	  return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
    	hideKeyboard(_labelField);
        // The caller ignores results that are not RESULT_OK, so leaving with Up keeps the old
        // value.
        setResult(RESULT_CANCELED, new Intent());
        finish();
        break;
	 case DONE_ID: {
		hideKeyboard(_labelField);
        Intent intent = new Intent();
        // The text is returned as typed, including an empty string.
        intent.putExtra(TemplateActivity.LABEL, _labelField.getText().toString()); 
        setResult(RESULT_OK, intent);
        finish();
	} break;
      default:
    }
    return true;
  }
  
  @Override
  public void onPause()
  {
      // Hides the soft keyboard whenever the screen loses the foreground.
      InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(_labelField.getWindowToken(), 0);        
      super.onPause();
  }

  @Override
  public void onResume() {
      super.onResume();
      
      _labelField.requestFocus();
      showKeyboard(_labelField);

      // Asks for the keyboard again after 300 ms, in case the field has no focused window yet when
      // onResume runs.
      _labelField.postDelayed(new Runnable()
      {
          public void run()
          {
              InputMethodManager imm = (InputMethodManager)getSystemService(
                      Context.INPUT_METHOD_SERVICE);
              imm.showSoftInput(_labelField, 0);
          }
      }, 300);
  }
}
