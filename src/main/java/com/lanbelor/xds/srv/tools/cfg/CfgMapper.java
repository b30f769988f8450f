package com.lanbelor.xds.srv.tools.cfg;

/**
 * Maps raw xds.xml values before the config resolves its own ${key} references.
 * A value <code>$SysProp:&lt;name&gt;</code> becomes the system property &lt;name&gt; (null if it is
 * not set); every other value is returned unchanged.
 */
public class CfgMapper {
	public static final String SYSPROP = "$SysProp:";

	public static String mapCfg(String value) {
		if (value == null || !value.startsWith(SYSPROP)) {
			return value;
		}
		return System.getProperty(value.substring(SYSPROP.length()).trim());
	}
}
