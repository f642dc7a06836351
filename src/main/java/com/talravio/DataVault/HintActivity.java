/*
 * Shows the stored hint question and, when the typed answer decrypts the stored hint answer,
 * displays the recovered password. The answer itself is the decryption password, so any decode
 * exception counts as a wrong answer. Wrong answers are counted in the stored "HintAtt" option
 * against "MaxHintAtt". Past the limit, the hint question and answer are erased and the screen
 * closes with RESULT_CANCELED.
 */
package com.talravio.DataVault;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class HintActivity extends MyActivity
{
    private EditText _aField;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	if (DataController.getInstance() == null)
    	{
    		finish();
    		return;
    	}
        setContentView(R.layout.hint);
        
        TextView qField = (TextView)findViewById(R.id.q_field);
        _aField = (EditText)findViewById(R.id.a_field); 
        _aField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        qField.setText(DataController.getInstance().getOption("HintQuestion"));
        
        ((Button)findViewById(R.id.ok_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
            	TextView pField = (TextView)findViewById(R.id.p_field);  
        		// The counters are read fresh from options on each press, so the count persists
        		// across visits to this screen.
        		int att = Integer.parseInt(DataController.getInstance().getOption("HintAtt"));
        		int maxAtt = Integer.parseInt(DataController.getInstance().getOption("MaxHintAtt"));

            	try
        	    {
        	    	String a = _aField.getText().toString();
        	    	
        			String pwd = "";
        	    	// LogMode "1" derives a key from the answer with the stored salt and iteration
        	    	// count and uses the stored iv; any other mode passes a null key and iv.
        	    	if (DataController.getInstance().getOption("LogMode").equals("1"))
    	    		{            	    	
		        		byte[] iv = Base64.decode(DataController.getInstance().getOption("iv"));
		        		byte[] salt = Base64.decode(DataController.getInstance().getOption("salt"));	        		
		        		byte[] key = AES.getKey(a, salt, Integer.parseInt(DataController.getInstance().getOption("IterationCount")));	
		        		pwd = AES.decode(DataController.getInstance().getOption("HintAnswer"), a, key, iv);            	    		
    	    		}
        	    	else
        	    	{
            	    	pwd = AES.decode(DataController.getInstance().getOption("HintAnswer"), a, null, null);
        	    	} 
        	    	
        	    	pField.setText("Your Password: " + pwd);      	    	
        	    	// A correct answer resets the failed-attempt counter.
        	    	DataController.getInstance().updateOption("HintAtt", "0");
        	    } 
        	    catch (Exception ex)
        	    {   
        	    	try
        	    	{
	        	    	// With MaxHintAtt 3 and a stored count of 0, wrong answers show (1/3) and
	        	    	// (2/3), then the last-try text at 3; a fourth wrong answer makes att 4,
	        	    	// which erases the hint.
	        	    	att++;
	        	    	if (att < maxAtt)
	        	    	{
	        	    		String s = HintActivity.this.getResources().getString(R.string.incorrect_answer) + "\n" 
	        	    				+ HintActivity.this.getResources().getString(R.string.attempt) + ":"
	        	    				+ "(" + att + "/" + maxAtt + ")";        	    			
	        	    		pField.setText(s);
	        	    	}
	        	    	else if (att == maxAtt)
	        	    	{
	        	    		pField.setText(HintActivity.this.getResources().getString(R.string.last_try));	        	    		
	            		}
	        	    	else
	        	    	{
	        	    		// Once the hint is erased, att is set to 0 and stored below, so any
	        	    		// hint set later starts with a fresh count.
	        	    		DataController.getInstance().updateOption("HintQuestion", "");
	        	    		DataController.getInstance().updateOption("HintAnswer", "");	        	    		
	        	    		DataController.getInstance().updateOption("HintAtt", "0");	        	    		
	        	    		
	        	    		Intent intent = new Intent();        	    		
	        	    		setResult(RESULT_CANCELED, intent);	        	    		
	        	        	finish();
	        	    		att = 0;
	        	    	}
	        	    	
						DataController.getInstance().updateOption("HintAtt", "" + att);
        	    	}
        	    	catch (Exception e)
        	    	{
        	    		showMessage("Error: " + e.getMessage());
        	    	}        	    	
        	     }
            }
        });
        
        ((Button)findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) 
            {
            	Intent intent = new Intent();            	
            	setResult(RESULT_CANCELED, intent);                
                finish();
            }
        });
    }    
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Focus and keyboard are requested in onResume so they come back whenever this screen
    	// returns to the front.
    	_aField.requestFocus();
    	showKeyboard(_aField);
    }
    
}
