/*
 * Opens a pool of ten MySQL connections, each with autocommit off and read-committed isolation.
 * run cycles through them to check-then-insert one fixed (docuid, repuid) pair on the repuris
 * table 100 times, with an 800 ms pause after each round. Each write method commits on the
 * connection it is given, and connections are handed out round-robin through a static counter.
 */
package test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

public class mysqlTest {

    String dburl = "jdbc:mysql://localhost:3306/tmed";
    String user  = "tmed";
    String pwd   = "DB_PASSWORD_PLACEHOLDER";
    Vector<Connection> conV = null;

    public mysqlTest() throws Exception {
    	String docuid = "1.2.40.0.13.1.1.10.10.10.74.20100202145605312.32780";
    	String repuid = "2.16.840.1.113662.2.1.54";
        conV = createConnectionPool();
        System.out.println("hallo");
    }

	public Connection connect(String dburl,String user,String pwd) throws Exception {
		Connection connection = null;
		// Loads the driver class before asking DriverManager for a connection. Because autocommit
		// is off, nothing becomes visible to other connections until a commit.
		Class.forName ("com.mysql.jdbc.Driver");
		connection = DriverManager.getConnection (dburl, user,pwd);
		connection.setAutoCommit(false);
		connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		return connection;
	}

	public Vector<Connection> createConnectionPool() throws Exception {
		Vector<Connection> v = new Vector<Connection>();
        String dburl = "jdbc:mysql://localhost:3306/tmed";
        String user  = "tmed";
        String pwd   = "DB_PASSWORD_PLACEHOLDER";
        // Connections are opened one after another. If any open fails, the exception propagates
        // and those already opened are not returned.
        for (int i=0; i < 10; i++) {
            Connection connection = connect(dburl,user,pwd);
            v.addElement(connection);
        }
        return v;
	}
	
	public void insert(Connection connection, String docuid, String repuid) throws Exception {
		// The unique index from createTable makes a second insert of the same pair throw, rather
		// than adding a duplicate row.
		String sql = "insert into repuris (docuid,repuid) values (?,?)";
	    PreparedStatement stmt = connection.prepareStatement(sql);
		stmt.setString(1,docuid);
		stmt.setString(2,repuid);
		stmt.execute();
		stmt.close();
		connection.commit();
	}
	
	public void dropTable(Connection connection) throws Exception {
	    String sql = "DROP TABLE repuris";
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
		stmt.close();
		connection.commit();
	}
	
	
	public void createTable(Connection connection) throws Exception {
		// docuid, repuid
		// docpath, docmime, docs, docda, docdd, storefrm, lastm, storekey
	    String sql = "CREATE TABLE repuris ( "+
				 	 "docuid \t\tvarchar(128) NOT NULL, "+
				 	 "repuid \t\tvarchar(128) NOT NULL,"+
				 	 "docpath\t\tvarchar(256),"+
				 	 "docmime \tvarchar(64),"+
				 	 "docs\t\tINT,"+
				 	 "docda\t\tvarchar(32),"+
				 	 "docdd\t\tvarchar(64),"+
				 	 "storefrm \tvarchar(32),"+
				 	 "lastm \t\tvarchar(32),"+
				 	 "storekey \tvarchar(256))";
		Statement stmt = connection.createStatement();
		stmt.execute(sql);
		// The unique index on (docuid, repuid) is what enforces one row per pair, beyond the check
		// in run.
		stmt.execute("CREATE UNIQUE INDEX repuris_i1 ON repuris (docuid,repuid)");
		stmt.close();
		connection.commit();
	}
	
	public boolean exists(Connection connection,String docuid, String repuid) throws Exception {
		String sql = "select * from repuris where docuid = ? and repuid = ?";
        PreparedStatement stmt = connection.prepareStatement(sql);
        stmt.setString(1,docuid);
        stmt.setString(2,repuid);
        ResultSet res = stmt.executeQuery();
        boolean exists = false;
        // The result only records whether at least one row matched, and no column values are read.
        if (res.next()) exists = true;
        res.close();
        stmt.close();
        return exists;
	}
	
	/**
	 * Static, so every instance shares one rotation position. With ten connections, index 9 is
	 * followed by a reset of the counter to 0.
	 */
	private static int conCNT = 0;
	public Connection getNextConnection(Vector<Connection> conV) {
	    if (conCNT >= conV.size()) conCNT = 0;
	    Connection connection = conV.elementAt(conCNT);
	    conCNT++;
	    return connection;
	}
	
	public void run() {
		try {
		    String docuid = "1.2.40.0.13.1.1.10.10.10.74.20100202145605312.32780";
		    String repuid = "2.16.840.1.113662.2.1.54";
		    for (int i=0; i < 100; i++) {
    		    Connection connection = getNextConnection(conV);
    		    boolean exists = exists(connection,docuid,repuid);
                System.out.println("1) exists:"+exists+" dbhahs:"+connection.hashCode());
                // The re-check and the insert run on the next pooled connection, not the one that
                // did the first check.
                if (exists == false) {
    		        // check again -> another thread could have entered already
    		        connection = getNextConnection(conV);
                    exists = exists(connection,docuid,repuid);
                    System.out.println("2) exists:"+exists);
                    if (!exists) insert(connection,docuid,repuid);
                }
		        // The try encloses the whole loop, so the first exception ends all remaining
		        // iterations.
		        Thread.currentThread().sleep(800);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
