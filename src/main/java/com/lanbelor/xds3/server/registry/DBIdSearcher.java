package com.lanbelor.xds3.server.registry;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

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
		// The connection belongs to the ident, which releases it at the end of the request.
		Connection conn = ident.getRegistrySelectDBConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String type = null;
		try
		{
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);
			stmt.setString(2, id);
			stmt.setString(3, id);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				type = rs.getString(1);
			}
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (stmt != null)
			{
				stmt.close();
			}
		}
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
		Connection conn = ident.getRegistrySelectDBConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		int cnt = 0;
		try
		{
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427");
			stmt.setString(2, "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446");
			stmt.setString(3, "urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a");
			stmt.setString(4, pattern);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				sb.append(rs.getString(1)).append("\n");
				cnt++;
			}
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (stmt != null)
			{
				stmt.close();
			}
		}
		sysLog.debug("selectAndSendPatientIDs:" + pattern + " -> " + cnt);
		resp.setContentType("text/plain");
		resp.setCharacterEncoding("UTF-8");
		PrintWriter out = resp.getWriter();
		out.print(sb.toString());
		out.flush();
	}
}
