/*
 * Holds an icon, a title and a click listener for one action entry; all three start null and are
 * set only through the one-argument constructor or the setters.
 */
package com.talravio.DataVault;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Action item with an icon, a title and a click listener.
 *
 */
public class ActionItem
{
	private Drawable icon;
	private String title;
	private View.OnClickListener listener;

	public ActionItem()
	{

	}

	public ActionItem(Drawable icon)
	{
		this.icon = icon;
	}

	public Drawable getIcon()
	{
		return this.icon;
	}

	public View.OnClickListener getListener()
	{
		return this.listener;
	}
	
	public String getTitle()
	{
		return this.title;
	}

	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}

	public void setOnClickListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
