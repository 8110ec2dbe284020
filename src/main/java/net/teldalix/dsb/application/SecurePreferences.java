/*
 * Stores strings, ints and booleans in private SharedPreferences files, passing each value through
 * EncryptHelper on write and back on read. One lazily created shared instance serves all callers,
 * and each getter or setter opens the named file on every call. Ints and booleans are kept as
 * encrypted strings, so a key must be read with the getter that matches its setter.
 */
package net.teldalix.dsb.application;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurePreferences {

	protected SecurePreferences(Context context){
		myContext = context;
		encryptHelper = new EncryptHelper(context);
	}
	private Context myContext;
	private EncryptHelper encryptHelper;
	/**
	 * volatile so that the double-checked creation in createInstance hands other threads a fully
	 * built instance.
	 */
	private static volatile SecurePreferences INSTANCE = null;
	
	/**
	 * Only the context from the first call is kept; later contexts are ignored once INSTANCE
	 * exists.
	 */
	public static SecurePreferences getInstance(Context context){
		createInstance(context); 
		return INSTANCE;
	}
	
	private static void createInstance(Context context) {
		
		if (INSTANCE == null) {
			synchronized(SecurePreferences.class){
				if(INSTANCE == null){
					INSTANCE = new SecurePreferences(context);
				}
			}
	    }
	}
	
	public String getString(String preferencesID,String preferencesKey,String defaultValue){
		
		final SharedPreferences preferences = 
			      myContext.getSharedPreferences(preferencesID, Context.MODE_PRIVATE);
		String value =  preferences.getString(preferencesKey, defaultValue);
	    String decryptValue = null;
	    // A stored value equal to defaultValue is returned without decryption, and a missing key
	    // lands here too, because getString returned the default. With a null default and a
	    // missing key, neither branch runs and null is returned.
	    if(value != null && value.equals(defaultValue)){
			decryptValue = defaultValue;
		}else if(value != null && !value.equals(defaultValue)){
			decryptValue = encryptHelper.decryptAESData(value);
		}
		return decryptValue;
	}
	
	public void saveString(String preferencesID,String preferencesKey,String value) {
		String encryptValue = null;
		// A null value is written as null, which SharedPreferences treats as removing the key, so
		// a later getString gives the caller's default.
		if(value != null){
			encryptValue = encryptHelper.encryptAESData(value);
		}
		final SharedPreferences preferences =  myContext.getSharedPreferences(preferencesID, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(preferencesKey, encryptValue);
		// commit writes to storage before returning, so a read straight after this call sees the
		// new value.
		editor.commit();
	}
	
	
	public int getInt(String preferencesID,String preferencesKey,int defaultvalue){
		
		final SharedPreferences preferences = 
			      myContext.getSharedPreferences(preferencesID, Context.MODE_PRIVATE);
		// saveInt stores the value as an encrypted string
		String value =  preferences.getString(preferencesKey, null);
		if(value == null){
			return defaultvalue;
		}
	    String decryptValue = encryptHelper.decryptAESData(value);
		// For example, saveInt with 42 stores the encryption of "42", which decrypts back to "42"
		// and parses to 42. Decrypted text that is not a number makes Integer.valueOf throw
		// NumberFormatException.
		return Integer.valueOf(decryptValue);
	}
	
	public void saveInt(String preferencesID,String preferencesKey,int value) {
		String encryptValue = encryptHelper.encryptAESData(String.valueOf(value));
		final SharedPreferences preferences =  myContext.getSharedPreferences(preferencesID, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(preferencesKey, encryptValue);
		editor.commit();
	}
	
	
	public boolean getBoolean(String preferencesID,String preferencesKey,boolean defaultvalue){
		
		final SharedPreferences preferences = 
			      myContext.getSharedPreferences(preferencesID, Context.MODE_PRIVATE);
		// saveBoolean stores the value as an encrypted string
		String value =  preferences.getString(preferencesKey, null);
		if(value == null){
			return defaultvalue;
		}
	    String decryptValue = encryptHelper.decryptAESData(value);
		// Boolean.valueOf gives true only for "true", ignoring case, so any other decrypted text
		// reads as false.
		return Boolean.valueOf(decryptValue);
	}
	
	public void saveBoolean(String preferencesID,String preferencesKey,boolean value) {
		String encryptValue = encryptHelper.encryptAESData(String.valueOf(value));
		final SharedPreferences preferences =  myContext.getSharedPreferences(preferencesID, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(preferencesKey, encryptValue);
		editor.commit();
	}





}
