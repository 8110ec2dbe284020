package net.teldalix.dsb.web_protector.antiphishing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileOutputStream;
import java.security.MessageDigest;

import net.teldalix.dsb.application.UtilHelper;

/**
 * Static helpers of the web protector: installed apps, network state, the app's files folder,
 * MD5 of blacklist expressions and writing the block pages.
 */
public class WebUtilsHelper
{

	public static boolean isAppInstalled(Context context, String packageName)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * The app's files folder with a trailing "/", so a file name can be appended directly.
	 */
	public static String getDSBFilesDir(Context context)
	{
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * MD5 of the UTF-8 text as 32 lower-case hex characters, the form the blacklists store.
	 */
	public static String getHashMD5(String text)
	{
		String md5Hex = null;
		try
		{
			MessageDigest hasher = MessageDigest.getInstance("MD5");
			md5Hex = UtilHelper.convertToHex(hasher.digest(text.getBytes("UTF-8")));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return md5Hex;
	}

	/**
	 * Writes content to the file name in the app's files folder with the given mode, replacing it.
	 */
	public static void createFileWithContent(Context context, String name, String content, int mode)
	{
		try
		{
			FileOutputStream fos = context.openFileOutput(name, mode);
			fos.write(content.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
