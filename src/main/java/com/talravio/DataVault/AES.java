/*
 * Encrypts and decrypts byte arrays and Base64 text with AES, either through an instance whose two
 * ciphers are built once in the constructor or through static methods that build a fresh cipher on
 * every call. In both paths a non-null key selects AES/CBC/PKCS5Padding with the given IV. A null
 * key falls back to the plain "AES" transformation, keyed by the password forced to 16 characters
 * by get16LengthPassword. getKey derives a 32-byte key from a password and salt, and that key can
 * be passed as the key argument. Null or empty input yields an empty array without touching a
 * cipher.
 */
package com.talravio.DataVault;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * AES encryption helper. With a derived key it uses AES/CBC/PKCS5Padding, otherwise plain AES keyed
 * by the password padded or cut to 16 characters.
 */

public class AES
{
	/**
	 * Both ciphers are initialised only in the constructor. doFinal returns them to that initial
	 * state, so each instance call processes one whole message with the same key and IV.
	 */
	private Cipher _ecipher;
	private Cipher _dcipher;
	
	public AES(String password, byte[]skey, byte[]iv) throws Exception
	{
		Key key = null;
		
		// In this branch iv must be non-null, and the key must be 16, 24 or 32 bytes, or cipher
		// setup throws.
		if (skey!=null)
		{
			SecretKeySpec secret = new SecretKeySpec(skey, "AES/CBC/PKCS5Padding");
			
			_dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			_dcipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));

	        _ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			_ecipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
		} else
		{
			// The password must be non-null. Its 16 characters give a 16-byte key only when each
			// character encodes to one byte in the default charset.
			password = get16LengthPassword(password);
			key = new SecretKeySpec(password.getBytes(), "AES");
		
			_dcipher = Cipher.getInstance("AES");
			_dcipher.init(Cipher.DECRYPT_MODE, key);

			_ecipher = Cipher.getInstance("AES");
			_ecipher.init(Cipher.ENCRYPT_MODE, key);
		}
	}

	/**
	 * Reverses encode: Base64 text becomes ciphertext bytes, is decrypted, and is turned back into
	 * text with the platform default charset.
	 */
	public static String decode(String str, String password, byte[]key, byte iv[]) throws Exception{

		byte[] decodedBytes = Base64.decode(str);
		decodedBytes = decrypt(decodedBytes, password, key, iv);
	 
	    return new String(decodedBytes);
	  }
	
	public static byte[] decrypt(byte[] bytes, String password, byte[]skey, byte iv[]) throws Exception
	{
		Key key = null;
		Cipher cipher = null;
		byte decryptedBytes[] = "".getBytes();
		
		// Encrypting or decrypting an empty string therefore round-trips to "" without any cipher
		// work.
		if ((bytes==null) || (bytes.length==0))
			return decryptedBytes;
		
		if (skey!=null)
		{
			SecretKeySpec secret = new SecretKeySpec(skey, "AES/CBC/PKCS5Padding");
			
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
		} else
		{
			password = get16LengthPassword(password);
			key = new SecretKeySpec(password.getBytes(), "AES");

			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
		}
		
	    return cipher.doFinal(bytes);
	}
	
	public static String encode(String str, String password, byte[]key, byte iv[]) throws Exception{
	 
	    byte[] normalBytes = str.getBytes();
	    
	    normalBytes = encrypt(normalBytes, password, key, iv);
	 
	    return new String(Base64.encode(normalBytes));
	  }
	
	public static byte[] encrypt(byte[] bytes, String password, byte[]skey, byte iv[]) throws Exception
	{
		Key key = null;
		Cipher cipher = null;
		byte encryptedBytes[] = "".getBytes();
		
		if ((bytes==null) || (bytes.length==0))
			return encryptedBytes;
		
		if (skey!=null)
		{
			SecretKeySpec secret = new SecretKeySpec(skey, "AES/CBC/PKCS5Padding");
			
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
		} else
		{
			password = get16LengthPassword(password);
			key = new SecretKeySpec(password.getBytes(), "AES");

			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
		}
		
		return cipher.doFinal(bytes);

	}

	/**
	 * Instance variants reuse the ciphers prepared by the constructor instead of taking key
	 * material per call.
	 */
	String encode(String str) throws Exception {
		
		byte[] normalBytes = str.getBytes();
	    normalBytes = encrypt(normalBytes);
	 
		return new String(Base64.encode(normalBytes));
	  }

	String decode(String str) throws Exception {

		byte[] encryptedBytes = Base64.decode(str);
		
		byte[] decodedBytes = decrypt(encryptedBytes);
	 
	    return new String(decodedBytes);
	  }
	
	/**
	 * Runs PBKDF2 with HMAC-SHA256 over the UTF-8 bytes of the password, for iterationCount rounds
	 * with the given salt. It requests 256 bits, which gives a 32-byte AES key.
	 */
	public static byte[] getKey(String passwordIn, byte salt[], int iterationCount)
	{
		PKCS5S2ParametersGenerator pkcs5ParametersGenerator = new PKCS5S2ParametersGenerator(new SHA256Digest());
		
		pkcs5ParametersGenerator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(passwordIn.toCharArray()), salt, iterationCount);
		KeyParameter derivedKeyParameters = (KeyParameter) pkcs5ParametersGenerator.generateDerivedMacParameters(256);
		
		return derivedKeyParameters.getKey();
	    
	}
	
	public byte[] decrypt(byte []bytes) throws Exception
	{
		if ((bytes==null) || (bytes.length==0))
			return "".getBytes();

		return _dcipher.doFinal(bytes);
	}

	/**
	 * For example, "secret" (6 characters) gets the first 10 filler characters appended. A
	 * 20-character password keeps only its first 16, and exactly 16 passes through unchanged.
	 */
	protected static String get16LengthPassword(String password)
	{
		if(password.length()>16)
		    password = password.substring(0, 16);

		if(password.length()<16)
		  {
			String filler = "FEDCBA9876543210";
		    
		  password =  password + filler.substring(0, (16 - password.length()));
		  }
		
		return password;
	}
	
	public byte[] encrypt(byte []bytes) throws Exception
	{
		
		if ((bytes==null) || (bytes.length==0))
			return "".getBytes();
		
		return _ecipher.doFinal(bytes);
	}
	
	public static final int NEW_ITERATION_COUNT = 2000;
	public static final int OLD_ITERATION_COUNT = 10000;
	public static final int SYNC_ITERATION_COUNT = 20000;
		
}
