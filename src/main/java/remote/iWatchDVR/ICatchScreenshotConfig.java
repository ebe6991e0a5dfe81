/*
 * Holds the screenshot file settings passed to the renderer's snapshot call; the constructor
 * starts all strings empty and all numbers at zero.
 */
package remote.iWatchDVR;

public class ICatchScreenshotConfig {
	public String m_sFileName;
	public Integer m_nFileNumber;
	public String m_sFileExt;
	public Integer m_nFileCompression;
	public String m_sFileDir;
	public String m_sFileSubDir;
	
	ICatchScreenshotConfig()
	{
		m_sFileName="";
		m_nFileNumber=0;
		m_sFileExt="";
		m_nFileCompression=0;
		m_sFileDir="";
		m_sFileSubDir="";
	}
}
