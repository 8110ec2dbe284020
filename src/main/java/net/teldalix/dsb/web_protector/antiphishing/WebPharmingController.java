package net.teldalix.dsb.web_protector.antiphishing;

import android.content.Context;

import net.teldalix.dsb.application.ExpressionGenerator;
import net.teldalix.dsb.device_protector.antipharming.AntipharmingHelper;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.events.EventSenderController;

/**
 * Pharming checks of a browsed URL against the device hosts file, through AntipharmingHelper, and
 * the pharming browsing event.
 */
public class WebPharmingController
{
	private AntipharmingHelper antipharmingHelper;
	private ExpressionGenerator expressionGenerator;
	private LicensingController licensingController;
	private EventSenderController eventSender;

	public WebPharmingController(Context context)
	{
		this.antipharmingHelper = new AntipharmingHelper(context);
		this.expressionGenerator = new ExpressionGenerator();
		this.licensingController = new LicensingController(context);
		this.eventSender = EventSenderController.getInstance(context);
	}

	public boolean isPharmingIncident(String url)
	{
		return this.antipharmingHelper.isPharmingIncident(url);
	}

	/**
	 * Looks up the URL's host, the part isPharmingIncident matches, so "http://x.com/a" gives the IP
	 * of the hosts line for x.com. Empty when no line matches.
	 */
	public String getPharmingIP(String url)
	{
		String host = url;
		if(this.expressionGenerator.isValidURL(url))
			host = this.expressionGenerator.getHostList().get(0);
		return this.antipharmingHelper.getPharmingIP(host);
	}

	public boolean pharmingAnalyzer(String url, boolean subimEvents)
	{
		boolean isMaliciousURL = false;
		if(this.isPharmingIncident(url))
		{
			if(subimEvents)
			{
				this.eventSender.sendPharmingBrowsingEvent(this.licensingController.getChainLicenseKey(), url, this.getPharmingIP(url));
			}
			isMaliciousURL = true;
		}
		return isMaliciousURL;
	}
}
