/*
 * One risk rule: its operation, one of the two constants, and the factors it combines.
 */
package net.teldalix.dsb.connection_protector.risk;

import java.util.ArrayList;

public class Rule {
	
	/*{
	"rule":"AND",
	"factors":[
		{"rooted":true},
		{"unknownSourcesEnable":true}
	]
}*/
	
	public static final String OR_OPERATION = "OR";
	public static final String AND_OPERATION = "AND";
	
	/* (AND, OR) */
	public String operation;
	public ArrayList<Factor> factors;
}
