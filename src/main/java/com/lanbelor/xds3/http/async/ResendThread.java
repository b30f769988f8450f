/*
 * Runs one background worker per identifier that re-sends pending asynchronous replies stored in
 * the asyncresp table. getInstance builds a database identifier prefixed with "XDS3/", and the
 * constructor starts the worker through _init whatever startASYNCService says; the setting is
 * checked again each round. The worker waits two minutes, then wakes every DELAY ms. Each round it
 * loads due rows through SQLResendHandl and sends each one with ResendAnswer. It then deletes the
 * row, keeps it, or raises its retry count, depending on how the error is classified. Retry limit
 * and delay are re-read from configuration each round into static fields that all instances share.
 */
package com.lanbelor.xds3.http.async;

import com.lanbelor.xds.srv.tools.STLTool;
import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.soap.SOAPMessage;

public class ResendThread {

	private static HashMap<String, ResendThread> instanceMap = new HashMap<String, ResendThread>();

	private static final SysOut log = SysOut.getInstance("XDS3");

	private IdentC Ident;
	private Thread workerT = null;
	
	/**
	 * Error classes from _getErrorStatus: BLOCKING_ERROR keeps the row with its count unchanged
	 * and delays the next order, IGNORE_ERROR deletes the row, and 0 raises the count by one.
	 */
	private static final int BLOCKING_ERROR = 1;
	private static final int IGNORE_ERROR = 3;

	private ResendThread(IdentC Ident) throws IOException {
		this.Ident = Ident;
		if (shouldStartThread(this.Ident))
			log.debug("!!!!!!!!!!! Start ResendThread (" + Ident.getIdent() + ")!!!!!!!!!!!");
		else
			log.debug("ResendThread stopped -> value " +  ConfigKeys.startASYNCService + " for url-pattern:" + this.Ident.getIdent() + " = false");
		_init();
	}


	/**
	 * Default "3"; if the value does not parse, the error is logged and MAX_RETRY keeps its
	 * previous value.
	 */
	private void _getMaxRetries() {
		try {
			String stat = ConfigManager.getInstance().getConfigValue(Ident, ConfigKeys.asyncMaxRetries, "3");
			int cnt = Integer.parseInt(stat);
			MAX_RETRY = cnt;
		} catch (Exception e) {
			log.error(e);
		}
	}
	/*
	 * Zeit zwischen dem Nachschauen in die Datenbank mit falschen Orders
	 */
	private void _getDelay() {
		try {
			// Configured in seconds and stored in milliseconds, e.g. the default "18" becomes
			// 18000.
			String stat = ConfigManager.getInstance().getConfigValue(Ident, ConfigKeys.asyncDelay, "18");
			int cnt = Integer.parseInt(stat);
			DELAY = cnt*1000;
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	/**
	 * Case-insensitive "true" enables rounds. If the configuration cannot be read, it returns
	 * true, so rounds keep running.
	 */
	public boolean shouldStartThread(IdentC Ident) {
		try {
			String stat = ConfigManager.getInstance().getConfigValue(Ident, ConfigKeys.startASYNCService, "false");
			if ("true".equalsIgnoreCase(stat))
				return true;
			else
				return false;
		} catch (Exception e) {
			 log.error(e);
			 return true;
		}
	}
	/**
	 * messages is a '#'-separated list of fragments; true if any fragment occurs in error, e.g.
	 * "timeout#refused" matches "Connection refused". Empty tokens are skipped by StringTokenizer.
	 */
	private boolean _containsMess(String messages, String error) {
		if (messages == null || messages.length() == 0)
			return false;
		StringTokenizer st = new StringTokenizer(messages, "#", false);
		while (st.hasMoreTokens()) {
			String source = st.nextToken();
			if (error.indexOf(source) != -1)
				return true;
		}
		return false;    	
	}
	
	/**
	 * The blocking list is checked first, so a message matching both lists counts as blocking. If
	 * the configuration fails, 0 is returned and the row's count is raised.
	 */
	private int _getErrorStatus(String error) {
		try {
			String blockmess = ConfigManager.getInstance().getConfigValue(Ident, ConfigKeys.asyncBlockingErrors,
					"Got HttpResponseCode:");
			String ignoremess = ConfigManager.getInstance().getConfigValue(Ident, ConfigKeys.asyncIgnoreErrors);
			if (_containsMess(blockmess, error)) {
				return BLOCKING_ERROR;
			} else if (_containsMess(ignoremess, error))
				return IGNORE_ERROR;
			else
				return 0;
		} catch (Exception e) {
			log.error(e);
		}
		return 0;
	}



	/**
	 * Static, so each instance's round overwrites the values the other workers use.
	 */
	private static int MAX_RETRY = 3; // maximale Anzahl von Verzïgerungen der
										// Order
	private static int DELAY = 18000; // 18 Sekunden

	
	
	private void _init() {
		// Guards so one instance starts at most one worker thread.
		if (workerT != null)
			return;                    
		workerT = new Thread() {
			public void run() {
				try {
					sleep(120000); // Zeit warten
				} catch (Exception e) {
					log.error(e);
				}
				// The outer loop catches anything a round throws, closes the log and starts over,
				// so the thread does not die on an error.
				while (true) {
					try {
						while (true) {
							// Sleeping at the top means skipped or empty rounds still wait DELAY
							// before the next check.
							sleep(DELAY); 	// Zeit warten
							if (!shouldStartThread(Ident))
								continue;
							STLTool.createDaemonLog("XDSResend", "handlAsync_" + Ident.getIdent());
							_getMaxRetries();
							_getDelay();
							// Only rows whose count is below MAX_RETRY come back, so a row stops
							// being retried once its count reaches the limit.
							Vector<SQLResendHandl.resendC> ordersV = (new SQLResendHandl(
									Ident)).select(MAX_RETRY);
							if (ordersV == null || ordersV.size() == 0) {
								// Releases the connections even when nothing is pending, before
								// waiting for the next round.
								Ident.commitAndReleaseDBConnections();
								STLTool.closeLog();
								continue;
							}
							log.debug("Found Orders:" + ordersV.size());
							SQLResendHandl sqlh = new SQLResendHandl(Ident);
							Enumeration<SQLResendHandl.resendC> en = ordersV.elements();
							int lastError = 0;
							SQLResendHandl.resendC order = null;
							while (en.hasMoreElements()) {
								order = en.nextElement();
								// falls bestimmte Fehler -> kein weiterer
								// Resendvesuch fr eine gewisse Zeit
								if (lastError == BLOCKING_ERROR)
									sleep(DELAY); // Zeit warten
								lastError = 0;
								log.debug(" Found AsyncResp Order for node:" + order.dest + " id:" + order.messID
										+ " errstat:" + order.errStat);
								try {
									ResendAnswer resenansw = new ResendAnswer();
									SOAPMessage resp = resenansw.resend(new URL(order.dest), order.mimeHM,
											order.mess);
									// A null reply (short body or no SOAP reply) counts as success,
									// and the row is deleted.
									if (resp != null) {
										// A RegistryError text is thrown so it goes through the
										// same classification as transport errors.
										String errortxt = resenansw.isRegistryResponseSuccess(resp);
										if (errortxt != null)
											throw new Exception(errortxt);
									}
									sqlh.delete(order.messID);
								} catch (Exception e) {
									log.error(e);
									// The full stack trace becomes the error text stored on the
									// row.
									ByteArrayOutputStream bout = new ByteArrayOutputStream();
									PrintStream ps = new PrintStream(bout);
									e.printStackTrace(ps);
									ps.flush();
									lastError = _getErrorStatus(e.getMessage());
									if (lastError == IGNORE_ERROR)
										sqlh.delete(order.messID);
									else if (lastError == BLOCKING_ERROR)
										sqlh.update(order.messID, new String(bout.toByteArray()), order.errStat);
									else
										sqlh.update(order.messID, new String(bout.toByteArray()), order.errStat + 1);
								}
								// Committing after each order makes every delete or update persist
								// on its own, even if a later order fails.
								Ident.commitAndReleaseDBConnections();
							}
							STLTool.closeLog();
						}
					} catch (Exception e) {
						log.error(e);
					}
					STLTool.closeLog();
				}
			}
		};
		workerT.setName("ASYNC_" + Ident.getIdent());
		workerT.start();
	}
	/**
	 * Synchronized on the class, so two callers cannot create workers at the same time.
	 */
	public static synchronized ResendThread getInstance(IdentC Ident) throws Exception {
		ResendThread impl = instanceMap.get(Ident.getIdent());
		if (impl == null) {
			synchronized (ResendThread.class) {
				if (impl == null) {
					Ident = IdentC.createDBIdent("XDS3/"+Ident.getIdent());
					impl = new ResendThread(Ident);
					instanceMap.put(Ident.getIdent(), impl);
				}
			}
		}
		return impl;
	}


}
