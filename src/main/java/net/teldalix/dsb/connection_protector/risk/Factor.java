package net.teldalix.dsb.connection_protector.risk;

public class Factor {
	
	/*{
	"rule":"AND",
	"factors":[
		{"rooted":true},
		{"unknownSourcesEnable":true}
	]
}*/
	
	public boolean value;
	/**
	 * type holds a factor key such as "rooted"; value holds the boolean paired with it.
	 */
	public String type;
}
