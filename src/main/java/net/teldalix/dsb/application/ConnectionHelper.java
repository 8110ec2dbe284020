/*
 * Forwards each server request to either an HTTP or an HTTPS transport helper, passing the
 * arguments through unchanged and returning that helper's result as is. The choice is made once in
 * the constructor from the scheme of ConfApp.dsb_host. Because dsb_host is fixed when ConfApp
 * loads, the choice holds for the whole life of the object. Both helpers are created up front,
 * whichever one ends up used.
 */
package net.teldalix.dsb.application;

import android.content.Context;

public class ConnectionHelper 
	{
		
		/* members */
		private Context myContext = null;
		
		/* flag to use http instead of default https */
		private boolean isHttpMode = false;
		
		/* members */
		private HttpsConnectionHelper httpsConnectionHelper;
		/**
		 * The HTTPS helper is obtained through HttpsConnectionHelper.getInstance, whereas a new
		 * HttpConnectionHelper is built for each ConnectionHelper.
		 */
		private HttpConnectionHelper httpConnectionHelper;
		
		/* constructor */
		public ConnectionHelper(Context ctx) {
			myContext = ctx;
			httpsConnectionHelper = HttpsConnectionHelper.getInstance(myContext);
			httpConnectionHelper = new HttpConnectionHelper(myContext);
			if(ConfApp.dsb_host.startsWith("http://"))
				isHttpMode = true;
		}
		
		/* posting the Report event data.*/
		public boolean postReportEventData(String jobject)
		{
			// This is the dispatch every request method here follows: true sends the call to the
			// HTTP helper and false to the HTTPS helper, and the boolean result comes straight
			// from that helper.
			if (isHttpMode)
				return httpConnectionHelper.postReportEventData(jobject);
			else 
				return httpsConnectionHelper.postReportEventData(jobject);
		}

		/* posting the Report event data with JSON format to be stored on the server.*/
		public boolean postReportEventDataJson(String jobject)
		{
			if (isHttpMode)
				return httpConnectionHelper.postReportEventDataJson(jobject);
			else 
				return httpsConnectionHelper.postReportEventDataJson(jobject);
		}
		
		/* posting the Report event data with JSON format to be stored on the server.*/
		public boolean postReportEventDataJsonApp(String jobject)
		{
			if (isHttpMode)
				return httpConnectionHelper.postReportEventDataJsonApp(jobject);
			else 
				return httpsConnectionHelper.postReportEventDataJsonApp(jobject);
		}
		
		/* posting the Report event user with JSON format to be stored on the server.*/
		public boolean postReportEventUser(String jobject)
		{
			if (isHttpMode)
				return httpConnectionHelper.postReportEventUser(jobject);
			else 
				return httpsConnectionHelper.postReportEventUser(jobject);
		}
		
		/* posting the Report event data to be returned from the server.*/
		public String postServerLicensesData(String kind,String fingerprint) 	
		{
			// Returns the helper's response string unchanged; this class adds no parsing or null
			// handling.
			if (isHttpMode)
				return httpConnectionHelper.postServerLicensesData(kind, fingerprint);
			else 
				return httpsConnectionHelper.postServerLicensesData(kind, fingerprint);
		}
		
		public String getServerMalwareBlackListData(String url,String licenseKey,String listName,String version)
		{
			if (isHttpMode)
				return httpConnectionHelper.getServerMalwareBlackListData(url, licenseKey, listName, version);
			else 
				return httpsConnectionHelper.getServerMalwareBlackListData(url, licenseKey, listName, version);
		}
		
		public String getServerWebBlackListData(String url,String licenseKey,String version)
		{
			if (isHttpMode)
				return httpConnectionHelper.getServerWebBlackListData(url, licenseKey, version);
			else 
				return httpsConnectionHelper.getServerWebBlackListData(url, licenseKey, version);
		}
		
		
		public String getLicencePINData(String licenseKey,String version,String machineID) 	
		{
			if (isHttpMode)
				return httpConnectionHelper.getLicencePINData(licenseKey, version, machineID);
			else 
				return httpsConnectionHelper.getLicencePINData(licenseKey, version, machineID);
		}
		
		public String getBlockinConnectionRulesData(String licenseKey,String version,String machineID) 
		{
			if (isHttpMode)
				return httpConnectionHelper.getBlockinConnectionRulesData(licenseKey, version, machineID);
			else 
				return httpsConnectionHelper.getBlockinConnectionRulesData(licenseKey, version, machineID);
		}
		
		public String getDSBCloudPropertiesData() 
		{
			// Unlike the other methods, this one tests the URL itself rather than isHttpMode;
			// because DSB_CLOUD_PROPERTIES_URL is dsb_host plus a path, both tests give the same
			// answer.
			if (ConfApp.DSB_CLOUD_PROPERTIES_URL.startsWith("http://"))
				return httpConnectionHelper.getDSBCloudPropertiesData();
			else 
				return httpsConnectionHelper.getDSBCloudPropertiesData();
		}
		
		public String submitCertificateUpdate(String cert) 			
		{
			if (isHttpMode)
				return httpConnectionHelper.submitCertificateUpdate(cert);
			else 
				return httpsConnectionHelper.submitCertificateUpdate(cert);
		}
		
		public String[] getClientPublickey(int publicKeyID,String license) 			
		{
			if (isHttpMode)
				return httpConnectionHelper.getClientPublickey(publicKeyID, license);
			else 
				return httpsConnectionHelper.getClientPublickey(publicKeyID, license);
		}
		
	}
