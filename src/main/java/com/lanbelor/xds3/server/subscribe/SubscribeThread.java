/*
 * Runs one background worker thread per instance to deliver queued subscription notification
 * orders. getInstance builds a database ident named after the caller's ident and constructs the
 * instance, whose constructor starts the worker. After a two-minute delay the worker polls every
 * 18 seconds, skipping a pass when the service is disabled in configuration or no local registry
 * is configured. Each order is sent and then deleted, or on failure has its stack trace and a
 * raised error count stored, and database connections are committed and released after each order.
 */
package com.lanbelor.xds3.server.subscribe;

import com.lanbelor.xds.srv.tools.STLTool;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.subscribe.SQLSubscribeHandl.ihesubsC;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

//
// Sends pending subscription notification orders
//

public class SubscribeThread
{
	/**
	 * Keyed by ident string; getInstance holds the class lock while reading and writing it.
	 */
	private static HashMap<String, SubscribeThread> instanceMap = new HashMap<String, SubscribeThread>();
	private static final SysOut log = SysOut.getInstance("XDS3");
	private IdentC Ident = null;
	private Thread workerT = null;
	private String XUAUser = null;
	/**
	 * Passed to selectOrder on each poll; errStat is raised by one for each failed send.
	 */
	private static final int MAX_RETRY = 3;

	private SubscribeThread(IdentC ident) throws IOException
	{
		this.Ident =  ident;
		// Only decides the log message: the worker starts either way and rechecks the setting on
		// every pass, so turning the service on in configuration later takes effect without a
		// restart.
		if(!shouldStartThread(this.Ident))
		{
			log.debug("DSUBThread stopped -> value "+ConfigKeys.startDSBUService+" for url-pattern:"+this.Ident.getIdent()+" = false");
		}else
		{
			log.debug("!!!!!!!!!!! Start DSUB Thread ("+ident.getIdent()+")!!!!!!!!!!!");
		}

		_init();
	}

	/**
	 * Reads the start flag with default "false", so the service is on only when the flag is
	 * configured as true, ignoring case; if reading the configuration throws, the method returns
	 * true.
	 */
	public boolean shouldStartThread(IdentC Ident)
	{
		try
		{
			String stat = ConfigManager.getInstance().getConfigValue(Ident, ConfigKeys.startDSBUService, "false");
			return "true".equalsIgnoreCase(stat);
		}
		catch (Exception e)
		{
			log.error(e);
			return true; // default yes !
		}
	}

	private void _init()
	{
		// Prevents a second worker from being started for the same instance.
		if(workerT != null) return;
		workerT = new Thread()
		{
			public void run()
			{
				try
				{
					sleep(120000); // wait 2 minutes
				}
				catch (Exception e)
				{
					log.error(e);
				}
				while(true)
				{
					try
					{
						// Waits 18000 ms, i.e. 18 seconds, between passes; the sleep comes first,
						// so disabled or empty passes still wait.
						sleep(18000);
						if(!shouldStartThread(Ident)) continue;
						if(!(ConfigManager.getInstance()).hasLocalRegistry(Ident)) continue;
						STLTool.createDaemonLog("DSUB", "orderHandler_"+Ident.getIdent());
						Vector<ihesubsC> SubOrderV = new SQLSubscribeHandl(Ident).selectOrder(MAX_RETRY);
						// With no orders, the connections are still committed and released and the
						// daemon log is closed before the next pass.
						if(SubOrderV == null || SubOrderV.size()== 0) {
							Ident.commitAndReleaseDBConnections();
							STLTool.closeLog();
							continue;
						}
						log.debug("Found Orders:"+SubOrderV.size());

						SQLSubscribeHandl sqlh = new SQLSubscribeHandl(Ident);

						Enumeration<ihesubsC> en = SubOrderV.elements();
						while(en.hasMoreElements())
						{
							ihesubsC sub = en.nextElement();

							log.debug(" Found Notification Order for node:"+sub.clNotifyUrl+" id:"+sub.subscribeID);
							try
							{
								new XDSSubscribe(Ident).sendNotification(sub, true, XUAUser);
								// The order is deleted only after the send returns normally; a
								// failed send leaves it queued with its stored error and raised
								// count.
								sqlh.deleteOrder(sub.orderid);
							}
							catch (Exception e)
							{
								ByteArrayOutputStream bout = new ByteArrayOutputStream();
								PrintStream ps = new PrintStream(bout);
								e.printStackTrace(ps);
								ps.flush();
								sub.errorTxt = new String(bout.toByteArray());
								sub.errStat = sub.errStat+1;
								sqlh.updateFailedOrder(sub.orderid, sub.errorTxt, sub.errStat );
							}
							// Commits after each order, so one order's delete or update is kept
							// even if a later order fails.
							Ident.commitAndReleaseDBConnections();
						}
					}
					catch (Exception e)
					{
						log.error(e);
					}
					// Closes the daemon log after a pass that handled orders or threw; passes
					// ended by continue skip this line, and the no-order path closes the log
					// itself.
					STLTool.closeLog();
				}
			}
		};
		workerT.setName("DSUB_"+Ident.getIdent());
		workerT.start();
	}

	public static synchronized SubscribeThread getInstance(IdentC ident) throws Exception
	{
		SubscribeThread impl = instanceMap.get(ident.getIdent());
		if(impl == null)
		{
			synchronized (SubscribeFilter.class)
			{
				if(impl == null)
				{
					// The worker uses its own database ident, named "XDS3/" followed by the
					// caller's ident string, and commits and releases its connections itself.
					IdentC thident = IdentC.createDBIdent("XDS3/"+ident.getIdent()); // need this for database access
					impl = new SubscribeThread( thident );
					instanceMap.put(thident.getIdent(), impl);
				}
			}
	
		}
		return impl;
	}

}
