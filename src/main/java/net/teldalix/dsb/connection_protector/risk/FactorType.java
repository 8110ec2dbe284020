/*
 * Pairs each risk factor with the key string used for it in rule definitions, such as "rooted",
 * and turns such a key back into the constant.
 */
package net.teldalix.dsb.connection_protector.risk;

public enum FactorType {
	ROOT("rooted"), DEBUG_MODE("debugModeEnable"), INSECURE_NETWORK("isInsecureNetwork"), 
	FACE_DOWN("isDeviceFaceDown"), EMULATOR("isSimulator"), ENABLE_UNKNOWN_SOURCES("unknownSourcesEnable"), 
	PHARMING_INFECTED("pharmingInfected"), APP_INTEGRITY("appIntegrity"), MALWARE_INFECTED("malwareInfected");
	
	private String type="";
	
	FactorType(String type){
		this.type=type;
	}
	
	public String geTypeValue(){
		return this.type;
	}
	
	/**
	 * Exact, case-sensitive match tried in declaration order: "unknownSourcesEnable" gives
	 * ENABLE_UNKNOWN_SOURCES, and an unlisted key gives null. A null argument throws
	 * NullPointerException.
	 */
	public static FactorType getEnumValue(String factor){
		if(factor.equals(ROOT.geTypeValue())){
			return ROOT;
		}else if(factor.equals(DEBUG_MODE.geTypeValue())){
			return DEBUG_MODE;
		}else if(factor.equals(INSECURE_NETWORK.geTypeValue())){
			return INSECURE_NETWORK;
		}else if(factor.equals(FACE_DOWN.geTypeValue())){
			return FACE_DOWN;
		}else if(factor.equals(EMULATOR.geTypeValue())){
			return EMULATOR;
		}else if(factor.equals(ENABLE_UNKNOWN_SOURCES.geTypeValue())){
			return ENABLE_UNKNOWN_SOURCES;
		}else if(factor.equals(PHARMING_INFECTED.geTypeValue())){
			return PHARMING_INFECTED;
		}else if(factor.equals(APP_INTEGRITY.geTypeValue())){
			return APP_INTEGRITY;
		}else if(factor.equals(MALWARE_INFECTED.geTypeValue())){
			return MALWARE_INFECTED;
		}else{
			return null;		
		}
	}
	
}
