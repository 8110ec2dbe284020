package net.teldalix.dsb.licensing.protected_sites;

import com.rennera.ada.easy.Entity;
import com.rennera.ada.easy.annotations.Table;
import com.rennera.ada.easy.annotations.TableField;

/**
 * Persisted protected site: a host given by a license (user false, with its lk) or added by the
 * user (user true).
 */
@Table(name = "protected_site")
public class ProtectedSite extends Entity {

	public static final String URL = "url";
	public static final String LK = "lk";
	public static final String DESCRIPTION = "description";
	public static final String USER = "user";

	@TableField(name = URL, datatype = 6, required = true)
	public String url;

	@TableField(name = LK, datatype = 6)
	public String lk;

	@TableField(name = DESCRIPTION, datatype = 6)
	public String description;

	@TableField(name = USER, datatype = 1)
	public boolean user;
}
