/*
 * Loads statistic report settings from xdsreport.prop in the configured directory and reloads them
 * whenever the file changes. On first creation, a missing file is replaced by a classpath template
 * and a statistic database is created. The file is then read and a watchdog is started. On each
 * change the settings are reread and every registered ConfigListener is told. Before parsing,
 * colons in keys are rewritten to underscores.
 */
package com.lanbelor.xds3.server.statistic;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigWriter;
import com.lanbelor.xds3.srv.base.dispatch.cfg.WatchDog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class Config {
	private static final SysOut log = SysOut.getInstance("XDS3");
	private static final String cfgName = "xdsreport.prop";
	private Properties prop = null;
	private WatchDog wd = null;
	private static Config instance = null;

	private Vector<ConfigListener> listenerV = new Vector<ConfigListener>();

	
	private static final String DEFAULT_XDS_STATISTIC_SYSTEM_PROPERTY_FILE = "com/lanbelor/xds3/server/statistic/xdsreport.prop";


	private Config() {
		_init();
	}

	/**
	 * Lazily creates the single instance; the first call also writes defaults, reads the file and
	 * starts the watchdog.
	 */
	public static Config getInstance() {
		if (instance != null)
			return instance;
		instance = new Config();
		return instance;
	}

	public void addListener(ConfigListener listener) {
		listenerV.addElement(listener);
	}

	public void removeListener(ConfigListener listener) {
		listenerV.removeElement(listener);
	}

	/**
	 * Order matters: the template must exist before _initCfg reads it, and the watchdog starts
	 * only after the first load.
	 */
	private void _init() {
		handleDefaultConfig();
		_initCfg();
		_addWD();
	}

	private void _addWD() {
		wd = new WatchDog(_getConfigFname()) {
			protected void doOnChange() {
				log.debug("File " + _getConfigFname() + " touched -> reinit !");
				_initCfg();
				// Listeners run after prop has been replaced, so they see the new values.
				Iterator iterator = listenerV.iterator();
				while (iterator.hasNext()) {
					ConfigListener listener = (ConfigListener) iterator.next();
					listener.configChanged();

				}
			}
		};
		wd.start();
	}

	private String _getConfigFname() {
		String path = ConfigWriter.getConfigPath();
		return path + File.separatorChar + cfgName;
	}

	public String getCfgValue(String key) {
		// Returns null for a missing key.
		return prop.getProperty(key);
	}

	public String getCfgValue(String key, String defaultV) {
		return prop.getProperty(key, defaultV);
	}

	private void _initCfg() {
		FileReader freader = null;
		try {
			freader = new FileReader(_getConfigFname());
			LineNumberReader reader = new LineNumberReader(freader);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Only the part before the first = changes: a:b=c:d becomes a_b=c:d. Properties
				// treats a colon as a key separator, so the key would otherwise end at it.
				int index = line.indexOf("=");
				if (index != -1) {
					String nlineo = line.substring(0, index);
					String nlinen = nlineo.replace(':', '_');
					line = nlinen + line.substring(index);
				}
				bout.write(line.getBytes());
				bout.write('\n');
			}
			freader.close();

			prop = new Properties(); // wichtigh !!! da .load nur append

			prop.load(new InputStreamReader(new ByteArrayInputStream(bout.toByteArray())));
		} catch (Exception e) {
			log.debug(e);
			// On failure, the previous settings are kept, or an empty set if none were loaded, and
			// a missing file is recreated from the template.
			if (prop == null)
				prop = new Properties();
			this.handleDefaultConfig();
		} finally {
			if (freader != null) {
				try {
					freader.close();
				} catch (Exception e) {
					log.debug(e);
				}
			}
		}
	}
	

	public void handleDefaultConfig(){
		 try {
			 // The template is written and the database created only when the file is absent;
			 // errors are logged, not thrown.
			 if (!_configExists(this._getConfigFname()))
				{
				 	this.writeConfigTemplete();
				 	 DBConnection dbconnection = new DBConnection ();
				 	 dbconnection.createStatisticXdsDB();
					 
				}
		} catch (Exception e) {
			 log.debug(e);
		}
	}
	
	private boolean _configExists(String fname) {
		File f = new File(fname);
		return f.exists();
	}
	
	private byte[] _readJarConfig(String resource) throws Exception {
		
	
		InputStream is = getClass().getClassLoader().getResourceAsStream( resource);
		// A missing resource throws here instead of letting an empty template be written.
		if (is == null) throw new Exception("Property file "+resource+" not found in classpath");

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] result_buffer = new byte[16384];
		int bytes = 0;
		while((bytes = is.read(result_buffer)) != -1) {
			out.write(result_buffer, 0, bytes);
		}
		is.close();
		return out.toByteArray();
	}
	
	public void writeConfigTemplete() throws Exception {
		byte[] b = _readJarConfig(DEFAULT_XDS_STATISTIC_SYSTEM_PROPERTY_FILE);
		File f = new File(_getConfigFname());
		// Overwrites any existing file with the template bytes.
		FileOutputStream fout = new FileOutputStream(f);
		fout.write(b);
		fout.close();
	}

	public static void main(String[] args) {
		try {
			// Creating the instance sets up defaults and starts the watchdog.
			getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
