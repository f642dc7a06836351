/*
 * Holds a 16-byte identifier and converts it to and from hyphenated hex text in 8-4-4-4-12 digit
 * groups. The byte array keeps the first three groups (4, 2 and 2 bytes) byte-reversed. The String
 * constructor and toHexString therefore apply the same swap in opposite directions, and the last 8
 * bytes pass through unchanged.
 */
package com.talravio.DataVault;

import java.util.Arrays;

public class ID
{
	private byte[] _value;
	
	/**
	 * The type value goes in the first byte; the other 15 bytes stay zero.
	 */
	public ID(int type)
	{
		_value = new byte[16];
		_value[0] = (byte)type;
	}
	
	public ID (String id)
	{
		byte[] value = Utils.hexStringToByteArray(Utils.removeCharacter(id, '-'));
		_value = new byte[16];
		
		//
		// The first three groups (4, 2 and 2 bytes) are stored in reversed byte order
		//
		_value[0] = value[3];
		_value[1] = value[2];
		_value[2] = value[1];
		_value[3] = value[0];
		_value[4] = value[5];
		_value[5] = value[4];
		_value[6] = value[7];
		_value[7] = value[6];
		
		for (int i=8; i<16; i++)
		{
			_value[i] = value[i];
		}
	}
	
	public ID (byte[] value)
	{
		if (value != null)
		{
			// A 16-byte array is kept by reference, so later changes by the caller show through.
			// Shorter input is zero-padded and longer input is cut to 16 bytes; null stays null.
			if (value.length == 16)
			{
				_value = value;
			}
			else
			{
				_value = new byte[16];
				System.arraycopy(value, 0, _value, 0, (value.length < 16)? value.length : 16);
			}
		}
		else
		{
			_value = value;
		}
	}
		
	/**
	 * Compares byte content, not identity; it takes an ID rather than Object, so it is an overload
	 * and not the method Object-based collections call.
	 */
	public boolean equals(ID id)
	{
		return Arrays.equals(id.getByteArray(), _value);
	}
	
	public byte[] getByteArray()
	{
		return _value;
	}
	
	public String toHexString()
	{
		byte[] value = new byte[16];
		
		//
		// The first three groups (4, 2 and 2 bytes) are stored in reversed byte order
		//
		value[0] = _value[3];
		value[1] = _value[2];
		value[2] = _value[1];
		value[3] = _value[0];
		value[4] = _value[5];
		value[5] = _value[4];
		value[6] = _value[7];
		value[7] = _value[6];
		
		for (int i=8; i<16; i++)
		{
			value[i] = _value[i];
		}
		
		StringBuffer result = new StringBuffer();
		result.append(Utils.bytesToHex(value, 0, 4));
		result.append('-');
		result.append(Utils.bytesToHex(value, 4, 2));
		result.append('-');
		result.append(Utils.bytesToHex(value, 6, 2));
		result.append('-');
		result.append(Utils.bytesToHex(value, 8, 2));
		result.append('-');
		result.append(Utils.bytesToHex(value, 10, 6));
		return result.toString();
	}
	
	/**
	 * Prints signed decimal bytes, each followed by a comma; a byte 0xFF prints as "-1,".
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		for (int i=0; i<_value.length; i++)
		{
			result.append(_value[i]).append(',');
		}
		return result.toString();
	}
}
