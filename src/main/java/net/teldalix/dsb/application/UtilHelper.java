/*
 * Verifies RSA signatures on text against one fixed public key, and hashes files with SHA-256.
 * Both verifiers rebuild the key from the ConfApp exponent and modulus strings on every call,
 * decode a Base64 signature, encode the content as UTF-8 and return false when any step throws.
 * getHashSHA256 streams a file through a digest and formats the result with convertToHex.
 */
package net.teldalix.dsb.application;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class UtilHelper {
	
	/**
	 * Builds the key from two decimal strings via RSAPublicKeySpec. Any parse or key factory
	 * failure is printed and yields null, which makes initVerify throw in the callers, so
	 * verification returns false.
	 */
	private static RSAPublicKey loadDSBPublicRSAKey(){

		BigInteger mod  = null;
		BigInteger exp  = null;
		
		try {

			exp = new BigInteger(ConfApp.DSB_PBLKEY_EXPONENT);

			mod = new BigInteger(ConfApp.DSB_PBLKEY_MODULUS);

			KeyFactory key_factory = KeyFactory.getInstance("RSA");

			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(mod, exp);

			RSAPublicKey publicKey = (RSAPublicKey) key_factory.generatePublic(rsaPublicKeySpec);
			
		
			return publicKey;
		} catch (Exception e) {

			e.printStackTrace();
		}
		

		return null;
	}
	
	
/*
 *	validate DSB digital signature with SHA1WithRSA
 */	
	public static boolean DSBsigningValidationSHA1 (String signature,String content){
		
		// Each stage catches its own errors, so a failed decode or a null content leaves its array
		// null. The verify block then catches the resulting exception and returns false.
		RSAPublicKey pblRSAKey = loadDSBPublicRSAKey();
		byte[] signBytes = null;

	 	//load signature
        try {
			signBytes = Base64.decode(signature, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	 	//load content
        byte[] data = null;
		try {
			data = content.getBytes("UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Start validation
		Signature sig = null;
        boolean result = false;
        
		try {
			sig = Signature.getInstance("SHA1WithRSA");
        	sig.initVerify(pblRSAKey);
        	sig.update(data, 0, data.length);
        	result = sig.verify(signBytes);
        	
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return result;
	}
	
	
	
/*
 *	validate DSB digital signature with SHA256WithRSA
 */
	public static boolean DSBsigningValidationSHA256 (String signature,String content){
		
		// Same flow as the SHA-1 check; only the algorithm name SHA256WithRSA differs.
		RSAPublicKey pblRSAKey = loadDSBPublicRSAKey();
		byte[] signBytes = null;

	 	//load signature
        try {
			signBytes = Base64.decode(signature, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	 	//load content
        byte[] data = null;
		try {
			data = content.getBytes("UTF8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Start validation
		//2048 bit  SHA256WithRSA
		Signature sig = null;
        boolean result = false;
        
		try {
			sig = Signature.getInstance("SHA256WithRSA");
        	sig.initVerify(pblRSAKey);
        	sig.update(data, 0, data.length);
        	result = sig.verify(signBytes);
        	
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return result;
	}
	
	
	
	/*
	 *	@generating SHA256 for file
	 */
	public static String getHashSHA256(String recourceFile){
		// Returns null if the file cannot be opened or read, or if the digest algorithm is
		// unavailable.
		String sha256Hex = null;
		try{
		InputStream inStream = new FileInputStream(new File(recourceFile));
		byte[] buffer=new byte[1024];
		MessageDigest hasher=MessageDigest.getInstance("SHA-256");		

	     int numRead=0;
	     // Reads in 1024-byte chunks until read returns -1; reads of zero bytes add nothing to the
	     // digest.
	     while (numRead != -1) {
	         numRead = inStream.read(buffer);
	         if (numRead > 0)
	             hasher.update(buffer, 0, numRead);
	     }
	     inStream.close();
	     byte[] sha256Bytes=hasher.digest();
	     sha256Hex=convertToHex(sha256Bytes);
		}catch(FileNotFoundException e){
			Log.d("FILE",recourceFile+"- File cant be accessed ");
			e.printStackTrace();
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return sha256Hex;
	
	}
	
	
	/*
	 * 	@returns lowercase hex string of the given bytes
	 */
	
	public static String convertToHex(byte[] data) { 
		StringBuffer buf = new StringBuffer(64); 
		for (int i=0; i<data.length; i++) { 
			// The unsigned shift and mask give the high nibble even for negative bytes. Byte 0xAF
			// widens to int 0xFFFFFFAF, and shifting and masking gives 10, written as 'a'. The
			// second pass masks out the low nibble, 15, and writes 'f'.
			int halfbyte = (data[i] >>> 4) & 0x0F; 
			int two_halfs = 0; 
			// The do-while runs exactly twice per byte, high nibble then low, giving two
			// characters per byte, so a SHA-256 digest becomes 64 characters.
			do { 
				if ((0 <= halfbyte) && (halfbyte <= 9)) 
					buf.append((char) ('0' + halfbyte)); 
				else 
					buf.append((char) ('a' + (halfbyte - 10))); 
				halfbyte = data[i] & 0x0F; 
			} while(two_halfs++ < 1); 
		}
		return buf.toString();
	}
	
}
