/*
 * Reports the version, the build number with its time stamp, and the build host in a three-element
 * array, read from a release-info class loaded by name. Any failure, such as that class being
 * absent, prints the stack trace and returns null.
 */
package com.lanbelor.xds3.server.cfg;

import com.lanbelor.releaseinfo.ReleaseInfo;

public class VersionRequestServiceImpl {

	private static final long serialVersionUID = -5813235865982808092L;

	public String[] requestVersion() throws Exception
	{
		try
		{
			String info[] = new String[3];
			Class clazz = Class.forName("dormera.AppReleaseInfo");
			
			ReleaseInfo release_info = (ReleaseInfo) clazz.newInstance();
			info[0] = release_info.getVersion();
			info[1] = release_info.getBuildNumber() +" "+ release_info.getBuildTimeStamp();
			info[2] = release_info.getBuildHost();
			
			return info;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			return null;
		}
	}
}
