/*
 * Builds a device fingerprint from Android Build properties and hashes it. getDeviceFingerprint
 * reads the properties into fields, appends the ones that were found to the parallel values and
 * attributes lists, joins the values except the root flag, and returns the SHA-1 digest as 40
 * lowercase hex characters. getDeviceFingerprintKey hashes that hex string again with MD5. Root
 * detection looks at build tags, a known APK path, and whether a which su command prints a path.
 */
package net.teldalix.dsb.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class DeviceProfile {
	
	/**
	 * NONE marks a field not yet filled from Build; UNKNOWN is only matched by name, ignoring
	 * case, so a Build value of "unknown" is treated as missing.
	 */
	enum FeatureState
	{
		NONE,
		UNKNOWN
	}
	
	/**
	 * These are the labels stored in attributes alongside each value; createDeviceFingerPrint uses
	 * them only to skip the ISROOTED entry.
	 */
	enum columns
	{
		ISROOTED,
		BOARD,
		BRAND,
		CPU_ABI,
		MANUFACTURER,
		MODEL,
		PRODUCT,
		SERIAL,
		HARDWARE,
		DEVICE_ID
	}
	
	Context myContext;
	/* board */
	String board = FeatureState.NONE.name();
	/* brand */
	String brand = FeatureState.NONE.name();
	/* cpu_abi */
	String cpu_abi = FeatureState.NONE.name();
	/* manufacturer */
	String manufacturer = FeatureState.NONE.name();
	/* model */
	String model = FeatureState.NONE.name();
	/* product */
	String product = FeatureState.NONE.name();
	/* serial */
	String serial = FeatureState.NONE.name();
	/* hardware */
	String hardware = FeatureState.NONE.name();
	
	boolean isRooted = false;
	
	/* device id */
	String device_id = FeatureState.NONE.name();
	
	/* values */
	ArrayList<String> values ;
	
	/* attributes */
	ArrayList<String> attributes;
	
	/**
	 * values and attributes are parallel lists: entry i of attributes names entry i of values, and
	 * createDeviceFingerPrint relies on that pairing.
	 */
	public DeviceProfile(Context myCtx)
	{
		myContext = myCtx;
		values = new ArrayList<String>();
		attributes = new ArrayList<String>();
	}
	
	/* Collect and obtain a device fingerprint */
	public String getDeviceFingerprint()
	{	
		/* new list */
		values = new ArrayList<String>();
		/* obtain device data attributes and values */
		getDeviceData();
		/* generate known attributes values */
		generateKnwonAttributesValues();
		/* create device fingerprint */
		String deviceID = createDeviceFingerPrint();
		/* finally the device fingerprint SHA1 */
		String fingerprintHash = getHashSHA1(deviceID);
		return fingerprintHash;
	}

	/* Collect and obtain a MD5 version of device fingerprint */
	public String getDeviceFingerprintKey()
	{	
		/* MD5 of the device fingerprint */
		String fingerprintHash = getHashMD5(getDeviceFingerprint());
		// The key is the MD5 of the SHA-1 hex string, so it is 32 lowercase hex characters and
		// changes whenever the SHA-1 fingerprint does.
		return fingerprintHash;
	}
	
	/* create device fingerprint */
	private String createDeviceFingerPrint() 
	{
		String fingerprint = "";
		
		for (int i = 0; i < values.size(); i++)
		{
			// The root flag is left out, so rooting a device does not change its fingerprint; for
			// example, values msm, acme, TRUE with attributes BOARD, BRAND, ISROOTED give
			// "msmacme".
			if(!attributes.get(i).equals(columns.ISROOTED.name()))
				fingerprint += values.get(i);
		}
		
		return fingerprint;
	}
	
	/* obtain device data attributes and values */
	@SuppressLint("NewApi")
	private void getDeviceData() 
	{
		/* get device Build attributes*/
		String board_t = Build.BOARD;
		String brand_t = Build.BRAND;
		String cpu_abi_t = "";
		// From Lollipop on, all supported ABIs are joined with no separator, so arm64-v8a and
		// armeabi-v7a give "arm64-v8aarmeabi-v7a"; older releases use the single CPU_ABI.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for (String abi : Build.SUPPORTED_ABIS) {
				cpu_abi_t += abi;
			}
		} else {
			cpu_abi_t = Build.CPU_ABI;
		}
		String manufacturer_t = Build.MANUFACTURER;
		String model_t = Build.MODEL;
		String product_t = Build.PRODUCT;
		String hardware_t = Build.HARDWARE;
		String serial_t = Build.SERIAL;
		// The root checks run on every fingerprint request and may start up to three which
		// processes.
		isRooted = isDeviceRooted();

		// Each field keeps "NONE" unless its Build value is non-null, non-empty and not "unknown"
		// in any case, so a missing property is dropped later instead of being hashed.
		if(board_t != null && !board_t.equalsIgnoreCase(FeatureState.UNKNOWN.name()) && board_t.length() != 0 )
			board = board_t;
		if(brand_t != null && !brand_t.equalsIgnoreCase(FeatureState.UNKNOWN.name()) && brand_t.length() != 0 )
			brand = brand_t;
		if(cpu_abi_t != null && !cpu_abi_t.equalsIgnoreCase(FeatureState.UNKNOWN.name()) && cpu_abi_t.length() != 0 )
			cpu_abi = cpu_abi_t;
		if(manufacturer_t != null && !manufacturer_t.equalsIgnoreCase(FeatureState.UNKNOWN.name()) && manufacturer_t.length() != 0 )
			manufacturer = manufacturer_t;
		if(model_t != null && !model_t.equalsIgnoreCase(FeatureState.UNKNOWN.name()) && model_t.length() != 0 )
			model = model_t;
		if(product_t != null && !product_t.equalsIgnoreCase(FeatureState.UNKNOWN.name()) && product_t.length() != 0 )
			product = product_t;
		if(serial_t != null && !serial_t.equalsIgnoreCase(FeatureState.UNKNOWN.name()) && serial_t.length() != 0 )
			serial = serial_t;
		if(hardware_t != null && !hardware_t.equalsIgnoreCase(FeatureState.UNKNOWN.name()) && hardware_t.length() != 0 )
			hardware = hardware_t;
		
		// getDeviceFingerprint calls generateKnwonAttributesValues again after this, so each
		// present value is appended twice and the hashed string holds the sequence twice.
		generateKnwonAttributesValues();
	}

	/* generate Knwon Attributes Values*/
	private void generateKnwonAttributesValues() 
	{
		// Values are appended in a fixed order, BOARD, BRAND, CPU_ABI, DEVICE_ID, MANUFACTURER,
		// MODEL, PRODUCT, SERIAL, then ISROOTED, and that order decides the joined string and thus
		// the hash; hardware is not appended, and any value equal to "none" in any case is
		// skipped.
		if(!board.equalsIgnoreCase(FeatureState.NONE.name()))
		{
			values.add(board);
			attributes.add(columns.BOARD.name());
		}
		
		if(!brand.equalsIgnoreCase(FeatureState.NONE.name()))
		{
			values.add(brand);
			attributes.add(columns.BRAND.name());
		}
			
		if(!cpu_abi.equalsIgnoreCase(FeatureState.NONE.name()))
		{
			values.add(cpu_abi);
			attributes.add(columns.CPU_ABI.name());
		}

		if(!device_id.equalsIgnoreCase(FeatureState.NONE.name()))
		{
			values.add(device_id);
			attributes.add(columns.DEVICE_ID.name());
		}

		if(!manufacturer.equalsIgnoreCase(FeatureState.NONE.name()))
		{
			values.add(manufacturer);
			attributes.add(columns.MANUFACTURER.name());
		}
		
		if(!model.equalsIgnoreCase(FeatureState.NONE.name()))
		{
			values.add(model);
			attributes.add(columns.MODEL.name());
		}

		if(!product.equalsIgnoreCase(FeatureState.NONE.name()))
		{
			values.add(product);
			attributes.add(columns.PRODUCT.name());
		}
		
		if(!serial.equalsIgnoreCase(FeatureState.NONE.name()))
		{
			values.add(serial);
			attributes.add(columns.SERIAL.name());
		}
		
		if(isRooted)
		{
			values.add("TRUE");
			attributes.add(columns.ISROOTED.name());
		}
	}
	
	/* perform SHA1 hashing */
	private String getHashSHA1(String plainText)
	{
		MessageDigest md = null;
		try 
		{
			md = MessageDigest.getInstance("SHA1");
			md.update(plainText.getBytes("UTF-8"));
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		byte[] digest = md.digest();
		String hash = convertToHex(digest);

		return hash;
	}
	
	/* perform MD5 hashing */
	private String getHashMD5(String plainText)
	{
		MessageDigest md = null;
		try 
		{
			md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes("UTF-8"));
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		byte[] digest = md.digest();
		String hash = convertToHex(digest);

		return hash;
	}
	
    /* convert to lowercase hex */
	private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer(64);
        for (int i=0; i<data.length; i++) { 
            // The unsigned shift and mask extract the high nibble even for negative bytes: 0xFF
            // becomes int -1, shifts to 0x0FFFFFFF, and masking gives 15, written as 'f'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs twice per byte, first for the high nibble and then for the low one set
            // at its end, so each byte becomes two characters; for example, 0x3F gives "3f".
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
	
	/* check for rooted device */
	public static boolean isDeviceRooted() 
	{
	    // The checks return on the first hit, in order: build tags containing test-keys, then the
	    // Superuser APK file, then the su lookups.
	    if (android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys")) 
	    {
	        return true;
	    }
	    try 
	    {
	        File file = new File("/system/app/Superuser.apk");
	        if (file.exists()) 
	        {
	            return true;
	        }
	    }
	    catch (Exception e) { }
	    // Tried in order, stopping at the first command that finds su.
	    return canExecuteCommand(new String[] { "/system/xbin/which", "su" }) || canExecuteCommand(new String[] { "/system/bin/which", "su" }) || canExecuteCommand(new String[] { "which", "su" });
	}

	/* can execute command attribute */
	private static boolean canExecuteCommand(String[] command) 
	{
	    boolean executedSuccesfully;
	    Process process = null;
	    try 
	    {
	        // which prints the path of su only when it finds it, so a command counts only if it
	        // prints a line. A failed launch or no output gives false.
	        process = Runtime.getRuntime().exec(command);
	        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        // Only the first line is read; readLine waits until the command prints a line or
	        // closes its output.
	        executedSuccesfully = in.readLine() != null;
	    } 
	    catch (Exception e) 
	    {
	        executedSuccesfully = false;
	    }
	    finally
	    {
	        // Ends the process and closes its streams.
	        if (process != null)
	            process.destroy();
	    }
	    return executedSuccesfully;
	}
	
}
