package net.teldalix.dsb.web_protector.blacklist;

import com.rennera.ada.easy.annotations.Table;

/**
 * One line of a license's phishing list.
 */
@Table(name="phishing_site")
public class PhishingSite extends BlackSite {
}
