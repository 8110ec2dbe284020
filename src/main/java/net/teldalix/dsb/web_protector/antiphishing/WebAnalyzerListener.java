/*
 * Callbacks fired when the controller starts or stops web analysis.
 */
package net.teldalix.dsb.web_protector.antiphishing;

public interface WebAnalyzerListener 
{
	void onWebAnalyzerOn();
	void onWebAnalyzerOff();
}
