/*
 * Maps one license per row of the "license" table through the entity annotations, each column
 * named by the matching constant. LicenseHelper fills it from the server reply and later records
 * flagged apps in the comma-joined malware and certificate fields. LicenseProvider saves and finds
 * rows by licenseKey.
 */
package net.teldalix.dsb.licensing;

import com.rennera.ada.easy.Entity;
import com.rennera.ada.easy.annotations.Table;
import com.rennera.ada.easy.annotations.TableField;

@Table(name = "license")
public class License extends Entity{

	public static final String LK = "lk";
	public static final String MALWARE_ACTIVE = "malwareActive";
	public static final String CLIENT_NAME = "clientName";
	public static final String LICENSE_STATUS = "licenseStatus";
	public static final String STATUS = "status";	
	public static final String MALWARE= "malware";
	public static final String CERTIFICATE= "certificate";	
	public static final String MALWARE_APPS= "malware_apps";
	public static final String MALWARE_PACKAGES= "malware_packages";
	public static final String MALWARE_SIGNATURES= "malware_signature";
	public static final String CERTIFICATE_APPS= "certificate_apps";
	public static final String CERTIFICATE_PACKAGES= "certificate_packages";
	public static final String CERTIFICATE_SIGNATURES= "certificate_signature";
	
	/**
	 * Required column; LicenseProvider finds rows and skips duplicates by exact match on this key.
	 */
	@TableField(name = LK, datatype = 6, required = true)
	public String licenseKey;
	
	@TableField(name = MALWARE_ACTIVE, datatype = 1)
	public boolean malwareActive;
	
	@TableField(name = LICENSE_STATUS, datatype = 2)
	public int licenseStatus;
	
	/**
	 * Status text copied from the server reply, separate from the entity state that
	 * LicenseProvider sets through setStatus.
	 */
	@TableField(name = STATUS, datatype = 6)
	public String status;
	
	@TableField(name = CLIENT_NAME, datatype = 6)
	public String clientName;
	
	@TableField(name = MALWARE, datatype = 1)
	public boolean malware;
	
	@TableField(name = CERTIFICATE, datatype = 1)
	public boolean certificate;
	
	/**
	 * Comma-joined list whose positions line up with malwarePackages and malwareSignatures;
	 * certificateApps pairs the same way with its own two fields.
	 */
	@TableField(name = MALWARE_APPS, datatype = 6)
	public String malwareApps;
	
	@TableField(name = MALWARE_PACKAGES, datatype = 6)
	public String malwarePackages;
	
	@TableField(name = MALWARE_SIGNATURES, datatype = 6)
	public String malwareSignatures;
	
	@TableField(name = CERTIFICATE_APPS, datatype = 6)
	public String certificateApps;
	
	@TableField(name = CERTIFICATE_PACKAGES, datatype = 6)
	public String certificatePackages;
	
	@TableField(name = CERTIFICATE_SIGNATURES, datatype = 6)
	public String certificateSignatures;
	 
}
