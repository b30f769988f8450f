package com.lanbelor.xds3.http;

import com.lanbelor.xds.srv.tools.STLTool;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.DefaultBootstrap;

/**
 * <font size=+0><b>Basisklasse für HTTP Servlets.</b></font>
 * Der Name eines Requests wird über den <code>ConfigManager</code>
 * aus der Konfiguration ermittelt.
 *
 */
public abstract class HTTPtool extends HttpServlet {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/**
	 * HTTP Servlet DELETE
	 *
	 * @param req
	 * @param resp
	 */
	protected abstract void _doHTTPDelete( HttpServletRequest req, HttpServletResponse resp )
		throws ServletException, IOException;


	/**
	 * HTTP Servlet GET
	 *
	 * @param req
	 * @param resp
	 */
	protected abstract void _doHTTPGet( HttpServletRequest req, HttpServletResponse resp )
		throws ServletException, IOException;


	/**
	 * HTTP Servlet POST
	 *
	 * @param req
	 * @param resp
	 */
	protected abstract void _doHTTPPost( HttpServletRequest req, HttpServletResponse resp )
		throws ServletException, IOException;


	/**
	 * HTTP Servlet INIT.
	 */
	protected abstract void _doHTTPInit( )
		throws ServletException;
	
	
	/**
	 * Hängt den Ident der Konfiguration an den Namen des Threads an und
	 * liefert den Namen aus der Konfiguration.
	 * @param req
	 * @return reqname Name aus der Konfiguration oder "Info".
	 */
	private String _setRequestName( HttpServletRequest req )
	{		
		// Fallback name, returned when req is null or when a step below throws before the
		// configured name is read.
		String reqname = "Info";
 
		if( req == null )
			return reqname;
		
		// Every failure is swallowed so that naming never stops the request; reqname keeps
		// whatever it held when the exception occurred, and the thread name stays unchanged unless
		// setName was reached.
		try
		{
			String requestURL = req.getRequestURL().toString();
			
			// IdentC bauen
			IdentC ident = IdentC.createCFGIdent( requestURL );
			
			// Name aus Konfiguration holen
			reqname = ConfigManager.getInstance()
				.getConfigValue( ident, ConfigKeys.name );
			
			// Ident an den Threadnamen anhängen bzw. ersetzen
			String name = Thread.currentThread().getName();
			// A thread that already served a request carries a suffix, so the part after '$' is
			// replaced instead of appended again; e.g. "exec-3$A" becomes "exec-3$B" for ident B,
			// not "exec-3$A$B".
			int index = name.indexOf( "$" );
			if( index == -1 )
				name = name.concat( "$" + ident.getIdent() );
			else
				name = name.substring( 0, index+1) + ident.getIdent();
			Thread.currentThread().setName( name );
		}
		catch( Exception ignored ) {}
		
		return reqname;
	}

	
	/**
	 * Führt die von der abgeleiteten Klasse erzeugte Methode (_doHTTPDelete)
	 * aus und schließt abschließend das Log.
	 *
	 * @param req Der Request an den Server.
	 * @param resp Die Response für den Client.
	 * @see javax.servlet.http.HttpServlet#doDelete(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doDelete( HttpServletRequest req, HttpServletResponse resp )
		throws ServletException, IOException
	{
		// The name is resolved before the log is created so the log opens under the configured
		// name; closeLog in finally pairs with createHTTPLog even when the handler throws.
		STLTool.createHTTPLog( _setRequestName( req ) );
		sysLog.debug( "Servlet doDelete" );
		try
		{
			_doHTTPDelete( req, resp );
		}
		finally
		{
			STLTool.closeLog( );
		}
	}

	
	/**
	 * Führt die von der abgeleiteten Klasse erzeugte Methode (_doHTTPGet)
	 * aus und schließt abschließend das Log.
	 *
	 * @param req Der Request an den Server.
	 * @param resp Die Response für den Client.
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet( HttpServletRequest req, HttpServletResponse resp )
		throws ServletException, IOException
	{
		// Same pairing as doDelete: create the log first, always close it in finally.
		STLTool.createHTTPLog( _setRequestName( req ) );
		sysLog.debug( "Servlet doGet" );
		try
		{
			_doHTTPGet( req, resp );
		}
		finally
		{
			STLTool.closeLog( );
		}
	}


	/**
	 * Führt die von der abgeleiteten Klasse erzeugte Methode (_doHTTPPost)
	 * aus und schließt abschließend das Log.
	 *
	 * @param req Der Request an den Server.
	 * @param resp Die Response für den Client.
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost( HttpServletRequest req, HttpServletResponse resp )
		throws ServletException, IOException
	{
		// Same pairing as doDelete, without the debug line.
		STLTool.createHTTPLog( _setRequestName( req ) );
		try
		{
			_doHTTPPost( req, resp );
		}
		finally
		{
			STLTool.closeLog( );
		}
	}


	/**
	 * Initialisiert OpenSAML und das Init-Log, anschließend wird die
	 * Methode (_doHTTPInit) der abgeleiteten Klasse ausgeführt und das Log geschlossen.
	 *
	 */
	public void init( ) throws ServletException
	{
		try 
		{
			// A bootstrap failure is only printed; init goes on so the subclass still gets
			// initialised.
			DefaultBootstrap.bootstrap();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		sysLog.debug("after org.opensaml.DefaultBootstrap.bootstrap()");		
		try
		{
			// A failure to open the init log is only printed; _doHTTPInit still runs and closeLog
			// still runs in finally.
			STLTool.createInitLog( "XDS" );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		sysLog.debug( "Servlet init" );
		try
		{
			_doHTTPInit( );
		}
		finally
		{
			STLTool.closeLog( );
		}
	}
}
