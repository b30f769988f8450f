/*
 * Collects statistic records in memory and writes them to the database in the background.
 * createStatistic parses each message into the shared static buffer, but only for instances whose
 * configuration enables statistics. A daemon timer runs every ten seconds, swaps in a new empty
 * buffer and passes the old one to SQLHandl. Both sides lock the class monitor, so a swap never
 * happens while a record is being appended.
 */
package com.lanbelor.xds3.server.statistic;

import com.lanbelor.xds.srv.tools.log.SysOut;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigKeys;
import com.lanbelor.xds3.srv.base.dispatch.cfg.ConfigManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * Class for Statistic Logging
 *
 */
public class XDSStatistic {

    /**
     * Shared by all instances; it is replaced rather than cleared, so the timer can write the old
     * vector outside the lock.
     */
    private static Vector<ReportData> dataVector = new Vector<ReportData>();
    private static Timer timer = null;

    private static final SysOut log = SysOut.getInstance("XDS3");

    /**
     * Returns the configured value as an int, falling back to parsing the default when reading or
     * parsing fails.
     */
    private static int _readCfgInt(String name, String defaultV) {
        try {
            String tmp = Config.getInstance().getCfgValue(name, defaultV);

            return Integer.parseInt(tmp);
        }
        catch (Exception e) {
            log.error(e);
        }

        return Integer.parseInt(defaultV);
    }

    static {
        _setTimer();
    }

    private boolean inUse = false;


    /**
     *
     * @param uarg - IdentC
     */
    public XDSStatistic(Object uarg) {
        // uarg must be an IdentC; any other type fails with a ClassCastException here.
        IdentC ident = (IdentC) uarg;
        inUse = _inUse(ident);
    }


   private boolean _inUse(IdentC ident) {

        try {
            // Reads the per-ident setting with a default of false; any failure also leaves
            // statistics off for this instance.
            String tmp = ConfigManager.getInstance().getConfigValue(ident, ConfigKeys.createStatistic, "false");
            return Boolean.parseBoolean(tmp);
        }
        catch (Exception e) {
            log.debug(e);
        }

        return false;
    }

    private static void _setTimer() {
        long ticks = 10;
        // Daemon timer, so it does not keep the JVM running; the first run comes ten seconds after
        // class load and then every ten seconds.
        timer = new Timer("XDSStatistic", true);

        TimerTask action = new TimerTask() {

            public void run() {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                System.out.println("run TimerTask");

                try {
                    // Records taken out here are not put back if insertLog fails; the error is
                    // only logged.
                    Vector<ReportData> oldV = _checkVector(true);

                    if (oldV == null) {
                        return;
                    }

                    Thread.sleep(10);
                    System.out.println("run insertLog");
                    new SQLHandl().insertLog(oldV);
                }
                catch (Exception e) {
                    log.error(e);
                }

                try {
                    log.closeLog();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Schedule to run every ticks seconds
        timer.schedule(action, ticks * 1000, ticks * 1000);
    }

    /**
     * Static synchronized locks XDSStatistic.class, the same monitor as the block in
     * createStatistic; with now false it returns null and leaves the buffer alone.
     */
    private static synchronized Vector<ReportData> _checkVector(boolean now) throws Exception {
        if (!now) {
            return null;
        }

        if (dataVector.size() == 0) {
            return null;
        }

        Vector<ReportData> oldV = dataVector;

        dataVector = new Vector<ReportData>();

        return oldV;
    }

    public void createStatistic(HashMap idMap, Document doc, String action, String reqNode, double utime, int numdocs, int numassoc, int numrp) {
        if (!inUse) {
            return;
        }

        try {
            double time = System.currentTimeMillis();
            MessageParser mp = MessageParser.checkout(idMap, doc, action, reqNode);
            try {
                // Holding the class lock keeps the timer from swapping the buffer while parse
                // appends to it.
                synchronized (XDSStatistic.class) {
                    _checkVector(false);
                    mp.parse(dataVector, numdocs, numassoc, numrp, utime);
                }
                log.debug("time for creating statistic:" +
                        (System.currentTimeMillis() - time) + " ms. action:" + action);
            }
            catch (Exception e) {
                log.debug(e);
            }
            MessageParser.checkin(mp);
        }
        catch (Exception e) {
            log.debug(e);
        }
    }
}
