/*
 * Gathers a snapshot of device state for a protection layer: OS version and model, root and
 * emulator signs, ADB, lock and screen settings, screen size, default keyboard and storage in MiB.
 * One shared instance is built through getInstance, keeps the first context it receives, and loads
 * the root paths, root commands and emulator model and brand lists from
 * DeviceDynamicPropertiesController once at construction. Each query reads system settings or
 * services afresh and wraps the result in a small status object or a boolean. Missing settings are
 * caught and usually read as false or zero, so callers get a default value rather than an
 * exception.
 */
package net.teldalix.dsb.device_protector.analytics;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;

import net.teldalix.dsb.application.UtilHelper;
import net.teldalix.dsb.device_protector.analytics.status.ScreenResolutions;
import net.teldalix.dsb.device_protector.analytics.status.SoftKeyBoard;
import net.teldalix.dsb.device_protector.analytics.status.StorageMemory;
import net.teldalix.dsb.device_protector.analytics.status.VersionSystem;
import net.teldalix.dsb.device_protector.properties.DeviceDynamicProperties;
import net.teldalix.dsb.device_protector.properties.DeviceDynamicPropertiesController;

/*
 * Class to analyze configuration of system information
 */
@SuppressLint("NewApi")
public class DeviceSystemAnalytics {
	/**
	 * Context for every settings, service and package lookup; it is the one passed to whichever
	 * call first created the instance.
	 */
	private Context myContext = null;
	/**
	 * Lists read by the root and emulator checks; fetched once, so later changes in the controller
	 * are not seen by this instance.
	 */
	private DeviceDynamicProperties deviceProtectorProperties; 

	public DeviceSystemAnalytics(Context myContext) {
		this.myContext = myContext;
		this.deviceProtectorProperties = DeviceDynamicPropertiesController.getInstance(myContext).getDeviceProtectorProperties();
	}

	/**
	 * Volatile so the double-checked creation below publishes a fully built object to other
	 * threads.
	 */
	private static volatile DeviceSystemAnalytics INSTANCE = null;

	/**
	 * Later calls return the existing instance and ignore their ctx argument.
	 */
	public static DeviceSystemAnalytics getInstance(Context ctx) {
		createInstance(ctx);

		return INSTANCE;
	}

	private static void createInstance(Context ctx) {
		if (INSTANCE == null) {
			synchronized (DeviceSystemAnalytics.class) {
				// Re-checked inside the lock because another thread may have created the instance
				// between the first test and acquiring the lock.
				if (INSTANCE == null)
					INSTANCE = new DeviceSystemAnalytics(ctx);
			}
		}
	}

	public VersionSystem getDeviceVersionInfo(){
		String versionNumber = Build.VERSION.RELEASE;
		String versionName = null;
		Class<Build.VERSION_CODES> version = Build.VERSION_CODES.class;
		Field[] fields = version.getFields();
		// Finds the VERSION_CODES name matching the running SDK level
		for (final Field field : fields) {
			// Stays -1 when reading the field fails, and -1 never equals a real SDK level, so such
			// a field is skipped.
			int value = -1;
			try {
				// The fields are static, so the object argument is ignored; on API 21 the loop
				// stops at LOLLIPOP. When nothing matches, versionName remains null.
				value = field.getInt(new Object());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException ge) {
				ge.printStackTrace();
			}
			if (value == Build.VERSION.SDK_INT) {
				versionName = field.getName();
				break;
			}
		}
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER; 

		VersionSystem versionSystem = new VersionSystem();
		versionSystem.versionNumber = versionNumber;
		versionSystem.versionName = versionName;
		versionSystem.model = model;
		versionSystem.manufacturer = manufacturer;
		return  versionSystem;
	}

	public boolean isPhoneRooted() {
		// The path check runs first and short-circuits, so the commands are only spawned when no
		// listed path exists. The build tag check is not part of this result.
		if (checkRootedMethodPathInfo() || checkRootedMethodExecuteComands()) {
			return true;
		}
		return false;
	}
	
	public boolean checkRootedMethodBuildInfo(){
		String buildTags =Build.TAGS;
		// True only for a tags string containing "test-keys"; for example, "release-keys" gives
		// false.
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}
		return false;
	}

	private boolean checkRootedMethodPathInfo() {
		for (String path : deviceProtectorProperties.rootPaths) {
			try {
				// Any listed path that exists counts; an exception on one path moves on to the
				// next.
				if (new File(path).exists()) {
					return true;
				}
			} catch (Exception e) {
				continue;
			}
		}
		return false;
	}

	private boolean checkRootedMethodExecuteComands(){
		for (String command : deviceProtectorProperties.rootCommands) {
			// Stops at the first command that produces output.
			if (canExecuteCommand(command)) {
				return true;
			}
		}
		return false;
	}

	private boolean canExecuteCommand(String command){
		boolean executedSuccesfully ;
		Process process = null;
		try {
			// A command whose binary is absent usually throws here, which falls into the catch and
			// yields false.
			process = Runtime.getRuntime().exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Success means at least one line on standard output; a command that runs but prints
			// nothing counts as false. Only the first line is read.
			if(in.readLine() != null)
				executedSuccesfully = true;
			else 
				executedSuccesfully = false;
		} catch (Exception e) {
			executedSuccesfully = false;
		} finally {
			if(process != null) {
				// Destroyed on every path so the spawned process does not keep running after the
				// check.
				process.destroy();
			}
		}
		return executedSuccesfully;
	}

	@SuppressLint("InlinedApi")
	public boolean isEnableDebugg() {
		// Left false when the ADB setting is missing.
		boolean debugg = false;
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE) {
				debugg = (Settings.Secure.getInt(myContext.getContentResolver(),
						Settings.Secure.ADB_ENABLED) == 1);
			} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
				debugg = (Settings.Secure.getInt(myContext.getContentResolver(),
						Settings.Secure.ADB_ENABLED) == 1);
			}
			else {
				debugg= ( Settings.Secure.getInt(  myContext.getContentResolver(), Settings.Global.ADB_ENABLED  )==1);
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return debugg;
	}

	public boolean deviceLocked() {
		boolean retBool = false;
		// Below API 22 the lock_pattern_autolock setting is read instead; from API 22 the keyguard
		// reports the current lock state directly.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				retBool = (Settings.Secure.getInt(myContext.getContentResolver(), "lock_pattern_autolock") == 1);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			KeyguardManager km = (KeyguardManager) myContext.getSystemService(Context.KEYGUARD_SERVICE);
			retBool = km.isDeviceLocked();
		}
		return retBool;
	}

	public boolean screenOffAutomaticEnable(){
		int time = 0;
		try {
			// The value is the timeout in milliseconds; a missing setting leaves 0, which reports
			// false.
			time = Settings.System.getInt(myContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		if(time > 0){
			return true;
		} else 
			return false;
	}

	public boolean screenIsOn(){
		boolean isScreenOn = false;
		try {
			PowerManager powerManager = (PowerManager) myContext.getSystemService( Context.POWER_SERVICE);
			// isInteractive replaces isScreenOn from API 21; any failure, including a missing
			// service, leaves false.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				isScreenOn = powerManager.isScreenOn();
			} else {
				isScreenOn = powerManager.isInteractive();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isScreenOn;
	}

	@SuppressLint("NewApi")
	public boolean automaticTimeEnable(){
		int autoTime = 0;
		try {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
				
				// Before API 17 the flag lives in System settings, afterwards in Global; any
				// exception leaves 0 and returns false.
				autoTime = android.provider.Settings.System.getInt(myContext.getContentResolver(), Settings.System.AUTO_TIME);
				
			}else {
				
				autoTime = android.provider.Settings.Global.getInt(myContext.getContentResolver(), Settings.Global.AUTO_TIME);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(autoTime == 1) {
			return true;				
		} else 
			return false;
	}

	public boolean checkIsEmulator(SensorManager sensorManager){
		for (String model : deviceProtectorProperties.emulatorModel) {
			// Case-sensitive substring match, so an entry "sdk" matches a model such as "Android
			// SDK built for x86".
			if (Build.MODEL.contains( model )) {
				return true;
			}
		}
		for (String brand : deviceProtectorProperties.emulatorBrand) {
			if (Build.BRAND.contains( brand )) {
				return true;
			}
		}
		// A device reporting no sensors of any type is also treated as an emulator; the overload
		// below looks only at model and brand.
		if(sensorManager.getSensorList(Sensor.TYPE_ALL).isEmpty()) 	return true;
		return false;
	} 

	public boolean checkIsEmulator() {
		for (String model : deviceProtectorProperties.emulatorModel) {
			if (Build.MODEL.contains( model )) {
				return true;
			}
		}
		for (String brand : deviceProtectorProperties.emulatorBrand) {
			if (Build.BRAND.contains( brand )) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Allows Install applications from Webpages, Mail and other apps  
	 */

	public boolean isEnableUnknownSource() {
			boolean allowed = false;
			try {
				// 1 means installs from outside the store are allowed; a missing setting reports
				// false.
				allowed = (Settings.Secure.getInt(
						myContext.getContentResolver(),
						Settings.Secure.INSTALL_NON_MARKET_APPS) == 1);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

		return allowed;

	}

	public ScreenResolutions getResolution(){
		ScreenResolutions resolutions = new ScreenResolutions();
		// Below API 13 the deprecated getWidth and getHeight are used; later the size is filled
		// into a Point. Both give pixel dimensions of the default display.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			final WindowManager window = (WindowManager) myContext.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			final Display screen = window.getDefaultDisplay();
			resolutions.width =  screen.getWidth();
			resolutions.height =  screen.getHeight();
		}else {
			final WindowManager window = (WindowManager) myContext.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			final Display screen = window.getDefaultDisplay();
			final Point size = new Point();
			screen.getSize(size);
			resolutions.width =  size.x;
			resolutions.height =  size.y;
		}
		return resolutions;
	}

	/**
	 * Describes the default input method, with a hash of its data directory.
	 * @return
	 */
	public  SoftKeyBoard getCurrentActiveSoftKeyBoard() {

		SoftKeyBoard currentSoftKeyBoard = new SoftKeyBoard();
		String pathSoftKeyBoard = null;
		String hashSignature = null;
		InputMethodManager imeManager = (InputMethodManager) myContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> lstInputMethodInfo = imeManager.getInputMethodList();
		for (InputMethodInfo inputMethodInfo : lstInputMethodInfo) {
			// The default input method setting holds the id of the active keyboard and is re-read
			// for each entry in the list.
			if(inputMethodInfo.getId().equals(Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))){
				try {
					// If the package cannot be found the path stays null and the returned object
					// keeps its fields unset.
					pathSoftKeyBoard = myContext.getPackageManager().getPackageInfo( inputMethodInfo.getPackageName(), 0 ).applicationInfo.dataDir;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if(pathSoftKeyBoard != null){
					// The hash is taken over the data directory path string passed to UtilHelper;
					// a null hash is recorded as "PRIVATE".
					hashSignature = UtilHelper.getHashSHA256(pathSoftKeyBoard);
					currentSoftKeyBoard.packageName = inputMethodInfo.getPackageName();
					currentSoftKeyBoard.appName = inputMethodInfo.getServiceName();
					currentSoftKeyBoard.path = pathSoftKeyBoard;
					if(hashSignature != null){
						currentSoftKeyBoard.signature = hashSignature;
					} else 
						currentSoftKeyBoard.signature = "PRIVATE";
				}

				// Leaves after the first matching id whether or not the lookup succeeded.
				break;
			} 
		}
		return currentSoftKeyBoard;
	}
	// Device Storage State
	public StorageMemory getInternalStorage(){
		StorageMemory storage = new StorageMemory();
		storage.freeMemory = getAvailableInternalMemorySize();
		storage.allMemory = getTotalInternalMemorySize();
		// Both operands are already whole MiB, so used space is the difference of truncated
		// values, e.g. 10240 - 4096 gives 6144.
		storage.consumedMemory = (storage.allMemory - storage.freeMemory);
		return storage;
	}

	public StorageMemory getExternalStorage(){
		StorageMemory storage = new StorageMemory();
		boolean sdCardAvailable = android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);

		// When external storage is not mounted the returned object keeps its default fields.
		if(sdCardAvailable) {
			storage.freeMemory = getAvailableExternalMemorySize();
			storage.allMemory = getTotalExternalMemorySize();
			storage.consumedMemory = (storage.allMemory - storage.freeMemory);
		}
		return storage;
	}

	private static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	private  long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = 0;
		long availableBlocks = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		} else {
			blockSize = stat.getBlockSizeLong();
			availableBlocks = stat.getAvailableBlocksLong();
		}
		// The block counts are held in long variables, so the product is computed in long even
		// when the pre-API 18 int getters are used.
		return formatSize(availableBlocks * blockSize);
	}

	// Converts bytes to MiB
	private  long formatSize(long size) {
		// Example: 5,368,709,120 bytes divided by 1,048,576 gives 5120; any remainder below one
		// MiB is dropped, so 1,000,000 bytes gives 0.
		long kib = 1024;
		long mib = kib * 1024;
		return size / mib;
	}

	private long getAvailableExternalMemorySize() {
		// Checks mount state again so a call made on its own returns 0 instead of querying an
		// unmounted volume.
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = 0;
			long availableBlocks = 0;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				blockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
			} else {
				blockSize = stat.getBlockSizeLong();
				availableBlocks = stat.getAvailableBlocksLong();
			}
			return formatSize(availableBlocks * blockSize);
		} else {
			return 0;
		}
	}

	private  long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = 0;
		long totalBlocks = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSize();
			// getBlockCount counts every block of the filesystem, not only free ones, giving the
			// volume's total size.
			totalBlocks = stat.getBlockCount();
		} else {
			blockSize = stat.getBlockSizeLong();
			totalBlocks = stat.getBlockCountLong();
		}
		return formatSize(totalBlocks * blockSize);
	}

	private long getTotalExternalMemorySize() {
		// Returns 0 when not mounted, matching the available-size method.
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = 0;
			long totalBlocks = 0;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				blockSize = stat.getBlockSize();
				totalBlocks = stat.getBlockCount();
			} else {
				blockSize = stat.getBlockSizeLong();
				totalBlocks = stat.getBlockCountLong();
			}
			return formatSize(totalBlocks * blockSize);
		} else {
			return 0;
		}
	} 
}
