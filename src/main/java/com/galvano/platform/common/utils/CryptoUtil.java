/*
 * Turns text into hex strings and back using one of two ciphers: a block cipher whose hex key, hex
 * IV and transformation come from a CryptoInfo, or a repeating-key XOR. Both paths use the hex
 * helpers at the bottom, which write lowercase hex with two digits per byte.
 */
package com.galvano.platform.common.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil
{
	private CryptoUtil() {}

	/**
	 * The key and IV are hex-decoded from cinfo and the transformation string is passed to
	 * Cipher.getInstance as is. FIN must be hex ciphertext, and the plaintext bytes are read back
	 * as UTF-8.
	 */
	public static String AesDecryptWithCryptoInfo(String FIN, CryptoInfo cinfo, String mdn, String nuid) throws Exception
	{
		byte[] skey_array = hexToByteArray(cinfo.getgKey());
		SecretKeySpec skeySpec = new SecretKeySpec(skey_array, "AES");

		byte[] iv_array = hexToByteArray(cinfo.getIvkey());
		IvParameterSpec m_iv = new IvParameterSpec(iv_array);

		Cipher cipher = Cipher.getInstance(cinfo.getEncryptType());
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, m_iv);
		byte[] fin_array = hexToByteArray(FIN);
		byte[] decryptedBytes = cipher.doFinal(fin_array);
		return new String(decryptedBytes, "UTF-8");
	}

	/**
	 * Encrypts the UTF-8 bytes of FIN and returns lowercase hex, so the output can go back through
	 * AesDecryptWithCryptoInfo with the same CryptoInfo.
	 */
	public static String AesEncryptWithCryptoInfo(String FIN, CryptoInfo cInfo) throws Exception
	{
		byte[] skey_array = hexToByteArray(cInfo.getgKey());
		SecretKeySpec skeySpec = new SecretKeySpec(skey_array, "AES");

		byte[] iv_array = hexToByteArray(cInfo.getIvkey());
		IvParameterSpec m_iv = new IvParameterSpec(iv_array);

		Cipher cipher = Cipher.getInstance(cInfo.getEncryptType());
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, m_iv);
		byte[] encrypted = cipher.doFinal(FIN.getBytes("UTF-8"));
		return byteArrayToHex(encrypted);

	}
	
	/**
	 * Byte i is XORed with key char i % klen; with key "ab", byte 3 uses 'b'. XOR undoes itself,
	 * so the same call both encrypts and decrypts. With an empty key and non-empty input, the
	 * modulo throws ArithmeticException.
	 */
	static byte[] XorCrypt(byte[] _string, String keystring) throws CryptoException
	{
		final int klen = keystring.length();

	    byte[] result = new byte[_string.length];        

	    for(int i=0; i<_string.length; ++i)
	    {
	    	int idx = i % klen;
	    	char ch = keystring.charAt(idx);
	    	result[i] = (byte) (((char) _string[i]) ^ ch );
	    }
	   
	    return result;
	}
	
	/**
	 * Null or empty input gives null. Masking keeps each byte in 0..255, and the "0" prefix plus
	 * the last two chars always yields two digits: 0x0A gives "00a" then "0a", and 0xFF gives
	 * "0ff" then "ff".
	 */
	static String byteArrayToHex(byte[] b) 
	{
		if( null == b || b.length == 0 ) return null;
		 
		StringBuffer buff = new StringBuffer(b.length*2);
		for(int i=0; i<b.length; ++i)
		{
			String str = "0" + Integer.toHexString(b[i] & 0xFF);
			buff.append(str.substring(str.length()-2));
		}

		return buff.toString();
	}

	/**
	 * Reverses enCrypt: hex to bytes, XOR with the same key, then read as UTF-8.
	 */
	public static String deCrypt(String _string, String keystring) throws Exception
	{ 
		if( _string == null || keystring == null ) throw new CryptoException("string : null or keystring : null");
		
		byte[] decrypted = XorCrypt(hexToByteArray(_string), keystring);
		return new String(decrypted,"UTF-8");
	}

	public static String enCrypt(String _string, String keystring) throws Exception
	{
		if( _string == null || keystring == null ) throw new CryptoException("string : null or keystring : null");
		
		return byteArrayToHex(XorCrypt(_string.getBytes(), keystring));
	}
	
	/**
	 * Null or empty gives null. The length is halved with rounding down, so an odd trailing char
	 * is ignored. A non-hex pair throws NumberFormatException.
	 */
	static byte[] hexToByteArray(String s)
	{
		if(s == null || s.length() == 0) return null;

		byte[] b = new byte[s.length()/2];
		for (int i = 0; i < b.length; i++) 
		{
			b[i] = (byte)Integer.parseInt(s.substring(2*i, 2*i+2), 16);
		}
		return b;
	}
}
