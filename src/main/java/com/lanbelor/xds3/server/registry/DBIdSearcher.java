package com.lanbelor.xds3.server.registry;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.rdb.SQLPersistenceManagerImpl;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * Answers the HTTP GET look-ups ?id=, ?patidsearch=&pattern= and ?docuid=&repuid= from the
 * registry database. The answers are text/plain in UTF-8: "id=..." and "type=..." lines for an
 * id, one patient id per line for a search.
 */
public class DBIdSearcher
{
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	private IdentC ident = null;

	public DBIdSearcher(IdentC ident)
	{
		this.ident = ident;
	}

	/**
	 * The objectType of the Association, ExtrinsicObject or RegistryPackage with this id, or null
	 * when the registry has no such object.
	 */
	public String selectTypeforID(String id) throws Exception
	{
		String sql = " SELECT objectType FROM Association WHERE id = ? UNION ALL"
				+ " SELECT objectType FROM ExtrinsicObject WHERE id = ? UNION ALL"
				+ " SELECT objectType FROM RegistryPackage WHERE id = ? ";
		Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executePreparedSelectSQLQuery(ident, sql, "ALL",
				new String[] { "objectType" }, new String[] { id, id, id });
		String type = v.isEmpty() ? null : (String) ((HashMap) v.elementAt(0)).get("objectType");
		sysLog.debug("selectTypeforID:" + id + " -> " + type);
		return type;
	}

	/**
	 * Writes "id=<id>" and "type=<type>". A null type means not found: status 404 and an empty
	 * type.
	 */
	public void sendIdType(String id, String type, HttpServletResponse resp) throws Exception
	{
		if (type == null)
		{
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
		resp.setContentType("text/plain");
		resp.setCharacterEncoding("UTF-8");
		PrintWriter out = resp.getWriter();
		out.print("id=" + id + "\n");
		out.print("type=" + (type == null ? "" : type) + "\n");
		out.flush();
	}

	/**
	 * Writes the distinct patient ids of documents, SubmissionSets and Folders that match the SQL
	 * LIKE pattern, one per line, sorted.
	 */
	public void selectAndSendPatientIDs(String pattern, HttpServletResponse resp) throws Exception
	{
		String sql = "SELECT DISTINCT value FROM ExternalIdentifier WHERE identificationScheme IN (?,?,?)"
				+ " AND value LIKE ? ORDER BY value";
		Vector v = SQLPersistenceManagerImpl.getRegistryDBInstance(ident).executePreparedSelectSQLQuery(ident, sql, "ExternalIdentifier",
				new String[] { "value" }, new String[] { "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427",
						"urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446", "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a", pattern });
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
		{
			sb.append(((HashMap) v.elementAt(i)).get("value")).append("\n");
		}
		sysLog.debug("selectAndSendPatientIDs:" + pattern + " -> " + v.size());
		resp.setContentType("text/plain");
		resp.setCharacterEncoding("UTF-8");
		PrintWriter out = resp.getWriter();
		out.print(sb.toString());
		out.flush();
	}
}
