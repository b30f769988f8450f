/*
 * Stores XDS patient IDs in the single-column table xdspat through JDBC, using connections
 * obtained from IdentC: the select connection for lookups and the modify connection for changes.
 * Each public method delegates to a private helper that runs one parameterized statement and
 * closes it in a finally block, logging rather than throwing any close failure. update combines a
 * delete and a conditional insert on the same connection. Connections are not closed here.
 */
package com.lanbelor.xds3.srv.base.hl7.v3;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLHL7V3Handl {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
    private IdentC Ident;

	public SQLHL7V3Handl(Object ident)
	{
		
		// A non-IdentC argument fails here with a ClassCastException.
		Ident = (IdentC)ident;
	}
	
	public void insert (String xdspatid) throws Exception
	{
		Connection conn = Ident.getRegistryModifyDBConnection();
		_insert(conn,xdspatid);
	}
	
	public String select (String xdspatid) throws Exception
	{
		Connection conn = Ident.getRegistrySelectDBConnection();
		return _select(conn,xdspatid);
	}
	public void update (String xdspatid, String old_xdspatid) throws Exception
	{
		Connection conn = Ident.getRegistryModifyDBConnection();
		
		// The old ID is deleted before the lookup, and both run on the same modify connection, so
		// the lookup sees the delete. If the new and old IDs are equal, the row is deleted, not
		// found, and inserted again.
		_delete(conn,old_xdspatid);
		String value = _select(conn,xdspatid);
		if (value == null || value.length() == 0)
		{	_insert(conn,xdspatid);
		}
	}
	public void delete (String xdspatid) throws Exception
	{
		
		Connection conn = Ident.getRegistryModifyDBConnection();
		_delete(conn,xdspatid);
	}

	private void _insert(Connection conn, String xdspatid) throws Exception
	{
		String sql= new String ("insert into xdspat (xdspatid)"+
				"values (?) ");
		sysLog.debug("SQLHL7V3Handl _insert");
		
		// Only null is rejected here; an empty string is inserted.
		if(xdspatid == null)
			throw new Exception ("SQLHL7V3Handl: Key <xdspatid> is null ");
		
		PreparedStatement stmt = null;
		try {

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, xdspatid);
		    stmt.execute();

		} finally{
		  try {
			  if (stmt!= null) stmt.close();
		  } catch (SQLException e) {
              sysLog.error(e);;
		  }
		}
		
	}
	
	private void _delete(Connection conn, String xdspatid) throws Exception
	{
		// Unlike _insert, an empty key is rejected as well as null.
		if(xdspatid == null || xdspatid.length() == 0 )
			throw new Exception ("SQLHL7V3Handl: Key <xdspatid> is null or zero length !");
		
		String sql= new String ("delete from xdspat "+
				"where xdspatid = ?");
		sysLog.debug("SQLHL7V3Handl _delete:"+sql);

		PreparedStatement stmt = null;
		try {

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, xdspatid);
		    stmt.execute();

		} finally{
		  try {
			  if (stmt!= null) stmt.close();
		  } catch (SQLException e) {
              sysLog.error(e);
		  }
		}
		
	}
	
	private String _select(Connection conn, String xdspatid) throws Exception
	{
		
		String sql= new String ("select xdspatid from xdspat "+
				"where xdspatid = ? ");

		
		sysLog.debug("SQLHL7V3Handl _select:"+sql);

		PreparedStatement stmt = null;
		try {

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, xdspatid);
		    ResultSet rs = stmt.executeQuery();
		    String value = null;
		    // Only the first matching row is read; null is returned when none match.
		    if (rs.next())
		    {
               value = rs.getString(1);
		    }

		    return value;

		} finally{
		  try {
			  if (stmt!= null) stmt.close();
		  } catch (SQLException e) {
              sysLog.error(e);
		  }
		}
	}
	
	
	

}
