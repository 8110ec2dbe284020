/*
 * Persistent event record mapped to the event table: each annotated public field is a column whose
 * name comes from the constants declared above it. licensekey and send are marked required.
 * licensekeyArray has no column annotation, so it lives only in memory. The lowercase JSON-key
 * constants are separate from the column names so the same data can use other keys outside the
 * database. EventProvider reads and writes these records through the data context's eventDAO, and
 * its getNotSendEvents returns only those whose send flag is false.
 */
package net.teldalix.dsb.licensing.events;

import com.rennera.ada.easy.Entity;
import com.rennera.ada.easy.annotations.Table;
import com.rennera.ada.easy.annotations.TableField;

import java.util.ArrayList;

@Table(name = "event")
public class Event extends Entity {

	/*==========================================================================*
	 * CONSTANTS
	 *==========================================================================*/
	//-- Database columns names
	public static final String EVENT_TYPE = "eventtype";
	public static final String EVENT_VERSION = "eventVersion";
	public static final String MACHINE_USER_ID = "machineuserid";		
	public static final String DATE_TIME = "datetime";
	public static final String LICENSE_KEY = "licensekey";
	public static final String VERSION = "version";
	public static final String DATA = "data";
	public static final String DATADTO = "dataDTO";
	public static final String EXTRADATA = "extradata";
	public static final String SEND = "send";
	public static final String OSName = "OS";
	public static final String OSVERSION = "OSVersion";
	/**
	 * JSON key variants; the stored columns use OS and OSVersion instead.
	 */
	public static final String OSNameJson = "os";
	public static final String OSVERSIONJson = "osVersion";
	public static final String MODEL = "model";
	
	public static final String LICENSE_KEYJSON = "licenseKeys";
	
	
	
	@TableField(name=EVENT_TYPE, datatype= 6)
	public String eventtype; 
	
		
	@TableField(name=MACHINE_USER_ID, datatype= 6)
	public String machineuserid; 
	
			
	@TableField(name=DATE_TIME, datatype= 6)
	public String datetime;
	
	@TableField(name=LICENSE_KEY, datatype= 6, required = true)
	public String licensekey; 
	
	/**
	 * Not annotated, so not persisted; it is left empty after records are loaded from the table.
	 */
	public ArrayList<String> licensekeyArray; 
	
	
	@TableField(name=VERSION, datatype= 6)
	public String version; 
	
	@TableField(name=DATA, datatype= 6)
	public String data;
	
	@TableField(name=EXTRADATA, datatype= 6)
	public String extradata;
		
	/**
	 * false means the event is still pending; EventProvider's unsent-event query selects on this
	 * flag.
	 */
	@TableField(name=SEND, datatype= 1, required = true)
	public boolean send; 
	
	@TableField(name=OSName, datatype= 6)
	public String OS;
	
	@TableField(name=OSVERSION, datatype= 6)
	public String OSVersion;
	
	@TableField(name=MODEL, datatype= 6)
	public String deviceModel;
}
