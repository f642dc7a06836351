/*
 * Fills a table with 200 icons, as many per row as fit the screen width, and returns the tapped
 * icon's index. Each icon's drawable is looked up by the name "icon" + index through getResId. The
 * view id is set to that same index, so the shared click handler reads the choice back from the
 * view.
 */
package com.talravio.DataVault;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
* Shows the icons in a grid and returns the id of the picked one
*/
public class IconMatrixActivity extends MyActivity
{    
	/**
	 * PAD sets the left and right padding; top and bottom padding are fixed at 10 px.
	 */
	protected ImageView getImageButton64(int i, final int PAD) {
	  	ImageView btn = new ImageView(this);
	  	
	  	String str = "icon"+i;
	    btn.setImageResource(getResId(str));
	    btn.setPadding(PAD, 10, PAD, 10);
	    btn.setId(i);
	    btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    btn.setBackgroundResource(R.drawable.selector2);
	    btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        	    Intent intent = new Intent();	   
        	    // The index is sent as a string, for example "42" for the 43rd icon.
        	    intent.putExtra("LabelResult", "" + v.getId());
        	    setResult(RESULT_OK, intent);
        	    finish();
            }
        });

	    return btn;
	  }      

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
	  super.onCreate(savedInstanceState);
  	if (DataController.getInstance() == null)
  	{
  		finish();
  		return;
  	}
      setContentView(R.layout.icons);

    int i = 0;

    //Grid properties
    int PAD;
    int MATRIX;
    
    DisplayMetrics dm = getResources().getDisplayMetrics();
    int w = dm.widthPixels;
    
    TableLayout buttonmatrix = (TableLayout)findViewById(R.id.matrix);

    //Set button size and number in each row according to display width
    ImageView temp = new ImageView(this);
    temp.setImageResource(getResId("icon0"));
    // Cell size is icon0's intrinsic width plus a quarter of it; a 64 px icon gives PAD 16 and a
    // cell of 80 px, so a 720 px wide screen fits 720/80 = 9 icons per row.
    PAD = temp.getDrawable().getIntrinsicWidth()/4;
    int bpr = temp.getDrawable().getIntrinsicWidth() + PAD;
    MATRIX = w / bpr;
    
    TableRow rowLayout = new TableRow(this);
    
    for(;i < 200; i++)
    {   
        // A new row starts every MATRIX icons and is added to the table when full or at the last
        // icon; with 9 per row, the 200 icons make 22 full rows and a final row of 2.
        if(i%MATRIX == 0)//create new row for later buttons
        {
            rowLayout = new TableRow(this);
        }

        rowLayout.addView(getImageButton64(i, PAD),
        	new TableRow.LayoutParams(bpr, bpr));
        
        if (((i+1)%MATRIX == 0) || (i == 199))
        {
        	buttonmatrix.addView(rowLayout, 
	        	     new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
	        	    		         TableLayout.LayoutParams.WRAP_CONTENT));   
        	buttonmatrix.postInvalidate();
        	buttonmatrix.forceLayout();        
        }
        
    }	    
  }
  
  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case android.R.id.home:
          // Finishing without setResult hands the caller RESULT_CANCELED.
          finish();
          break;
      default:
          break;
      }
      return true;
	}	  
}
