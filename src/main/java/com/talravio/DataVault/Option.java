/*
 * Holds one named string setting; both fields stay null until assigned.
 */
package com.talravio.DataVault;

public class Option 
{
	String name = null;
	String value = null;
}
