/*
 * Maps one row of the blacklist_version table: list name, version text, last update time and
 * license key, each a required string column. getVersionFormat splits the version on dots. The
 * helper reads parts 0 and 1, so a stored version such as "5.3" needs at least two parts.
 */
package net.teldalix.dsb.web_protector.blacklist;

import com.rennera.ada.easy.Entity;
import com.rennera.ada.easy.annotations.Table;
import com.rennera.ada.easy.annotations.TableField;

@Table(name="blacklist_version")
public class WebBlacklistVersion extends Entity {
    public static final String NAME = "list_name";
    public static final String VERSION = "list_version";
    public static final String LAST_UPDATE = "last_update";
    public static final String LK = "lk";
    
    @TableField(name = NAME, datatype = 6, required=true)
    public String list_name ;
    
    @TableField(name = VERSION, datatype = 6, required=true)
    public String list_version ;
    
    @TableField(name = LAST_UPDATE, datatype = 6, required=true)
    public String last_update;
    
    @TableField(name = LK, datatype = 6, required=true)
    public String lk;
    
	public String[] getVersionFormat(){
		String[] version = list_version.split("\\.");
		return version;
	}
}
