/*
 * Loads the XDS configuration file into one Properties set per URL pattern and answers lookups on
 * it through a singleton that is built on first use. getInstance builds the instance. Its
 * constructor starts a file watchdog and a shutdown hook, and getInstance then calls reinit.
 * reinit parses the file through _readConfig and _readConfigValues, swaps the map, re-creates SSL
 * setup for each pattern, notifies targets that were dropped since the last load, and starts the
 * resend and subscribe threads. Each pattern's Properties also holds two vectors of external
 * systems, forward and child. Lookups search these next to the shared list of external systems,
 * and writeConfig persists them on shutdown.
 */
package com.lanbelor.xds3.srv.base.dispatch.cfg;

import com.lanbelor.xds.srv.tools.cfg.CfgMapper;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.http.async.ResendThread;
import com.lanbelor.xds3.http.ssl.SSLinit;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.subscribe.SubscribeThread;
import com.lanbelor.xds3.server.subscribe.Tool;
import com.lanbelor.xds3.srv.base.dispatch.StringCompare;
import com.lanbelor.xds3.srv.base.extended.ExtendedMetadata;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Singelton for configuration
 */
public class ConfigManager {

	private static final SysOut sysLog = SysOut.getInstance("XDS3");


	/**
	 * URL pattern to its settings. reinit replaces the whole map with a freshly read one, so
	 * callers see either the old or the new configuration. Besides String values, each Properties
	 * holds Vector values under FORWARDV and CHILDV.
	 */
	private HashMap<String, Properties> map = new HashMap<String, Properties>();
	/**
	 * Systems from the first externalSystems section, shared by all patterns; each is given type 3
	 * when read, and every getExternalSystemsFor* lookup searches this list before the pattern's
	 * child list.
	 */
	private Vector<ExternalSystem> localSystemsV = new Vector<ExternalSystem>();
	/**
	 * Property keys under which _readConfigValues stores a fresh Vector<ExternalSystem> per
	 * pattern; code that reads them assumes both are present for every pattern in the map.
	 */
	private static String FORWARDV = "FORWARDV";
	private static String CHILDV = "CHILDV";

	/**
	 * The parser factory is configured once inside readConfig; the builder is created then and
	 * reused for every later reload.
	 */
	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private DocumentBuilder builder = null;
	/**
	 * Set only by getInstance; the shutdown hook and addChildSystems reach the manager through it.
	 */
	private static ConfigManager instance = null;
	private WatchDog wd = null;
	/**
	 * Singelton for configuration
	 */
	private ConfigManager() {
		// Starts watching the config file before the first reinit runs, so the map stays empty
		// until getInstance calls reinit.
		_addWD();
	}

	/**
	 * Set by the shutdown hook so that a file change seen while shutting down does not reload the
	 * map that writeConfig is about to persist.
	 */
	private static boolean isShutDown = false;
	/**
	 * Shown by dumpHTML; the watchdog refreshes it after every reinit it triggers, including a
	 * reinit that failed to read the file and kept the old map.
	 */
	public String lastConfigChange = new Tool().createDateTimestamp();
	private void _addWD() {
		// Watches the file path given by ConfigWriter; doOnChange runs on each detected change and
		// reloads the whole configuration.
		wd = new WatchDog(ConfigWriter.getConfigLocation()) {

			protected void doOnChange() {
				if (isShutDown) {
					sysLog.debug("File " + ConfigWriter.getConfigLocation() + " touched -> isShutDown !");
					return;
				}

				sysLog.debug("File " + ConfigWriter.getConfigLocation() + " touched -> reinit !");
				reinit();
				lastConfigChange = new Tool().createDateTimestamp();
			}

		};

		wd.start();
		// Registered once, from the private constructor, so only one hook exists per instance.
		addShutdown();
	}

	private void addShutdown() {
		// On JVM exit the hook blocks further reloads first, then writes the forward and child
		// systems of the current map back through writeConfig.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				sysLog.debug("SHUTDOWN !! ");
				isShutDown = true;
				ConfigManager.getInstance().writeConfig();
			}
		});
	}


    /**
     * Builds one system element per pattern; missing datasource settings become empty attributes,
     * while url and domain are appended as they are, so a missing one shows as the text null.
     * Example: one pattern with url u and domain d and no datasources gives <root><system url='u'
     * domain='d' docDS='' metaDS=''/></root>.
     */
    public String getLocalServicesAsXML() {
        StringBuffer sb = new StringBuffer("<root>");

        Iterator<String> it = map.keySet().iterator();

        while (it.hasNext()) {
            String key = it.next();
            Properties p = map.get(key);
            String url = p.getProperty(ConfigKeys.localurl);
            String domain = p.getProperty(ConfigKeys.xdsdomainID);

            String docDs = p.getProperty(ConfigKeys.documentDataSource);
            String metaDs = p.getProperty(ConfigKeys.xdsMetadataDatasource);

            if (metaDs == null) {
                metaDs = "";
            }

            if (docDs == null) {
                docDs = "";
            }
            
            sb.append("<system url='" + url + "' domain='" + domain + "' docDS='" + docDs + "' metaDS='" + metaDs + "'/>");
        }
        sb.append("</root>");

        return sb.toString();
    }

	/**
	 * Writes an HTML page for the configuration. If an ident can be built from the servlet path,
	 * only the matching pattern is shown; if building it throws, the error is swallowed and every
	 * pattern is listed.
	 */
	public void dumpHTML(PrintWriter out, String servletPath) throws Exception {
		HTMLInfo.printHardwareKeyAndVersion(out);

		IdentC reident = null;
		try {
			reident = IdentC.createCFGIdent(servletPath);
		} catch (Exception e) {

		}


		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			if (reident != null) {
				// Filters patterns when an ident was resolved; with reident null the loop prints
				// all of them.
				if (!reident.getIdent().equals(key)) {
					continue;
				}
			}

			Properties p = map.get(key);

			out.println("<h1>Configuration for URL-Pattern: " + key + " </h1>");
                        out.println("Version: 5.0.37-1 <br>");
			out.println("Java Version: " + ManagementFactory.getRuntimeMXBean().getVmVersion() + " <br>");
			out.println("Configuration changed: " + lastConfigChange + " <br>");
			out.println("Local Charset:" + Charset.defaultCharset().toString() + " <br>");

			out.println("<br><table border='1'>");
			// Sorting through a TreeMap gives the table a stable, alphabetical key order; the
			// value itself is still read from the original Properties.
			Map sortedMap = new TreeMap(p);
			Iterator it2 = sortedMap.keySet().iterator();
			while (it2.hasNext()) {
				String skey = (String) it2.next();
				Object value = p.get(skey);

				String txt = value.toString();

				// Keystore and truststore passwords are skipped so they never reach the page.
				if (skey.equals(ConfigKeys.truststorePass) ||
				 skey.equals(ConfigKeys.keystorePass)) {
					continue;
				}

				// FORWARDV and CHILDV hold vectors whose text spans several lines; turning
				// newlines into <br> keeps one table cell readable.
				if (value instanceof Vector) {
					txt = txt.replaceAll("\n", "<br>");
				}

				out.println("<tr><td>" + skey + "</td><td>" + txt);
        String[] dbinfo = null;
        // Only the four datasource keys get a nested table of database details, taken from a DB
        // ident built for XDS3/ plus the pattern and chosen by repository or registry and select
        // or modify.
        if (skey.equals(ConfigKeys.documentDataSource)) {
           dbinfo = IdentC.createDBIdent("XDS3/"
            + key).getRepositorySelectDatabaseInformation();

        } else if (skey.equals(ConfigKeys.xdsMetadataDatasource)) {
           dbinfo = IdentC.createDBIdent("XDS3/"
            + key).getRegistrySelectDatabaseInformation();
        } else if (skey.equals(ConfigKeys.documentModifyDataSource)) {
           dbinfo = IdentC.createDBIdent("XDS3/"
            + key).getRepositoryModifyDatabaseInformation();
        } else if (skey.equals(ConfigKeys.xdsMetadataModifyDatasource)) {
           dbinfo = IdentC.createDBIdent("XDS3/"
            + key).getRegistryModifyDatabaseInformation();
        }

        if (dbinfo != null) {
           out.println("<br><table>");
           for (int i = 0; i < dbinfo.length; i++) {
              out.println("<tr>" + dbinfo[i] + "</tr>");
           }
           out.println("</table>");
        }

				out.println("</td></tr>");
			}
			out.println("</table>");
			out.println("</p>");
		}

	}

	/**
	 * Logs each pattern's sorted properties without the two passwords, then a banner per pattern.
	 * The repository UID and datasource lines appear only when those keys are set, so a pure
	 * registry shows no document datasource line.
	 */
	public void dump() {
		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Properties p = map.get(key);
			sysLog.debug("URL-Pattern (" + key + ") with the following Properties:");
			sysLog.debug("-----------------------------------------------------------");
			Map sortedMap = new TreeMap(p);
			Iterator it2 = sortedMap.keySet().iterator();
			while (it2.hasNext()) {
				String skey = (String) it2.next();

				if (skey.equals(ConfigKeys.truststorePass) ||
				 skey.equals(ConfigKeys.keystorePass)) {
					continue;
				}

				Object value = p.get(skey);
				sysLog.debug(skey + "=" + value);


			}
			sysLog.debug("--");
		}

		StringBuffer sb = new StringBuffer("\n");

		it = map.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Properties p = map.get(key);

			sb.append("\t********************************************************************\n");
			sb.append("\t*    XDS Actor ID            : " + p.getProperty(ConfigKeys.id) + "\n");
			sb.append("\t*    XDS Submit/Query URL    : " + p.getProperty(ConfigKeys.localurl) + "\n");
			sb.append("\t*    XDS Domain              : " + p.getProperty(ConfigKeys.xdsdomainID) + "\n");
			sb.append("\t*    XDS HomeCommunity ID    : " + p.getProperty(ConfigKeys.homeCommunityID) + "\n");

			if (p.getProperty(ConfigKeys.repositoryUID) != null) {
				sb.append("\t*    XDS RepositoryUnique ID : " + p.getProperty(ConfigKeys.repositoryUID) + "\n");
			}
			if (p.getProperty(ConfigKeys.xdsMetadataDatasource) != null) {
				sb.append("\t*    XDS Metadata Datasource : " + p.getProperty(ConfigKeys.xdsMetadataDatasource) + "\n");
			}
			if (p.getProperty(ConfigKeys.documentDataSource) != null) {
				sb.append("\t*    XDS Document Datasource : " + p.getProperty(ConfigKeys.documentDataSource) + "\n");
			}
			sb.append("\t*    HTTP Port/Scheme        : " + p.getProperty(ConfigKeys.localport) + "/" +
			 p.getProperty(ConfigKeys.localscheme) + "\n");

			sb.append("\t********************************************************************\n");

		}


		sysLog.debug(sb.toString());

	}

	/**
	 * Reloads the whole configuration. If reading fails, the error is logged and the previous map
	 * stays active. Otherwise the new map is swapped in, extended metadata is reset, the SSL and
	 * notification diff runs, threads are started and the result is logged. Errors in the diff are
	 * logged and do not stop the thread start.
	 */
	public void reinit() {

		HashMap<String, Properties> oldmap = new HashMap<String, Properties>();
		// A copy of the current map is kept so that _diffMap can compare the old and new settings
		// after the swap.
		oldmap.putAll(map);

		try {
			map = _readConfig();
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer("\n");
			sb.append(
			 "\t******************************************************** ERROR !\n");
			sb.append("\tERROR:" + e.getMessage() + "\n");
			sb.append(
			 "\t****************************************************************\n");
			sysLog.error(sb.toString(), e);
			return;
		}

		ExtendedMetadata.reInit();

		defaultRegServletPath = null;
		defaultRepServletPath = null;

		try {
			_diffMap(oldmap, map);
		} catch (Exception e) {
			sysLog.error(e);
		}

		handleThreads();
		dump();

	}

	/**
	 * First clears SSL setup for every old pattern, then sets SSL for every new one; a failing
	 * pattern is logged and skipped. For patterns present in both maps, each parent, forward or
	 * metadata service URL that was set before but is empty now receives one message.
	 */
	private void _diffMap(HashMap<String, Properties> oldmap, HashMap<String, Properties> newmap) throws Exception {

		Iterator<String> it = oldmap.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();

			Properties oldp = oldmap.get(key);
			IdentC ident = null;
			try {
				ident = IdentC.createCFGIdent("XDS3/" + key);
			} catch (Exception e) {
				sysLog.error(e);
				continue;
			}

			SSLinit.clearSSLforIdent(ident);

		}

		it = newmap.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Properties newp = newmap.get(key);
			IdentC ident = null;
			try {
				ident = IdentC.createCFGIdent("XDS3/" + key);
			} catch (Exception e) {
				sysLog.error(e);
				continue;
			}

			try {
				new SSLinit().setSSL(ident);
			} catch (Exception e) {
				StringBuffer sb = new StringBuffer("\n");
				sb.append(
				 "\t******************************************************** ERROR !\n");
				sb.append("\tXDS Config Error: Can't init SSL, " + e.getMessage() + "\n");
				sb.append(
				 "\t****************************************************************\n");
				sysLog.error(sb.toString(), e);

			}

			String newparent = newp.getProperty(ConfigKeys.parent);
			String newforward = newp.getProperty(ConfigKeys.forwardSubmitURL);
			String newmetadataServiceURL = newp.getProperty(ConfigKeys.metadataServiceURL);


			// A pattern that is new in this load has nothing to withdraw, so only SSL setup
			// applies to it.
			Properties oldp = oldmap.get(key);
			if (oldp == null) {
				continue;
			}

			String oldparent = oldp.getProperty(ConfigKeys.parent);
			String oldforward = oldp.getProperty(ConfigKeys.forwardSubmitURL);
			String oldmetadataServiceURL = oldp.getProperty(ConfigKeys.metadataServiceURL);



			// Empty strings count as not configured, so changing a value from "x" to "" is handled
			// like removing it.
			if (oldparent == null || oldparent.length() == 0) {
				oldparent = null;
			}
			if (oldforward == null || oldforward.length() == 0) {
				oldforward = null;
			}
			if (oldmetadataServiceURL == null || oldmetadataServiceURL.length() == 0) {
				oldmetadataServiceURL = null;
			}

			if (newparent == null || newparent.length() == 0) {
				newparent = null;
			}
			if (newforward == null || newforward.length() == 0) {
				newforward = null;
			}
			if (newmetadataServiceURL == null || newmetadataServiceURL.length() == 0) {
				newmetadataServiceURL = null;
			}


			ExternalSystem lex = ExternalSystem.readService(oldp);
			// The message carries the old system's type, name, id and filter, with every URL and
			// domain field emptied.
			ExternalSystem clex =
			 new ExternalSystem(lex.getType(),
			 lex.getName(), "", "","","", "",
			 lex.getId(), "", lex.getFilter());


			// Tracks the targets already messaged. Example: if parent and forward were both "u"
			// and both are now empty, u is sent one message, not two.
			Vector<String> tmpV = new Vector<String>();

			// Notify every target that was configured before but is no longer present
			if (oldparent != null) {
				if (newparent == null) {
					DispatchCfgManager.getInstance().sendOneMess(oldparent, clex);
					tmpV.addElement(oldparent);
				}
			}

			if (oldforward != null) {
				if (newforward == null) {
					if (!tmpV.contains(oldforward)) {
						DispatchCfgManager.getInstance().sendOneMess(oldforward, clex);
					}
					tmpV.addElement(oldforward);
				}
			}

			if (oldmetadataServiceURL != null) {
				if (newmetadataServiceURL == null) {
					if (!tmpV.contains(oldmetadataServiceURL)) {
						DispatchCfgManager.getInstance().sendOneMess(oldmetadataServiceURL, clex);
					}
					tmpV.addElement(oldmetadataServiceURL);
				}
			}

		}

	}

	/**
	 * Merges the forward and child systems of every pattern into two lists and hands them to
	 * ConfigWriter; it relies on each pattern's Properties holding both vectors, as
	 * _readConfigValues guarantees.
	 */
	public void writeConfig() {
		ConfigWriter cw = new ConfigWriter();

		Vector<ExternalSystem> allForwardSystemsV = new Vector<ExternalSystem>();
		Vector<ExternalSystem> allChildSystemsV = new Vector<ExternalSystem>();

		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Properties p = map.get(key);

			Vector<ExternalSystem> childSystemsV = (Vector<ExternalSystem>) p.get(CHILDV);
			Vector<ExternalSystem> forwardSystemsV = (Vector<ExternalSystem>) p.get(FORWARDV);

			allForwardSystemsV.addAll(forwardSystemsV);
			allChildSystemsV.addAll(childSystemsV);
		}

		cw.writeExternalSystems(allForwardSystemsV, allChildSystemsV);
	}

	/** getInstance
	 *
	 * @return ConfigManager
	 */
	public synchronized static ConfigManager getInstance() {
		// Synchronized, so concurrent first calls build one instance. The instance is assigned
		// before reinit runs, so the shutdown hook registered during construction gets this same
		// object.
		if (instance != null) {
			return instance;
		}
		instance = new ConfigManager();
		instance.reinit();
		return instance;
	}

	private String defaultRegServletPath = null;

	/**
	 *
	 * @return String
	 * @throws Exception
	 */
	public String getDefaultRegServletPath() throws Exception {
		// With a single configured pattern, that pattern serves as the default registry path
		// whatever it is named; otherwise a pattern keyed reg must exist. The returned value is
		// the stored urlpattern, which equals the map key.
		if (map.size() == 1) {
			Properties p = map.values().iterator().next();
			return p.getProperty(ConfigKeys.urlpattern);

		}

		Properties p = map.get("reg");
		if (p == null) {
			throw new Exception("Can't find any lcoal Registry with url-pattern = reg ");
		}
		return p.getProperty(ConfigKeys.urlpattern);
	}

	private String defaultRepServletPath = null;

	/**
	 *
	 * @return String
	 * @throws Exception
	 */
	public String getDefaultRepServletPath() throws Exception {
		// Same rule as the registry path, but with the key rep.
		if (map.size() == 1) {
			Properties p = map.values().iterator().next();
			return p.getProperty(ConfigKeys.urlpattern);

		}

		Properties p = map.get("rep");
		if (p == null) {
			throw new Exception("Can't find any lcoal Repository with url-pattern = rep ");
		}
		return p.getProperty(ConfigKeys.urlpattern);
	}

	/**
	 * extendsOther
	 *
	 * @param ident IdentC
	 * @return boolean
	 * @throws IOException
	 *
	 */
	public boolean extendsOther(IdentC ident) throws IOException {
		// True only when metadataServiceURL is non-empty; an unknown ident makes getConfigValue
		// throw IOException.
		String tmp = getConfigValue(ident, ConfigKeys.metadataServiceURL);
		if (tmp != null && tmp.length() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * addChildSystems
	 *
	 * @param v Vector
	 * @param node String
	 * @param ident IdentC
	 * @throws Exception
	 *
	 *
	 */
	public void addChildSystems(Vector<ExternalSystem> v, String node, IdentC ident) throws Exception {
		// Merges reported systems into the pattern's lists. Each one gets the pattern's id as
		// parent. A forward-type system also turns on the async service flag and is moved out of
		// the child list. Any other type is moved out of the forward list. A system already
		// present, found through indexOf and so through equals, is updated in place rather than
		// added again.
		if (v == null || v.size() == 0) {
			return;
		}

		// An unknown ident or an empty input leaves the configuration untouched without an error.
		Properties p = map.get(ident.getIdent());

		if (p == null) {
			return;
		}
		String parentid = p.getProperty(ConfigKeys.id);
		Vector<ExternalSystem> childSystemsV = (Vector<ExternalSystem>) p.get(CHILDV);
		Vector<ExternalSystem> forwardSystemsV = (Vector<ExternalSystem>) p.get(FORWARDV);




		Enumeration<ExternalSystem> en = v.elements();
		while (en.hasMoreElements()) {
			ExternalSystem newsystem = en.nextElement();
			int type = newsystem.getType();
			newsystem.setParentID(parentid);

			if (type == ExternalSystem.FORWARD_TYPE) {

				sysLog.info("childSystemsV: type = ExternalSystem.FORWARD_TYPE -> set async active !");

				ConfigManager.getInstance().setConfigValue(ident, ConfigKeys.startASYNCService, "true");

				int index = forwardSystemsV.indexOf(newsystem);

				if (index == -1) {
					forwardSystemsV.addElement(newsystem);
					if(childSystemsV.contains(newsystem)){
						childSystemsV.remove(newsystem);
					}
				} else {
					ExternalSystem oldsystem = forwardSystemsV.elementAt(index);
					oldsystem.update(newsystem);
				}
			} else {
				int index = childSystemsV.indexOf(newsystem);

				if (index == -1) {
					childSystemsV.addElement(newsystem);
					if(forwardSystemsV.contains(newsystem)){
						forwardSystemsV.remove(newsystem);
					}
				} else {
					ExternalSystem oldsystem = childSystemsV.elementAt(index);
					oldsystem.update(newsystem);
				}
			}

		}

		sysLog.debug("childSystemsV:" + childSystemsV);
		sysLog.debug("forwardSystemsV:" + forwardSystemsV);
    
	}

	/**
	 * getDomainsForIdent
	 *
	 * @param ident IdentC
	 * @return String
	 *
	 */
	public String getDomainsForIdent(IdentC ident) {
		// Precondition: the ident must be a configured pattern. Appends each forward system's
		// domain to the local one. Example: local "1.2" with forward domains "A" and "B" gives
		// "1.2,A,B".
		Properties p = map.get(ident.getIdent());
		String xdsdomainID = p.getProperty(ConfigKeys.xdsdomainID);

		Vector<ExternalSystem> forwardSystemsV = (Vector<ExternalSystem>) p.get(FORWARDV);
		Enumeration<ExternalSystem> en = forwardSystemsV.elements();
		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
			xdsdomainID = xdsdomainID.concat("," + system.getDomain());
		}

		return xdsdomainID;
	}

	/**
	 * getIdentNameForLocalConfiguredDomain
	 *
	 * @param domain String
	 * @return String
	 *
	 */
	public String getIdentNameForLocalConfiguredDomain(String domain) {
		// Returns the first pattern whose own domain, or the domain of one of its forward systems,
		// matches through StringCompare.contains. The iteration order of a HashMap is unspecified,
		// so if several patterns match, which key comes back is not fixed. Returns null if none
		// match.
		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Properties p = map.get(key);
			String xdsdomainID = p.getProperty(ConfigKeys.xdsdomainID);

			if (StringCompare.contains(xdsdomainID, domain)) {
				return key;
			}

		Vector<ExternalSystem> forwardSystemsV = (Vector<ExternalSystem>) p.get(FORWARDV);
		Enumeration<ExternalSystem> en = forwardSystemsV.elements();
		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
      sysLog.debug("getIdentNameForLocalConfiguredDomain sysdom="  +system.getDomain()+ " domain="  +domain);
      if (StringCompare.contains(system.getDomain(), domain)) {
         return key;
      }
		}


		}

		return null;
	}

	/**
	 *
	 * @param reqAction String
	 * @param domain String
	 * @param ident IdentC
	 * @return List
	 */
	public List<String> getUrlForDomainAgainstForwardV(String reqAction, String domain, IdentC ident) {
		ArrayList<String> list = new ArrayList<String>();
		Properties p = map.get(ident.getIdent());
		Vector<ExternalSystem> forwardSystemsV = (Vector<ExternalSystem>) p.get(FORWARDV);
		Enumeration<ExternalSystem> en = forwardSystemsV.elements();
		
		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
                        sysLog.debug("getUrlForDomainAgainstForwardV sysdom="  +system.getDomain()+ " domain="  +domain);


			// With no domain, the query URLs of all forward systems that have one are collected.
			// With a domain, the retrieve URLs of forward systems whose domain matches are
			// collected.
			if (domain == null || domain.length() == 0) {
                            if (system.getQueryURL()!=null && system.getQueryURL().length()>0) {
				list.add(system.getQueryURL());
                            }
                            
			} else if (StringCompare.contains(system.getDomain(), domain)) {
				list.add(system.getRetrieveURL());
			}
		}

		return list;
	}

	/** getFilterForMetadataServiceURL
	 *
	 * @param ident IdentC
	 * @return HashMap<String,String> url -> filter
	 * 
	 */
	public HashMap<String,String> getFilterForMetadataServiceURL(IdentC ident) {
		// Maps each type-5 child system's retrieve URL to its filter; two systems with the same
		// retrieve URL keep only the filter of the later one in list order.
		HashMap<String,String> resultH = new HashMap<String,String>();
		Properties prop = map.get(ident.getIdent());
		Vector<ExternalSystem> systemsV = (Vector<ExternalSystem>) prop.get(CHILDV);

		Enumeration<ExternalSystem> en = systemsV.elements();

		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
			int type = system.getType();
			// only metadata service systems (type 5)
			if (type != 5) {
				continue;
			}

			String filter = system.getFilter();

			resultH.put(system.getRetrieveURL(), filter);

		}

		return resultH;
	}


	/**
	 * Shared pattern of the three _check*AgainstForwardV helpers: an empty search value never
	 * matches, otherwise any forward system of the named pattern whose field matches through
	 * StringCompare.contains gives true.
	 */
	private boolean _checkDomainAgainstForwardV(String domain, String name) {
		if (domain == null || domain.length() == 0) {
			return false;
		}
		Properties p = map.get(name);
		Vector<ExternalSystem> forwardSystemsV = (Vector<ExternalSystem>) p.get(FORWARDV);
		Enumeration<ExternalSystem> en = forwardSystemsV.elements();
		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
			if (StringCompare.contains(system.getDomain(), domain)) {
				return true;
			}
		}
		return false;
	}

	private boolean _checkHomeAgainstForwardV(String home, String name) {
		if (home == null || home.length() == 0) {
			return false;
		}
		Properties p = map.get(name);
		Vector<ExternalSystem> forwardSystemsV = (Vector<ExternalSystem>) p.get(FORWARDV);
		Enumeration<ExternalSystem> en = forwardSystemsV.elements();
		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
			if (StringCompare.contains(system.getHomeCommunityID(), home)) {
				return true;
			}
		}
		return false;
	}

    private boolean _checkRepUIDAgainstForwardV(String repuid, String name) {
	if (repuid == null || repuid.length() == 0) {
	    return false;
	}
        
	Properties p = map.get(name);
	Vector<ExternalSystem> forwardSystemsV = (Vector<ExternalSystem>) p.get(FORWARDV);
	
        Enumeration<ExternalSystem> en = forwardSystemsV.elements();
	while (en.hasMoreElements()) {
	    ExternalSystem system = en.nextElement();
            
            if (StringCompare.contains(system.getRepUID(), repuid)) {
                return true;
            }
	}
	return false;
    }
        
	/**
	 * Checks the pattern's own repository UID first and then its forward systems; an unknown ident
	 * makes getConfigValue throw before the forward check.
	 */
	public boolean containsRepUID(IdentC ident, String repuid) throws Exception {
		String tmp = getConfigValue(ident, ConfigKeys.repositoryUID);
		if (StringCompare.contains(tmp, repuid)) {
			return true;
		}

		// also check against the forward systems
		if (_checkRepUIDAgainstForwardV(repuid, ident.getIdent())) {
		    return true;
		}

		return false;
	}
        
	/**
	 *
	 * @param ident IdentC
	 * @param home String
	 * @return boolean
	 * @throws Exception
	 */
	public boolean containsHomeID(IdentC ident, String home) throws Exception {

		// Home community ID check, with the same order as containsRepUID.
		String tmp = getConfigValue(ident, ConfigKeys.homeCommunityID);
		if (StringCompare.contains(tmp, home)) {
			return true;
		}

		// also check against the forward systems
		if (_checkHomeAgainstForwardV(home, ident.getIdent())) {
			return true;
		}

		return false;
	}

	/**
	 *
	 * @param ident IdentC
	 * @param domain String
	 * @return boolean
	 * @throws Exception
	 *
	 *
	 */
	public boolean containsDomain(IdentC ident, String domain) throws Exception {
		// Domain check, with the same order as containsRepUID.
		String tmp = getConfigValue(ident, ConfigKeys.xdsdomainID);

		if (StringCompare.contains(tmp, domain)) {
			return true;
		}

		// also check against the forward systems
		if (_checkDomainAgainstForwardV(domain, ident.getIdent())) {
			return true;
		}

		return false;
	}

	/**
	 * getExternalSystemsForDomain
	 *
	 * @param domain String
	 * @param ident IdentC
	 * @return ExternalSystem
	 */
	public ExternalSystem getExternalSystemsForDomain(String domain, IdentC ident) {

		// An empty domain returns null at once. Otherwise the shared external systems are searched
		// before the pattern's child systems, so a shared system wins when both match.
		if (domain == null || domain.length() == 0) {
			return null;
		}

		Enumeration<ExternalSystem> en = localSystemsV.elements();
		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
			if (StringCompare.contains(system.getDomain(), domain)) {
				return system;
			}
		}


		Properties prop = map.get(ident.getIdent());
		Vector<ExternalSystem> systemsV = (Vector<ExternalSystem>) prop.get(CHILDV);

		en = systemsV.elements();

		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
			if (StringCompare.contains(system.getDomain(), domain)) {
				return system;
			}

		}
		return null;

	}

	public ExternalSystem getExternalSystemsForRepUID(String repuid, IdentC ident) {

		// Same search order as getExternalSystemsForDomain, matching on repository UID.
		if (repuid == null || repuid.length() == 0) {
			return null;
		}

		Enumeration<ExternalSystem> en = localSystemsV.elements();
		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
                        
			if (StringCompare.contains(system.getRepUID(), repuid)) {
				return system;
			}
		}


		Properties prop = map.get(ident.getIdent());
		Vector<ExternalSystem> systemsV = (Vector<ExternalSystem>) prop.get(CHILDV);

		en = systemsV.elements();

		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
                        
			if (StringCompare.contains(system.getRepUID(), repuid)) {
                            return system;
			}

		}
		return null;

	}

	/** getExternalSystemsForHome
	 *
	 * @param home String
	 * @param ident IdentC
	 * @return ExternalSystem
	 */
	public ExternalSystem getExternalSystemsForHome(String home, IdentC ident) {

		// Same search order as getExternalSystemsForDomain, matching on home community ID.
		if (home == null || home.length() == 0) {
			return null;
		}

		Enumeration<ExternalSystem> en = localSystemsV.elements();
		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();

			if (StringCompare.contains(system.getHomeCommunityID(), home)) {
				return system;
			}
		}


		Properties prop = map.get(ident.getIdent());
		Vector<ExternalSystem> systemsV = (Vector<ExternalSystem>) prop.get(CHILDV);

		en = systemsV.elements();

		while (en.hasMoreElements()) {
			ExternalSystem system = en.nextElement();
			if (StringCompare.contains(system.getHomeCommunityID(), home)) {
				return system;
			}

		}
		return null;

	}

	/**
	 *
	 * @param ident IdentC
	 * @param key String
	 * @param value String
	 * @throws IOException
	 */
	public void setConfigValue(IdentC ident, String key, String value) throws IOException {
		// Changes only the in-memory Properties; reinit builds a fresh map from the file, so the
		// value lasts until the next reload.
		Properties prop = map.get(ident.getIdent());
		if (prop == null) {
			throw new IOException("No XDS Community with url-pattern ='" + ident.getIdent() + "' in configuration (xds.xml) found");
		}
		prop.setProperty(key, value);

	}


	/**
	 * @param identName String
	 * @param key String
	 * @return String
	 * @throws IOException
	 */
	public String getConfigValue(String identName, String key) throws IOException {
		// Throws for an unknown pattern, so a null result means the pattern exists but the key is
		// unset.
		Properties prop = map.get(identName);
		if (prop == null) {
			throw new IOException("No XDS Community with url-pattern ='" + identName + "' in configuration (xds.xml) found");

		}
		return prop.getProperty(key);
	}

	public String getConfigValue(IdentC ident, String key) throws IOException {
		Properties prop = map.get(ident.getIdent());
		if (prop == null) {
			throw new IOException("No XDS Community with url-pattern ='" + ident.getIdent() + "' in configuration (xds.xml) found");

		}
		return prop.getProperty(key);
	}

	public String getConfigValue(IdentC ident, String key, String defvalue) throws IOException {
		Properties prop = map.get(ident.getIdent());
		if (prop == null) {
			throw new IOException("No XDS Community with url-pattern ='" + ident.getIdent() + "' in configuration (xds.xml) found");

		}
		// The default applies only when the key is absent; an unknown pattern still throws.
		return prop.getProperty(key, defvalue);
	}
	/**
	 * @return List
	 * @throws IOException
	 */
	public List<String> getLocalRegistryIdentNames() throws IOException {

		// Patterns count as registries when their metadata datasource is non-empty.
		ArrayList<String> list = new ArrayList<String>();

		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Properties p = map.get(key);
			String tmp = p.getProperty(ConfigKeys.xdsMetadataDatasource);
			if (tmp != null && tmp.length() > 0) {
				list.add(key);
			}

		}

		return list;
	}

	/**
	 * @return List
	 * @throws IOException
	 */
	public List<String> getLocalRepositoryIdentNames() throws IOException {

		// Patterns count as repositories when their document datasource is non-empty.
		ArrayList<String> list = new ArrayList<String>();

		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Properties p = map.get(key);
			String tmp = p.getProperty(ConfigKeys.documentDataSource);
			if (tmp != null && tmp.length() > 0) {
				list.add(key);
			}

		}
		return list;
	}

	/**
	 * hasLocalRegistry( IdentC ident ):
	 * <br>
	 * <br>
	 * <br>
	 *
	 * @param ident IdentC
	 * @return boolean
	 * @throws IOException
	 */
	public boolean hasLocalRegistry(IdentC ident) throws IOException {
		// Precondition: the ident must be configured; there is no lookup check as in
		// getConfigValue.
		Properties prop = map.get(ident.getIdent());
		String tmp = prop.getProperty(ConfigKeys.xdsMetadataDatasource);
		return (tmp != null && tmp.length() > 0);
	}

	private boolean _overwriteChildHostName(Properties prop) {
		String tmp = prop.getProperty(ConfigKeys.overwriteChildHostName);
		// Boolean.parseBoolean makes any value other than "true", ignoring case, and a missing
		// value count as false.
		return Boolean.parseBoolean(tmp);
	}

	private void _addToMap(HashMap<String, Vector<ExternalSystem>> eX, String key, ExternalSystem value) {
		Vector<ExternalSystem> v = eX.get(key);
		if (v == null) {
			v = new Vector<ExternalSystem>();
			eX.put(key, v);
		}

		// Duplicates, judged by ExternalSystem equality, are dropped per target URL.
		if (!v.contains(value)) {
			v.addElement(value);
		}

	}

	/**
	 *
	 * @param ident IdentC
	 * @return boolean
	 * @throws IOException
	 */
	public boolean hasLocalRepository(IdentC ident) throws IOException {
		Properties prop = map.get(ident.getIdent());
		String tmp = prop.getProperty(ConfigKeys.documentDataSource);

		return (tmp != null && tmp.length() > 0);
	}


	/**
	 * Builds target URL to the systems to announce there. The pattern itself goes to its metadata
	 * service as type 5 when forwarding is enabled, to its forward URL as the forward type, and to
	 * its parent as type 3 unless parent equals forward. A pattern with a parent also sends to it
	 * every child, forward and shared system, all as type 3.
	 */
	public HashMap<String, Vector<ExternalSystem>> getNotificationDetails() {

		HashMap<String, Vector<ExternalSystem>> exH = new HashMap<String, Vector<ExternalSystem>>();

		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Properties p = map.get(key);

			String parent = p.getProperty(ConfigKeys.parent);
			String forward = p.getProperty(ConfigKeys.forwardSubmitURL);
			String metadataServiceURL = p.getProperty(ConfigKeys.metadataServiceURL);
			boolean forwardConfigToMetadataServiceURL = Boolean.parseBoolean(p.getProperty(ConfigKeys.forwardConfigToMetadataServiceURL, "false"));




			if (forwardConfigToMetadataServiceURL && metadataServiceURL != null && metadataServiceURL.length() > 0) {
         ExternalSystem ex = ExternalSystem.readService(p);
			ex.setType(5);
				_addToMap(exH, metadataServiceURL, ex);
			}

			if (forward != null && forward.length() > 0) {
            ExternalSystem ex = ExternalSystem.readService(p);
			ex.setType(ExternalSystem.FORWARD_TYPE);
				_addToMap(exH, forward, ex);
			}

			if (parent != null && parent.length() > 0) {
				if (!parent.equals(forward)) {
               ExternalSystem ex = ExternalSystem.readService(p);
				ex.setType(3);
					_addToMap(exH, parent, ex);
				}
			}


			// Only patterns with a parent relay their known systems upward; the others contribute
			// just the entries above.
			if (parent == null || parent.length() == 0) {
				continue;
			}

         ExternalSystem ex = ExternalSystem.readService(p);

			boolean overwriteChildHostName = _overwriteChildHostName(p);

			Vector<ExternalSystem> childSystemsV = (Vector<ExternalSystem>) p.get(CHILDV);
			Enumeration<ExternalSystem> en = childSystemsV.elements();

			while (en.hasMoreElements()) {
				ExternalSystem lex = en.nextElement();
            ExternalSystem clex = null;
 			String home = lex.getHomeCommunityID();
			String dom = lex.getDomain();

				// A child without its own home community or domain inherits the values of this
				// pattern.
				if (home == null || home.length() == 0) {
					home = ex.getHomeCommunityID();
				}
				if (dom == null || dom.length() == 0) {
					dom = ex.getDomain();
				}

				// With overwriteChildHostName the relayed entry uses this pattern's query and
				// retrieve URLs, so the parent reaches the child through this node instead of
				// contacting it directly.
				if (overwriteChildHostName) {
					clex = new ExternalSystem(
               3,
					 lex.getName(),
					 ex.getQueryURL(),
					 ex.getRetrieveURL(),
					 home,
         		 dom,
				 lex.getRepUID(),
					 lex.getId(), "", lex.getFilter());
				} else {
					clex = new ExternalSystem(
               3,
					 lex.getName(),
					 lex.getQueryURL(),
					 lex.getRetrieveURL(),
					 home,
         		 dom,
				 lex.getRepUID(),
					 lex.getId(), "", lex.getFilter());
				}

				_addToMap(exH, parent, clex);
			}


			Vector<ExternalSystem> forwardSystemsV = (Vector<ExternalSystem>) p.get(FORWARDV);
			en = forwardSystemsV.elements();

			while (en.hasMoreElements()) {
				ExternalSystem lex = en.nextElement();
            ExternalSystem clex = null;
				String home =lex.getHomeCommunityID();
				String dom =lex.getDomain();

				if (home == null || home.length() == 0) {
					home = ex.getHomeCommunityID();
				}
				if (dom == null || dom.length() == 0) {
					dom = ex.getDomain();
				}

				if (overwriteChildHostName) {
					clex = new ExternalSystem(
               3,
					 lex.getName(),
					 ex.getQueryURL(),
					 ex.getRetrieveURL(),
					 home,
         		 dom,
				 lex.getRepUID(),
					 lex.getId(), "", lex.getFilter());
				} else {
					clex = new ExternalSystem(
               3,
					 lex.getName(),
					 lex.getQueryURL(),
					 lex.getRetrieveURL(),
					 home,
         		 dom,
				 lex.getRepUID(),
					 lex.getId(), "", lex.getFilter());
				}

				_addToMap(exH, parent, clex);
			}

			// Shared external systems are relayed with their own home and domain, without the
			// fallback used for child and forward systems.
			en = localSystemsV.elements();
			while (en.hasMoreElements()) {
				ExternalSystem lex = en.nextElement();
           ExternalSystem clex = null;

				if (overwriteChildHostName) {
					clex = new ExternalSystem(
               3,
					 lex.getName(),
					 ex.getQueryURL(),
					 ex.getRetrieveURL(),
					 lex.getHomeCommunityID(),
         		 lex.getDomain(),
				 lex.getRepUID(),
					 lex.getId(), "", lex.getFilter());
				} else {
					clex = new ExternalSystem(
               3,
					 lex.getName(),
					 lex.getQueryURL(),
					 lex.getRetrieveURL(),
					 lex.getHomeCommunityID(),
         		 lex.getDomain(),
				 lex.getRepUID(),
					 lex.getId(), "", lex.getFilter());
				}


				_addToMap(exH, parent, clex);
			}


		}

		return exH;
	}

	/**
	 * @param fname String
	 * @return Document
	 * @throws Exception
	 */
	public Document readConfig(String fname) throws Exception {

		// The stream is closed in finally even when parsing fails.
		InputStream is = new FileInputStream(fname);

		// External general and parameter entities, external DTD loading and XInclude are turned
		// off before the builder is created; later calls reuse the cached builder.
		if (builder == null) {
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			builder = factory.newDocumentBuilder();
		}

		Document doc = null;
		try {
			doc = builder.parse(is);
		} finally {
			is.close();
		}

		return doc;
	}

	private HashMap<String, Properties> _readConfig() throws Exception {

		ConfigWriter writter = new ConfigWriter();
		// ConfigWriter prepares the default configuration before the file is read.
		writter.handleDefaultConfig();

		Document doc = readConfig(ConfigWriter.getConfigLocation());

		// A SpiritXDS element is required; its version attribute is passed on to
		// _readConfigValues.
		NodeList nl = doc.getElementsByTagName("SpiritXDS");
		if (nl == null || nl.getLength() == 0) {
			throw new Exception("Can't find config Section <SpiritXDS> !");
		}

		Element versionElem = (Element) nl.item(0);
		String version = versionElem.getAttribute("version");

		Properties templateP = new Properties();

		// Read template
		nl = doc.getElementsByTagName("rootConfig");
		// Without rootConfig, the template is an empty Properties, so the LocalSystem elements are
		// still read in non-template mode.
		if (nl == null || nl.getLength() == 0) {
			sysLog.info("Can't find config Section <rootConfig> !");

		} else {
			HashMap<String, Properties> templateH = new HashMap<String, Properties>();
			_readConfigValues(nl, templateH, null, version);
			// Template mode stores its single result under the key template.
			templateP = templateH.get("template");
		}

		// Read local Sections :
		nl = doc.getElementsByTagName("LocalSystem");
		// Without any LocalSystem element an empty map is returned; the external, forward and
		// child sections are then not read.
		if (nl == null || nl.getLength() == 0) {
			sysLog.warn("Can't find config Section <LocalSystem> ! No local XDS defined. Service XDS will not be started !");
			return new HashMap<String, Properties>();
		}

		HashMap<String, Properties> nodeprop = new HashMap<String, Properties>();

		_readConfigValues(nl, nodeprop, templateP, version);

		Vector<ExternalSystem> newLocalSystemsV = new Vector<ExternalSystem>();

		nl = doc.getElementsByTagName("externalSystems");
		// Only the first externalSystems element is read; every System inside it becomes a shared
		// system of type 3.
		if (nl != null && nl.getLength() > 0) {
			nl = ((Element) nl.item(0)).getElementsByTagName("System");
			if (nl != null && nl.getLength() > 0) {
				int cnt = nl.getLength();
				for (int i = 0; i < cnt; i++) {
					Element e = (Element) nl.item(i);
					ExternalSystem system = ExternalSystem.readService(e);
					system.setType(3);
					newLocalSystemsV.addElement(system);
				}
			}

		}

		// The new shared list is checked together with the patterns before it replaces the old
		// one.
		ConfigCheck.checkMap(nodeprop, newLocalSystemsV);
		localSystemsV = newLocalSystemsV;

		// Forward systems are read before child systems; each is attached to the patterns whose id
		// matches its parent id.
		nl = doc.getElementsByTagName("forward");
		if (nl != null && nl.getLength() > 0) {
			nl = ((Element) nl.item(0)).getElementsByTagName("System");
			if (nl != null && nl.getLength() > 0) {
				int cnt = nl.getLength();
				for (int i = 0; i < cnt; i++) {
					Element e = (Element) nl.item(i);
					ExternalSystem system = ExternalSystem.readService(e);
					_addToParent(system, FORWARDV, nodeprop);
				}
			}

		}

		nl = doc.getElementsByTagName("childs");
		if (nl != null && nl.getLength() > 0) {
			nl = ((Element) nl.item(0)).getElementsByTagName("System");
			if (nl != null && nl.getLength() > 0) {
				int cnt = nl.getLength();
				for (int i = 0; i < cnt; i++) {
					Element e = (Element) nl.item(i);
					ExternalSystem system = ExternalSystem.readService(e);
					_addToParent(system, CHILDV, nodeprop);
				}
			}

		}

		return nodeprop;

	}

	/**
	 * Adds the system to every pattern whose id equals the system's parent id, so two patterns
	 * with the same id both receive it. A system without a matching parent is dropped. Attaching a
	 * forward system also sets startASYNCService to true on that pattern.
	 */
	private void _addToParent(ExternalSystem system, String type, HashMap<String, Properties> nodeprop) throws Exception {
		String parentid = system.getParentID();
		Iterator<String> it = nodeprop.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Properties p = nodeprop.get(key);
			String id = p.getProperty(ConfigKeys.id);

			sysLog.debug("_addToParent parentid:" + parentid + " id:" + id + " type:" + type);

			if (id.equals(parentid)) {

				Vector<ExternalSystem> systemsV = (Vector<ExternalSystem>) p.get(type);

				if (!systemsV.contains(system)) {

					systemsV.addElement(system);
					if (FORWARDV.equals(type)) {
						IdentC.createCFGIdent("XDS3/" + key);
						p.setProperty(ConfigKeys.startASYNCService, "true");

					}
					sysLog.debug("found Parent:" + systemsV);
				}


			}
		}

	}

	/**
	 * Turns each element into a Properties. With templateP null the pattern is named template.
	 * Otherwise the template values are copied first and the mapped urlpattern attribute names the
	 * entry. A duplicate pattern name throws.
	 */
	private void _readConfigValues(NodeList nl, HashMap<String, Properties> cfgH, Properties templateP, String version) throws Exception {

		int cnt = nl.getLength();

		for (int i = 0; i < cnt; i++) {
			Element e = (Element) nl.item(i);

			String urlpattern = null;
			Properties prop = new Properties();
			if (templateP != null) {
				prop.putAll(templateP);
				urlpattern = CfgMapper.mapCfg(e.getAttribute(ConfigKeys.urlpattern));
			} else {
				urlpattern = "template";
			}

			String name = e.getAttribute(ConfigKeys.name);
			String id = e.getAttribute(ConfigKeys.id);

			prop.put(ConfigKeys.id, id);

			String node = CfgMapper.mapCfg(e.getAttribute("node"));
			String port = CfgMapper.mapCfg(e.getAttribute("port"));
			String scheme = CfgMapper.mapCfg(e.getAttribute("scheme"));

			// Node, port and scheme come from attributes and fall back to the template's local
			// values when empty.
			if (node == null || node.length() == 0) {
				node = prop.getProperty(ConfigKeys.localnode);
			}
			if (port == null || port.length() == 0) {
				port = prop.getProperty(ConfigKeys.localport);
			}
			if (scheme == null || scheme.length() == 0) {
				scheme = prop.getProperty(ConfigKeys.localscheme);
			}

			if (cfgH.containsKey(urlpattern)) {
				throw new Exception("XDS Config Error: Duplicate " + ConfigKeys.urlpattern + " found (" + urlpattern + ")");
			}
			cfgH.put(urlpattern, prop);
			prop.put(ConfigKeys.name, name);
			prop.put(ConfigKeys.urlpattern, urlpattern);

			prop.put(ConfigKeys.localnode, node);
			prop.put(ConfigKeys.localport, port);
			prop.put(ConfigKeys.localscheme, scheme);
			prop.put(ConfigKeys.localurl, scheme + "://" + node + ":" + port + "/" +
			 "XDS3/" +
			 urlpattern);



			// Every known config key is looked up as a child element; empty elements keep the
			// value inherited from the template.
			Vector<String> cV = ConfigKeys.getConfigKeys();
			Enumeration<String> cen = cV.elements();
			while (cen.hasMoreElements()) {
				String ckey = cen.nextElement();
				_readXMLValue(e, ckey, prop);

			} 

			// Runs ${key} substitution on each String value. Only existing keys are overwritten
			// while enumerating, so the key set does not change. Vector values from the template
			// give null from getProperty and are skipped.
			Enumeration en = prop.keys();

			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				String value = prop.getProperty(key);
				if (value != null && value.length() >= 3) {
					String newvl = _replace(name, value, prop);
					if (!value.equals(newvl)) {
						prop.put(key, newvl);
					}
				}
			}

			// Fresh vectors replace any copied from the template, so no two patterns share a
			// forward or child list.
			prop.put(FORWARDV, new Vector<ExternalSystem>());
			prop.put(CHILDV, new Vector<ExternalSystem>());

			// The template entry is not validated; only real patterns pass ConfigCheck.
			if (!urlpattern.equals("template")) {
				_checkConfig(prop);
			}
		}
	}

	private void _checkConfig(Properties prop) throws Exception {

		ConfigCheck.checkCFG(prop);

	}

	/**
	 * For each pattern, gets the resend and subscribe thread instances. Each step is in its own
	 * try, so a failure is logged and the remaining steps and patterns still run.
	 */
	protected void handleThreads() {
		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			Properties prop = map.get(key);

			sysLog.debug("_handleThreads:");

			IdentC ident = null;
			try {
				ident = IdentC.createCFGIdent("XDS3/" + key);
			} catch (Exception e) {
				sysLog.error(e);
				continue;
			}

			try {
				ResendThread.getInstance(ident);
			} catch (Exception e) {
				sysLog.error(e);
			}

			try {
				SubscribeThread.getInstance(ident);
			} catch (Exception e) {
				sysLog.error(e);
			}

		}
	}

	/**
	 * Takes the text of the first descendant element with this name, anywhere below e. If it is
	 * empty, or empty after CfgMapper mapping, the property is left unchanged. The return value is
	 * not used by the caller.
	 */
	private String _readXMLValue(Element e, String name, Properties properties) throws Exception {

		if (e.getElementsByTagName(name) == null) {
			return null;
		}

		if (e.getElementsByTagName(name).item(0) == null) {
			return null;
		}

		String value = e.getElementsByTagName(name).item(0).getTextContent();
		if (value == null || value.length() == 0) {
			return "";
		}


		value = CfgMapper.mapCfg(value);
		if (value == null || value.length() == 0) {
			return "";
		}
		properties.put(name, value);
		return value;

	}

	private String _replace(String name, String value, Properties properties) throws Exception {

		int index = value.indexOf("$");
		if (index == -1) {
			return value;
		}
		int start = value.indexOf("{", index);
		// The closing brace is searched from the start of the whole string, not from the opening
		// brace.
		int end = value.indexOf("}");
		if (index + 1 != start) {
			sysLog.debug("CFG warning key:" + name + " with value:" + value + " will not be replaced (index + 1 != start)");
			return value;
		}
		if (start == end || start + 1 >= end) {
			sysLog.debug("CFG warning key:" + name + " with value:" + value + " will not be replaced (start = end)");
			return value;
		}
		String key = value.substring(start + 1, end);

		String newval = properties.getProperty(key);
		if (newval == null || newval.length() == 0) {
			sysLog.debug("CFG warning key:" + name + " with value:" + value + " will not be replaced (new value for key (" + key + ") == null)");
			return value;
		}

		// replaceAll replaces every occurrence of the same placeholder at once; quoteReplacement
		// makes any $ or backslash in the new value be inserted literally.
		String pattern = "\\$\\{" + key + "}";

		sysLog.debug("now replace:" + pattern + " -> " + newval);
		value = value.replaceAll(pattern, Matcher.quoteReplacement(newval));
		value = _replace(name, value, properties);
		return value;

	}

}
