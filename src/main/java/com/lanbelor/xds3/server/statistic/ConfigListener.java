/*
 * Callback that Config runs after reloading the statistic settings file.
 */
package com.lanbelor.xds3.server.statistic;

public interface ConfigListener {
	public void configChanged();
}
