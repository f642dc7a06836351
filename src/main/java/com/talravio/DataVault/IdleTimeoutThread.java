/*
 * Watchdog thread that locks the app after a period without use. Every 2 seconds it measures the
 * time since the last touch and, once that passes the period, starts PwdActivity from the most
 * recently touched activity. Activities call touch to reset the clock, and setDisabled pauses the
 * count. suspendThread and resumeThread park and wake the loop, and stopIdleThread ends it.
 */
package com.talravio.DataVault;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class IdleTimeoutThread extends Thread
{
	private static final String TAG = IdleTimeoutThread .class.getName();

	/**
	 * Idle limit in milliseconds, compared with currentTimeMillis differences; 0 turns locking
	 * off.
	 */
	private long _period;
	private long _lastUsed;
	private boolean _lockAction = false;
	private Activity _screen;
	private boolean _disabled;
	private boolean stop;
	private boolean suspendFlag;

	public IdleTimeoutThread(long period)
	{
		_period = period;
		stop = false;
	}
		
	public synchronized void stopIdleThread()
	{
		stop = true;
	}
	
	public synchronized void setPeriod(long period)
	{
		_period = period;		
	}
	
	public synchronized void setDisabled(boolean disabled)
	{
		_disabled = disabled;		
	}
	
	public synchronized void forceInterrupt()
	{
		this.interrupt();
	}
	
	public void run()
	{
        _lastUsed = System.currentTimeMillis();
        while(true)
		{	
	        try 
	        {
		        // The 2-second poll means a lock can fire up to about 2 seconds after the period
		        // runs out; forceInterrupt cuts a sleep short.
		        Thread.sleep(2000);				             
	        }
	        catch(InterruptedException e1)
	        {
	        }
	
	        try 
				{
	        synchronized(this)
	        {
	            // While suspended the thread blocks here until resumeThread calls notify.
	            while(suspendFlag)
	            {
	                wait();
	            }
                }
	        }
	        catch (InterruptedException e)
	        {
	        	
	        }
	        	        
	        // While disabled the clock keeps being reset, so time spent disabled never counts once
	        // re-enabled.
	        if (_disabled)
	        {
        		_lastUsed = System.currentTimeMillis();
	        }
	        long diff = System.currentTimeMillis() - _lastUsed;
	        if ((_period != 0) && (diff > _period) && !_disabled)
			{
				// Setting _disabled after firing starts the lock screen once instead of every 2
				// seconds; it stays off until setDisabled(false). For example, a 60000 ms period
				// with no touch for 62 s triggers on the next check.
				_disabled = true;
				Log.d(TAG, "Lock...");
				if (_screen != null)
				{
					Intent intent = new Intent(_screen, PwdActivity.class);
					_screen.startActivity(intent);
				}
			}
	        
			// Stop is checked only at the end of a cycle, so the thread may finish one more sleep
			// and check before exiting.
			if (stop)
			{
				break;
			}
			
		}
		Log.d(TAG, "Finishing IdleTimeOut thread");
    }
	
	public synchronized void touch(Activity screen) 
	{
		// A null screen updates only the timestamp and keeps the previous activity as the launch
		// point.
		if(screen != null)
		{
		    _screen = screen;
		}

		_lastUsed = System.currentTimeMillis();
    }

	public synchronized void setAction(boolean lockAction)
	{
		_lockAction = lockAction;
    }

    public synchronized void suspendThread()
    {
        suspendFlag = true;
    }

    public synchronized void resumeThread()
    {
        suspendFlag = false;
        notify();
    }
}
