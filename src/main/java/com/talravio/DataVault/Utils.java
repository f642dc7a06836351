/*
 * Static helpers shared by the app: hex encoding and decoding, zero-padded number and date-time
 * formatting, character-class tests on strings, email and phone format checks, random strings, MD5
 * hex digests and time-based IDs. formatDateTime builds on formatInt, which builds on
 * _formatIntImpl; bytesToHex builds on byteToHex, and md5 builds on bytesToHex. The only shared
 * state is the SecureRandom used by randomString.
 */
package com.talravio.DataVault;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;

public class Utils {
	
	static SecureRandom rnd = new SecureRandom();
	
	/**
	 * 62 characters: the ten digits, then upper-case, then lower-case Latin letters; randomString
	 * picks from it uniformly.
	 */
	static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	  
	// Appends leading zeros and returns 10^digits
	static private int _formatIntImpl(StringBuffer b, int value, int digits)
	{
		// Example: value 7 with digits 4 passes d = 10, 100, 1000, appending a zero each time,
		// giving "000", and returns 10000.
		int d = 1;
		for (int j = 1; j < digits; j++) {
			d *= 10;
			if (value < d)
				b.append('0');
		}
		d *= 10;
		return d;
	}
	
	static public Object[] addObjectToArray(Object obj[], Object newObj) 
	{
		// The new object goes first and the old elements follow, each shifted by one.
		Object newObjArr[] = new Object[obj.length+1];
		newObjArr[0] = newObj;
		System.arraycopy(obj, 0, newObjArr, 1, obj.length);
		return newObjArr;
	}
	
	static public String byteToHex(int b) 
	{
		// Masking with 0xff turns a negative byte into 0..255, so -1 becomes "ff"; single hex
		// digits get a leading zero, so 10 becomes "0a".
		String hex = Integer.toString(b & 0xff, 16);
		if (hex.length() == 1) 
			hex = "0" + hex;
		return hex;
	}
		
	static public String bytesToHex(byte[] buf) 
	{
		return bytesToHex(buf, 0, buf.length);
	}
	
	static public String bytesToHex(byte[] buf, int index, int length) 
	{
		if (length < 0 || index + length > buf.length) 
			throw new IllegalArgumentException();

		StringBuffer sb = new StringBuffer();
		for (int j = index; j < index+length; j++) 
			sb.append(byteToHex(buf[j]));
		return sb.toString();
	}

	static public StringBuffer formatDateTime(long time)
	{
		// Produces yyyyMMdd-HHmm in the default time zone; the month needs +1 because Calendar
		// counts months from 0.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(time));
		StringBuffer b = new StringBuffer();
		Utils.formatInt(b, cal.get(Calendar.YEAR), 4);
		Utils.formatInt(b, cal.get(Calendar.MONTH) + 1, 2);
		Utils.formatInt(b, cal.get(Calendar.DAY_OF_MONTH), 2);
		b.append('-');
		Utils.formatInt(b, cal.get(Calendar.HOUR_OF_DAY), 2);
		Utils.formatInt(b, cal.get(Calendar.MINUTE), 2);
		return b;
	}
	
	static public void formatInt(StringBuffer b, int i, int digits)
	{
		// Negative values or a digit count below 1 append nothing.
		if (i < 0 || digits < 1)
			return;
		int d = _formatIntImpl(b, i, digits);
		// A value with too many digits keeps only its low-order ones: 12345 with digits 2 gives d
		// = 100 and is reduced to 45, which is appended as is; 5 with digits 2 gets one zero and
		// yields "05".
		if (i >= d)
			_formatIntImpl(b, i %= d, digits);

		b.append(i);
	}
	
	static public ID getUniqueID() 
	{
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null; 
		try 
		{
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			// The ID is built from the 8 bytes of the current time in milliseconds, so calls
			// within the same millisecond get equal bytes; any exception yields null.
			dos.writeLong(System.currentTimeMillis());
			return new ID(bos.toByteArray());
		} 
		catch (Exception e) 
		{
			return null;
		}
		finally 
		{
			if (bos != null) 
				try { bos.close(); } catch (IOException e) {}
			if (dos != null) 
				try { dos.close(); } catch (IOException e) {}
		}
	}

	static public boolean hasDigit(String s)
	{
		for (char c : s.toCharArray())
			if (Character.isDigit(c))
				return true;
		return false;
	}

	static public boolean hasLowerCase(String s)
	{
		for (char c : s.toCharArray())
			if (Character.isLowerCase(c))
				return true;
		return false;
	}

	static public boolean hasPunctuation(String s)
	{
		// Anything not a letter or digit counts, including spaces; like the other has* tests it
		// returns false for an empty string.
		for (char c : s.toCharArray())
			if (!Character.isLetterOrDigit(c))
				return true;
		return false;
	}

	static public boolean hasSpace(String s)
	{
		for (char c : s.toCharArray())
			if (Character.isSpace(c))
				return true;
		return false;
	}

	static public boolean hasUpperCase(String s)
	{
		for (char c : s.toCharArray())
			if (Character.isUpperCase(c))
				return true;
		return false;
	}

	static public byte[] hexStringToByteArray(String s) 
	{
		int len = s.length();
		// Each pair of hex characters becomes one byte, high digit first, so "0aff" gives the
		// bytes 0x0a and 0xff; the input is expected to have even length.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) 
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		return data;
	}

	static public boolean isEmailValid(String text)
	{
		if (text == null)
			return false;
		text = text.trim();
		
		if (text.indexOf(' ') != -1)
			return false;
		int atSep = text.indexOf('@');
		// Rejects a missing or leading '@' and more than one '@'.
		if (atSep < 1 || text.lastIndexOf('@') != atSep)
			return false;
		String acc = text.substring(0, atSep);
		String domain = text.substring(atSep + 1, text.length());
		
		if (0 == acc.length())
			return false;
		int i = acc.indexOf('.');
		if (-1 != i)
		{
			if (i == 0)
				return false;
			if (acc.length() - 1 == acc.lastIndexOf('.'))
				return false;
		}
			
		if (domain.length() < 4)
			return false;
		int dm = domain.indexOf('.');
		if (-1 == dm)
			return false;
		if (dm == 0)
			return false;
		int dm2 = domain.lastIndexOf('.');
		// The part after the last dot must be two to four characters: for "mail.com" the length is
		// 8, so the last dot must sit at 3 to 5, and it is at 4.
		if (dm2 > domain.length() - 3 || dm2 < domain.length() - 5)
			return false;
		if (dm2 == dm)
			return true; 
		// Reject consecutive dots in the domain
		for (int j = dm + 1; j <= dm2; j++) 
		{
			// dm tracks the last dot seen, so a dot at dm + 1 means two dots in a row.
			if (domain.charAt(j) == '.')
			{
				if (j == dm + 1)
					return false;
				dm = j;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns true when s2 occurs anywhere in s1, ignoring case.
	 */
	static public boolean containsIgnoreCase(String s1, String s2) {
			String convertedS1 = s1.toLowerCase();
			String convertedS2 = s2.toLowerCase();

			if(convertedS1.indexOf(convertedS2) != -1) return true;
			else return false;
	}

	static public boolean isPhoneValid(String text)
	{
		String valid = "1234567890*#()wp+- ";
		// Requires at least five characters, each from the allowed set: digits, *, #, parentheses,
		// w, p, +, - and space.
		if (text.length() < 5)
			return false;
		for (int j = 0; j < text.length(); j++) 
		{
			boolean bValidSymbol = false;
			for (int i = 0; i < valid.length(); i++)
			{
				if (text.charAt(j) == valid.charAt(i))
				{
					bValidSymbol = true;
					break;
				}
			}
			if (bValidSymbol == false)
				return false;
		}
		return true;
	}

	static public String md5(String s) throws Exception 
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// Bytes come from the platform default charset; the digest is returned as 32 lower-case
		// hex characters.
		md5.update(s.getBytes());
		return bytesToHex(md5.digest());
	}
	
	static public String nvl(String s)
	{
		if (s == null)
			return "";
		return s;
	}
	
	static public String randomString( int len ) 
	{
		StringBuilder sb = new StringBuilder( len );
		for( int i = 0; i < len; i++ ) 
			sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
		return sb.toString();
	}
	
	static public String removeCharacter(String str, char replaceChar) 
	{
		StringBuffer sb = new StringBuffer(str);
		for (int i = 0; i < sb.length(); i++) 
		{
			// Stepping i back after a deletion re-checks the character that moved into this slot,
			// so runs are removed fully: "a--b" without '-' becomes "ab".
			if (sb.charAt(i) == replaceChar) 
				sb.deleteCharAt(i--);
		}
		return sb.toString();
	}
	
	static public void sleep(long milliseconds) 
	{
		// An interruption ends the sleep early and is swallowed.
		try { Thread.sleep(milliseconds); } catch (InterruptedException e) { }
	}
}
