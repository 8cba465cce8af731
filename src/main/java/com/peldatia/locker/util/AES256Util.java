/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext as
 * lowercase hex; if any step throws, the trace is printed and the initial empty result is
 * returned.
 */
package com.peldatia.locker.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Util {

	public static String encodeString ( String encodeStr) {
		String puid = "";
		try {
			String encryptKey = "REPLACE_WITH_32_BYTE_SECRET_KEY_";
			SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "AES");
			// The IV comes from the first 16 characters of the same string that supplies the key.
			IvParameterSpec iv = new IvParameterSpec(encryptKey.substring(0, 16).getBytes());
			    
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			c.init(Cipher.ENCRYPT_MODE, key,iv);      
			byte[] encrypted = c.doFinal(encodeStr.getBytes());
			if (encrypted == null || encrypted.length == 0){
			} 
			
			StringBuffer sb = new StringBuffer(encrypted.length*2);
			for(int x = 0; x < encrypted.length; x++){
				// Masking with 0xff turns a signed byte into 0..255, and the "0" prefix plus
				// taking the last two chars pads to two digits: 0x0A gives "0a", while -1 gives
				// "0ff" and then "ff".
				String hex = "0"+Integer.toHexString(encrypted[x] &0xff);
				sb.append(hex.substring(hex.length()-2));
			}	
			puid = sb.toString();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return puid;
	}
	
}
