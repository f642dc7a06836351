package com.talravio.DataVault;

/**
 * Standard Base64 with padding and no line breaks, as held in the vault's data and sync files.
 */
public class Base64
{
	static char[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	static byte[] decode(String s)
	{
		return java.util.Base64.getDecoder().decode(s);
	}
}
