package net.teldalix.dsb.web_protector.blacklist;

import com.rennera.ada.easy.Entity;
import com.rennera.ada.easy.annotations.TableField;

/**
 * One line of a license's web list (malware or phishing): the hash of a URL expression, the hash of
 * its host and the license the line came with.
 */
public abstract class BlackSite extends Entity {
    public static final String HASHED = "hashed";
    public static final String HOST = "host";
    public static final String LK = "lk";

    @TableField(name = HASHED, datatype = 6, required=true)
    public String hashed;

    @TableField(name = HOST, datatype = 6, required=true)
    public String host;

    @TableField(name = LK, datatype = 6, required=true)
    public String lk;
}
