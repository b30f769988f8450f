/*
 * Writes batches of statistic records into a database table through multi-row INSERT statements.
 * insertLog opens one connection, hands it to _insertLog, commits once at the end, and on any
 * failure rolls back and rethrows. _insertLog splits the records into groups of up to maxInserts.
 * For each group it builds one statement with a placeholder tuple per record, binds 17 values per
 * record and executes it. The static isOracle flag chooses the SQL form. It is computed when the
 * class loads and again on every configuration change, and every instance shares it.
 */
package com.lanbelor.xds3.server.statistic;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

public class SQLHandl {

    /**
     * Records per statement; at 17 placeholders per record, a full batch of 40 binds 680
     * parameters.
     */
    private int maxInserts = 40;
    private static final SysOut log = SysOut.getInstance("XDS3");

    /**
     * Static, so a configuration change seen by one listener switches the SQL form for every
     * instance and every later batch.
     */
    private static boolean isOracle = false;

    static {
        // The listener re-runs the database detection after configuration changes, and the direct
        // call below sets the flag once at class load.
        Config.getInstance().addListener(new ConfigListener() {

            public void configChanged() {
                _init();
            }

        });
        _init();
    }


    private static void _init() {
        isOracle = _isOracle();
    }


    /**
     * A null or empty vector returns before any connection is opened; otherwise all batches share
     * one connection and one final commit.
     */
    public void insertLog(Vector<ReportData> rdV) throws Exception {

        if (rdV == null || rdV.size() == 0) {
            log.debug("No Report Info.");
            return;
        }

        Connection conn = null;

        try {
            String tableName = DBConnection.getInstance().getAndCreateTableName();
            conn = _openConnection();

            // Insert it into database
            _insertLog(conn, rdV, tableName);

            conn.commit();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex);

            // Rollback needs a connection that was obtained and is still open; the original
            // exception is rethrown in either case.
            if (conn != null && !conn.isClosed()) {
                conn.rollback();
            }

            throw ex;
        }
        finally {
            // Runs on success and failure; _closeConnection logs its own errors, so it cannot
            // replace the exception being rethrown.
            _closeConnection(conn);
        }
    }

    /**
     * Insert the log into the database
     *
     * @param conn - database connection
     * @param rdV
     * @param tableName
     * @throws Exception
     */
    private void _insertLog(Connection conn, Vector<ReportData> rdV, String tableName) throws Exception {

        PreparedStatement pstmt = null;
        ReportData rd;

        log.debug("count:" + rdV.size() + " ");

        try {
            // actSlot counts records whose placeholders were appended and vectorpos counts records
            // already bound; each pass moves both forward by the same batch size, e.g. 95 records
            // give passes of 40, 40 and 15.
            int actSlot = 0;
            int vectorpos = 0;

            while (vectorpos < rdV.size()) {
                StringBuffer sb = new StringBuffer();
                String sqlLoop;
                // Oracle gets one INSERT ALL with an INTO clause per record, closed by a dummy
                // select; other databases get a single INSERT with comma-separated VALUES tuples.
                if (isOracle) {
                    sb.append("INSERT ALL");
                    sqlLoop =
                            " INTO " +
                            tableName +
                            " (dtstamp,requestIP,reportSource,messEvent,messSource,patid,spatid,doctype,factype,docid,udef1,udef2, utime,messid, ndocs,nrp,nassoc) " +
                            " VALUES " +
                            " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                }
                else {
                    sb.append("INSERT INTO " +
                            tableName +
                            " (dtstamp,requestIP,reportSource,messEvent,messSource,patid,spatid,doctype,factype,docid,udef1,udef2, utime,messid, ndocs,nrp,nassoc) " +
                            " VALUES  ");
                    sqlLoop =
                            " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                }


                // Appending loop of sqlLoop to the INSERT SQL-statement
                for (int i = 0; i < maxInserts && actSlot < rdV.size(); i++, actSlot++) {
                    sb.append(sqlLoop);
                    // A comma follows every tuple except the last of the batch, e.g. a batch of 15
                    // tuples gets 14 commas.
                    if (!isOracle && i + 1 < maxInserts && actSlot + 1 < rdV.size()) {
                        sb.append(",");
                    }
                }

                // INSERT ALL needs a subquery to complete the statement
                if (isOracle) {
                    sb.append(" Select 1 from dual");
                }

                // Prepare Statement
                pstmt = conn.prepareStatement(sb.toString());

                log.debug("actSlot:" + actSlot + " ");

                // Parameter for Insert
                int i = 0;
                // Parameter indexes start at 1; record k of the batch fills indexes 17k+1 to
                // 17k+17.
                int j = 1;
                while (i < maxInserts && vectorpos < actSlot) {

                    rd = rdV.elementAt(vectorpos++);
                    String requestAddress = rd.getData().get("requestAddress");
                    String timestamp = rd.getData().get("timestamp");
                    String repsource = rd.getData().get("reportingSource");
                    String mevent = rd.getData().get("event");
                    String msource = rd.getData().get("source");
                    String patid = rd.getData().get("patientID");
                    String spatid = rd.getData().get("sourcePatientID");
                    String doctype = rd.getData().get("documentType");
                    String factype = rd.getData().get("facilityType");
                    String docid = rd.getData().get("documentID");
                    String udef1 = rd.getData().get("udef1");
                    String udef2 = rd.getData().get("udef2");
                    String messID = rd.getData().get("messID");
                    double time = rd.getUsedtime();
                    int numdocs = rd.getNumDocs();
                    int numassoc = rd.getNumAssoc();
                    int numrp = rd.getNumRP();

                    // Remove all quotation marks from the identifier.
                    if (patid != null) {
                        // Single quotes are removed and the value trimmed; if that throws, patid
                        // keeps its earlier value and the record is still written.
                        try {
                            patid = patid.replaceAll("'", "").trim();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    // These three keys are required; a missing one throws out of the whole
                    // insertLog call, so insertLog rolls back and no later batch is built.
                    if (mevent == null || mevent.length() == 0) {
                        throw new Exception("SQLHandl: Key <event> is null or zero length !");
                    }
                    if (timestamp == null || timestamp.length() == 0) {
                        throw new Exception("SQLHandl: Key <timestamp> is null or zero length !");
                    }

                    if (requestAddress == null ||
                            requestAddress.length() == 0) {
                        throw new Exception("SQLHandl: Key <requestAddress> is null or zero length !");
                    }

                    // Binding order must follow the column list above: utime comes before messid,
                    // and ndocs, nrp, nassoc are bound as numdocs, numrp, numassoc.
                    pstmt.setString(j++, timestamp);
                    pstmt.setString(j++, requestAddress);
                    pstmt.setString(j++, repsource);
                    pstmt.setString(j++, mevent);
                    pstmt.setString(j++, msource);
                    pstmt.setString(j++, patid);
                    pstmt.setString(j++, spatid);
                    pstmt.setString(j++, doctype);
                    pstmt.setString(j++, factype);
                    pstmt.setString(j++, docid);
                    pstmt.setString(j++, udef1);
                    pstmt.setString(j++, udef2);
                    pstmt.setDouble(j++, time);
                    pstmt.setString(j++, messID);
                    pstmt.setInt(j++, numdocs);
                    pstmt.setInt(j++, numrp);
                    pstmt.setInt(j, numassoc);

                    i++;
                    // Moves j past the last parameter of this record, which the line above set
                    // without incrementing.
                    j++;
                }

                log.debug("stmt = " + sb.toString());

                // Execute the Statement (with multiple records)
                long startTime = System.currentTimeMillis();
                pstmt.execute();
                // Nulling the statement after closing it keeps the finally block from closing it a
                // second time; the finally close only acts when an exception hit between prepare
                // and close.
                pstmt.close(); pstmt = null;
                long endTime = System.currentTimeMillis();
                log.debug("XDS Statistic insert: done execute " +
                        "elapedTimeMillis=" + (endTime - startTime));
            }
        }
        finally {

            try {
                if (pstmt != null) pstmt.close();
            }
            catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }
    }

    /**
     * Matches "ORACLE" anywhere in the upper-cased product name; any exception, including a null
     * name, is logged and yields false, which selects the generic multi-row VALUES form.
     */
    protected static boolean _isOracle() {
        try {
            String dsname = DBConnection.getInstance().getDatabaseProductName();
            dsname = dsname.toUpperCase();

            if (dsname.indexOf("ORACLE") == -1) {
                return false;
            }

            return true;
        }
        catch (Exception e) {
            log.error(e);
        }

        return false;
    }


    private Connection _openConnection() throws Exception {
        DBConnection impl = DBConnection.getInstance();
        Connection conn = impl.openDBConnection();

        return conn;
    }

    /**
     * A null connection is skipped; errors from closing are logged and not thrown.
     */
    private void _closeConnection(Connection conn) {
        if (conn == null) {
            return;
        }

        try {
            DBConnection.getInstance().closeDBConnection(conn);
        }
        catch (Exception e) {
            log.error(e);
        }
    }
}
