/*
 * Plain holder for one Z-Wave device's identifiers, type strings, energy, connection, alarm,
 * switch, tamper and temperature values, and name. The no-argument constructor zeroes every
 * number, leaves both type strings null and gives an empty name.
 */
package remote.iWatchDVR;

public class ICatchStructZWaveCore {

	public Integer m_dID;
	public Integer m_nID;
	public String m_sSpecificType;		//Device Type
	public String m_sGenericType;		//Sensor Type
	public Integer m_nEnergy;
	public Integer m_nConnection;
	public String m_sName;
	public Integer m_nAlarm;
	public Integer m_nSwitch;
	public Integer m_nTamper;
	public Integer m_nTemperature;

	ICatchStructZWaveCore()
	{
		m_dID=0;
		m_nID=0;
		m_sSpecificType=null;		//Device Type
		m_sGenericType=null;		//Sensor Type
		m_nEnergy=0;
		m_nConnection=0;
		m_sName=new String();
		m_nAlarm=0;
		m_nSwitch=0;
		m_nTamper=0;
		m_nTemperature=0;
	}
	
	/**
	 * The parameters list the generic type before the specific type and the name last, unlike the
	 * field order; each argument is stored as given, nulls included.
	 */
	ICatchStructZWaveCore(Integer dID, Integer nID, 
			String sGenericType, String sSpecificType, 
			Integer nEnergy, Integer nConnection,
			Integer nAlarm, Integer nSwitch, 
			Integer nTamper, Integer nTemperature,
			String sName)
	{
		m_dID=dID;
		m_nID=nID;
		m_sGenericType=sGenericType;		//Sensor Type
		m_sSpecificType=sSpecificType;		//Device Type
		m_nEnergy=nEnergy;
		m_nConnection=nConnection;
		m_nAlarm=nAlarm;
		m_nSwitch=nSwitch;
		m_nTamper=nTamper;
		m_nTemperature=nTemperature;
		m_sName=sName;
	}
}
