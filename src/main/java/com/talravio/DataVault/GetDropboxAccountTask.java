package com.talravio.DataVault;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Fetches the current Dropbox account in the background and reports it on the main thread.
 */
public class GetDropboxAccountTask extends AsyncTask<Void, Void, FullAccount>
{
	public interface Callback
	{
		void onComplete(FullAccount result);

		void onError(Exception e);
	}

	private final DbxClientV2 _client;
	private final Callback _callback;
	private Exception _error;

	GetDropboxAccountTask(DbxClientV2 client, Callback callback)
	{
		_client = client;
		_callback = callback;
	}

	@Override
	protected FullAccount doInBackground(Void... params)
	{
		try
		{
			return _client.users().getCurrentAccount();
		}
		catch (Exception e)
		{
			_error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(FullAccount result)
	{
		if (_error != null)
			_callback.onError(_error);
		else
			_callback.onComplete(result);
	}
}
