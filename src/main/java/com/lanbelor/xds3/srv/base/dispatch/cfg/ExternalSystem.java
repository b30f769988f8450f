package com.lanbelor.xds3.srv.base.dispatch.cfg;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Another XDS system known to a LocalSystem: a global external system, a child, a parent or a
 * forward target. In xds.xml and in the topology messages it is a <code>&lt;System/&gt;</code>
 * element with the attributes type, name, queryurl, retrieveurl, home, domain, repuid, id,
 * parentid and filter. Two systems are equal when id and parent id are equal.
 */
public class ExternalSystem {
	/** Type of a system that submissions are forwarded to (3 = child/parent/global, 5 = metadata service). */
	public static final int FORWARD_TYPE = 7;

	private int type;
	private String name, queryURL, retrieveURL, homeCommunityID, domain, repUID, id, parentID, filter;

	public ExternalSystem(int type, String name, String queryURL, String retrieveURL, String homeCommunityID, String domain,
			String repUID, String id, String parentID, String filter) {
		this.type = type;
		this.name = _v(name);
		this.queryURL = _v(queryURL);
		this.retrieveURL = _v(retrieveURL);
		this.homeCommunityID = _v(homeCommunityID);
		this.domain = _v(domain);
		this.repUID = _v(repUID);
		this.id = _v(id);
		this.parentID = _v(parentID);
		this.filter = _v(filter);
	}

	private static String _v(String s) {
		return s == null ? "" : s;
	}

	/** Reads a System element; a missing or unparsable type gives 3. */
	public static ExternalSystem readService(Element e) throws Exception {
		int type = 3;
		try {
			type = Integer.parseInt(e.getAttribute("type"));
		} catch (NumberFormatException ignored) {
		}
		return new ExternalSystem(type, e.getAttribute("name"), e.getAttribute("queryurl"), e.getAttribute("retrieveurl"),
				e.getAttribute("home"), e.getAttribute("domain"), e.getAttribute("repuid"), e.getAttribute("id"),
				e.getAttribute("parentid"), e.getAttribute("filter"));
	}

	/** The system a LocalSystem section describes; query and retrieve go to its localurl. */
	public static ExternalSystem readService(Properties p) {
		String url = p.getProperty(ConfigKeys.localurl);
		return new ExternalSystem(3, p.getProperty(ConfigKeys.name), url, url, p.getProperty(ConfigKeys.homeCommunityID),
				p.getProperty(ConfigKeys.xdsdomainID), p.getProperty(ConfigKeys.repositoryUID), p.getProperty(ConfigKeys.id), "",
				p.getProperty(ConfigKeys.filter));
	}

	public Element createService(Document doc) throws Exception {
		Element e = doc.createElement("System");
		String[][] a = _attributes();
		for (int i = 0; i < a.length; i++)
			e.setAttribute(a[i][0], a[i][1]);
		e.setAttribute("parentid", parentID);
		return e;
	}

	public String createServiceWithoutParent() throws Exception {
		StringBuilder sb = new StringBuilder("<System");
		String[][] a = _attributes();
		for (int i = 0; i < a.length; i++)
			sb.append(' ').append(a[i][0]).append("=\"").append(_escape(a[i][1])).append('"');
		return sb.append("/>").toString();
	}

	private String[][] _attributes() {
		return new String[][] { { "type", Integer.toString(type) }, { "name", name }, { "queryurl", queryURL },
				{ "retrieveurl", retrieveURL }, { "home", homeCommunityID }, { "domain", domain }, { "repuid", repUID },
				{ "id", id }, { "filter", filter } };
	}

	private static String _escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** A removed system is announced with empty query and retrieve URLs. */
	public boolean isDeleted() {
		return queryURL.length() == 0 && retrieveURL.length() == 0;
	}

	public void update(ExternalSystem s) {
		type = s.type;
		name = s.name;
		queryURL = s.queryURL;
		retrieveURL = s.retrieveURL;
		homeCommunityID = s.homeCommunityID;
		domain = s.domain;
		repUID = s.repUID;
		id = s.id;
		parentID = s.parentID;
		filter = s.filter;
	}

	public boolean equals(Object o) {
		return o instanceof ExternalSystem && id.equals(((ExternalSystem) o).id) && parentID.equals(((ExternalSystem) o).parentID);
	}

	public int hashCode() {
		return (id + "|" + parentID).hashCode();
	}

	public String toString() {
		return "System[type=" + type + " name=" + name + " id=" + id + " parent=" + parentID + " query=" + queryURL + " retrieve="
				+ retrieveURL + " home=" + homeCommunityID + " domain=" + domain + " repuid=" + repUID + " filter=" + filter + "]";
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setParentID(String parentID) {
		this.parentID = _v(parentID);
	}

	public String getName() {
		return name;
	}

	public String getQueryURL() {
		return queryURL;
	}

	public String getRetrieveURL() {
		return retrieveURL;
	}

	public String getHomeCommunityID() {
		return homeCommunityID;
	}

	public String getDomain() {
		return domain;
	}

	public String getRepUID() {
		return repUID;
	}

	public String getId() {
		return id;
	}

	public String getParentID() {
		return parentID;
	}

	public String getFilter() {
		return filter;
	}
}
