/*
 * Shows a screen for editing one category's label, taking the category ID, current text and hint
 * from the intent extras "id", "value" and "caption". Done returns the typed text as "LabelResult"
 * with "refresh" set to "yes", and the home arrow returns RESULT_CANCELED. The delete button asks
 * for confirmation, then calls DataController.deleteCategory and returns RESULT_OK. The soft
 * keyboard is requested on resume and hidden on pause.
 */
package com.talravio.DataVault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CategoryActivity extends MyActivity {
  
  private EditText _labelField;
  private ID _id;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without a DataController instance the activity closes before inflating its layout, so later
    // code can rely on the controller.
    if (DataController.getInstance() == null) {
      finish();
      return;
    }
    setContentView(R.layout.edit_category);

    // Extras are assumed present; a missing "id" leaves _id null, which delete reports as an
    // error.
    Bundle bundle = getIntent().getExtras();
    String idStr = bundle.getString("id");
    if (idStr != null) {
      _id = new ID(idStr);
    }
    this.setTitle("                ");
    _labelField = (EditText) findViewById(R.id.value);
    // Stops the keyboard from taking over the screen with its own full-screen editor, keeping the
    // field itself in view.
    _labelField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    _labelField.setText(bundle.getString("value"));
    _labelField.setHint(bundle.getString("caption"));

    if (this.getActionBar() != null) {
      this.getActionBar().setDisplayShowHomeEnabled(false);
      this.getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    final Button deleteButton = (Button) findViewById(R.id.del_button);
    deleteButton.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        delete();
      }
    });
  }

  void delete() {
    // With no ID there is nothing to delete, so only an error message is shown.
    if (_id == null) {
      showMessage(this.getResources().getString(R.string.delete_error));
      return;
    }
    
    Category category = DataController.getInstance().getCategory(_id);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final CheckBox checkBox = new CheckBox(this);
    // The checkbox is shown only for a category with nested items; otherwise it stays unchecked
    // and unseen, so deleteCategory always gets false in that case.
    if (DataController.getInstance().hasNestedItems(category)) {
      checkBox.setText(getResources().getString(R.string.delete_warning));
      TextView label = new TextView(this);
      label.setText(getResources().getString(R.string.folder_warning));
      LinearLayout layout = new LinearLayout(this);
      layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.addView(label);
      layout.addView(checkBox);
      builder.setView(layout);
    } else {
      builder.setMessage(getResources().getString(R.string.delete_warning));
    }
    builder.setPositiveButton(getResources().getString(R.string.yes_button_name), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        try {
          // On success the result carries "refresh" but no "LabelResult". On an exception the
          // message is shown and the activity stays open.
          DataController.getInstance().deleteCategory(_id, checkBox.isChecked());
          Intent data = new Intent();
          data.putExtra("refresh", "yes");
          setResult(Activity.RESULT_OK, data);
          finish();
        } catch (Exception e) {
          showMessage("Error:" + e.getMessage());
        }
      }
    });
    // The negative button has no action and only closes the dialog.
    builder.setNegativeButton(R.string.no_button_name, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    });
    builder.show();
  }

  /**
   * Item ID for the Done action, matched in onOptionsItemSelected.
   */
  public final static int DONE_ID = 111;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // add menu
    menu.add(Menu.NONE, DONE_ID, Menu.NONE, "Done")
        .setIcon(this.getResources().getDrawable(R.drawable.ic_done_white_24dp))
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    return super.onCreateOptionsMenu(menu);
  }

  // dispatch here as items are selected
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each item, handled or not, returns true, so no selection reaches the superclass.
    switch (item.getItemId()) {
    case DONE_ID:
      hideKeyboard(_labelField);
      Intent data = new Intent();
      data.putExtra("LabelResult", _labelField.getText().toString());
      data.putExtra("refresh", "yes");
      setResult(Activity.RESULT_OK, data);
      finish();
      break;
    case android.R.id.home:
      hideKeyboard(_labelField);
      Intent data1 = new Intent();
      // Cancelling sends an Intent with no extras.
      setResult(Activity.RESULT_CANCELED, data1);
      finish();
      break;
    }
    return true;
  }

  @Override
  public void onPause() {
    // The keyboard is hidden while the activity is still in the foreground, before the superclass
    // pauses it.
    InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(_labelField.getWindowToken(), 0);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Focus and the keyboard are requested at once. A second showSoftInput is posted on the field
    // for 300 ms later, so it runs on the UI thread.
    _labelField.requestFocus(); 
    showKeyboard(_labelField);
    _labelField.postDelayed(new Runnable(){
      public void run() 
      {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
        keyboard.showSoftInput(_labelField, 0);
      }}, 300);
  }

}
