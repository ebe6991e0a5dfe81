package remote.iWatchDVR;

//Define connection type for connect
public enum ICatchEnumConnectionMethod {
	
	/**
	 * ordinal() values shift if these entries are reordered.
	 */
	IC_METHOD_DVR,		
	IC_METHOD_ONVIF,
	IC_UNKNOWN,         //State before initialized	
}
