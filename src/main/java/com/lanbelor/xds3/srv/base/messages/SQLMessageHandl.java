/*
 * Stores and looks up message text in the respmess table, keyed by messid and subuid. A handler
 * built as inactive, or called with an empty subuid, does nothing: insert returns at once and
 * select returns null. Each call takes a connection from the IdentC. It uses the registry
 * connections when ConfigManager reports a local registry for that ident, and the repository
 * connections otherwise. Reads use the select connection and writes use the modify connection.
 * insert looks the keys up first and writes only when no row is found, so the first message stored
 * for a key pair is the one kept.
 */
package com.lanbelor.xds3.srv.base.messages;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.subscribe.Tool;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLMessageHandl
{
	private static final SysOut sysLog = SysOut.getInstance("XDS3");
	private IdentC Ident;
	private boolean iinUse=false;//not in use - default if not set otherwise
	/**
	 * Connection kinds for _openConnection. Only DbSelectTYPE is tested there, so any other value
	 * gets a modify connection.
	 */
	private static final short DbModifyTYPE=1;
	private static final short DbSelectTYPE=3;

	public SQLMessageHandl(Object ident,boolean inUse)
	{
		iinUse=inUse;
		Ident=(IdentC)ident;
	}
	
  public boolean isActive()
  {
    return iinUse;
  }	

	/**
	 * stores a message unless one with the same keys is already stored
	 * @param messID
	 * @param subuid
	 * @param reqNode
	 * @param mess
	 * @param isFailed
	 * @throws Exception
	 */
	public void insert(
		String messID,
		String subuid,
		String reqNode,
		String mess,
		boolean isFailed)throws Exception
	{
		// An inactive handler drops the message without error.
		if (iinUse==false)
			return;
		Connection conn=null;
		if (subuid==null || subuid.length()==0)
			return;
		// If a row with the same messid and subuid already exists, nothing is written and the
		// stored message is left unchanged.
		String tmp=_select(_openConnection(DbSelectTYPE),messID,subuid);
		if (tmp!=null)
		{
			//nothing to do 
		}else
		{
			conn=_openConnection(DbModifyTYPE);
			_insert(conn,messID,subuid,reqNode,mess,isFailed);
		}
		
	}
	
	/**
	 * selects a message
	 * @param messid
	 * @param subuid
	 * @return
	 * @throws Exception
	 */
	public String select(String messid,String subuid)throws Exception
	{
		if (iinUse==false)
			return null;
		if (subuid==null || subuid.length()==0)
			return null;
		return _select(_openConnection(DbSelectTYPE),messid,subuid);
		
	}
	
	/**
	 * Chooses between four IdentC connections: registry or repository by the ConfigManager check,
	 * then select or modify by type.
	 */
	private Connection _openConnection(short type)throws Exception
	{
		boolean isregistry= ConfigManager.getInstance().hasLocalRegistry(Ident);
		if (isregistry==true)
		{
			if (type==DbSelectTYPE)
				return Ident.getRegistrySelectDBConnection();	
			return Ident.getRegistryModifyDBConnection();
		}	
		if (type==DbSelectTYPE)
			return Ident.getRepositorySelectDBConnection();	
		return Ident.getRepositoryModifyDBConnection();
	}
	
	private void _insert(
			Connection conn,
			String messID,
			String subuid,
			String reqNode,
			String mess,
			boolean isFailed)throws Exception
	{
		Tool tool = new Tool();

		String datetime= tool.createDateTimestampNoFormat(0L);
		String sql=new String("insert into respmess (messid, subuid, cdate, reqnode, mess, errstat)"+
				"values (?,?,?,?,?,?) ");
		sysLog.debug("SQLMessageHandl _insert");

		// mess, messID and subuid must be non-empty or an Exception is thrown; reqNode may be
		// null.
		if (mess==null || mess.length()==0)
			throw new Exception("SQLMessageHandl: Key <mess> is null or zero length !");
		if (messID==null || messID.length()==0)
			throw new Exception("SQLMessageHandl: Key <messID> is null or zero length !");
		if (subuid==null || subuid.length()==0)
			throw new Exception("SQLMessageHandl: Key <subuid> is null or zero length !");
		PreparedStatement stmt=null;
		try{
			stmt = conn.prepareStatement( sql );
                        stmt.setString(1, messID);
                        stmt.setString(2, subuid);
                        stmt.setString(3, datetime);
                        stmt.setString(4, reqNode);
                        stmt.setString(5, mess);
			// errstat is stored as 1 for a failed message and 0 otherwise.
			if (isFailed){
				stmt.setInt(6, 1);
			}else{
				stmt.setInt(6, 0);
			}
			stmt.execute();
		}finally
		{
			// A failure to close the statement is only logged, so a row that was already executed
			// is not reported as an error.
			try
			{
				if (stmt!=null)
					stmt.close();
			}catch(SQLException sqle)
			{
				sysLog.error(sqle);
			}
		}
		return;
	}
	
	/**
	 * Returns the mess column of the first matching row, or null when no row matches.
	 */
	private String _select(Connection conn,String messid,String subuid)throws Exception
	{
		Tool tool = new Tool();

		String datetime= tool.createDateTimestampNoFormat(0L);
		String sql=new String("select mess from respmess where messid = ? and subuid = ?");
		sysLog.debug("SQLMessageHandl _select:"+sql);
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try{
			stmt = conn.prepareStatement( sql );
                        stmt.setString(1, messid);
                        stmt.setString(2, subuid);
			rs=stmt.executeQuery();
			if (rs.next()==true)
			{
				return rs.getString(1);
			}else
			{
				return null;
			}	
		}finally
		{
			try
			{
				if (stmt!=null)
					stmt.close();
			}catch(SQLException sqle)
			{
				sysLog.error(sqle);
			}
		}
	}

}
