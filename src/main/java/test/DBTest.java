/*
 * Reads JBoss datasource descriptors (files ending in "-ds.xml") either from the working directory
 * or from the "deploy" folder under the jboss.server.home.dir property, to list their JNDI names
 * or to pull the driver, URL, user and password for one name. connect turns that map into a JDBC
 * connection, and the metadata and data helpers then list catalogs, tables, columns and indexes or
 * read rows, temporarily switching the connection's catalog and restoring it. One lazily built
 * DocumentBuilder is shared by both descriptor parsers. The static main variants are standalone
 * experiments: date-string conversion, byte/String round trips, concurrent UUID uniqueness,
 * creating a stored function, UTF-8 insert and read, Base64 audit values and cache lookups of
 * registry objects.
 */
package test;

import com.lanbelor.generalpurpose.stl.STLGenUtilSysOut;
import com.lanbelor.generalpurpose.utils.thread.BaseMultiRunnable;
import com.lanbelor.generalpurpose.utils.thread.MultiRunnableContainer;
import com.lanbelor.generalpurpose.utils.thread.pool.FixedThreadPool;
import com.lanbelor.xds3.server.cfg.IdentC;
import com.lanbelor.xds3.server.ebxml.rdb.CacheHanlder;
import com.lanbelor.xds3.server.ebxml.uuid.UUIDFactory;
import com.lanbelor.xds3.server.util.MarshalUnmarshalUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.oasis.ebxml.registry.bindings.rim.Association;
import org.oasis.ebxml.registry.bindings.rim.ExtrinsicObject;
import org.oasis.ebxml.registry.bindings.rim.RegistryPackage;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DBTest {
  
	/**
	 * Selects datasource descriptors purely by the "-ds.xml" suffix, so a file that merely has
	 * that name and is not XML still gets parsed.
	 */
	class DataSourceFilenameFilter implements FilenameFilter
	{

		public boolean accept(File dir, String name)
		{
			return(name.endsWith("-ds.xml"));
		}
		
	}
	
	/**
	 * Liefert alle Datenbank Namen die in JBoss konfiguiert sind
	 * @return
	 * @throws Exception
	 */
	public Vector<String> getJNDINames() throws Exception
	{
		// Namen der Datenbank holen
		String dspath = System.getProperty("jboss.server.home.dir", ".");										
		// With the property unset, the default "." makes the working directory itself the scan
		// target; otherwise "/srv/jb" becomes "/srv/jb" plus separator plus "deploy".
		if (! ".".equals(dspath))
			dspath = dspath.concat(File.separatorChar+"deploy");
		File dir = new File(dspath);
		
		File[] files = dir.listFiles(new DataSourceFilenameFilter());
		return(_getJNDINames(files));
	}

	/**
	 * Liefert eine Info Map mit der Konfiguartion fuer den JNDI Namen
	 * 
	 * @param jndiName
	 * @return
	 * @throws Exception
	 */
	public HashMap<String,String> getConfigForJNDIName(String jndiName) throws Exception
	{
		// Namen der Datenbank holen
		String dspath = System.getProperty("jboss.server.home.dir", ".");										
		if (! ".".equals(dspath))
			dspath = dspath.concat(File.separatorChar+"deploy");
		File dir = new File(dspath);
		
		File[] files = dir.listFiles(new DataSourceFilenameFilter());
		return(_getConfigForJNDI(files,jndiName));
	}
	
	/**
	 * Adds every column of every catalog row to one flat list, so a driver that returns a single
	 * TABLE_CAT column yields exactly one entry per catalog.
	 */
	public Vector<String> getDatabaseNames(Connection connection) throws Exception
	{
		Vector<String> config = new Vector<String>();
	
		DatabaseMetaData dbmd = connection.getMetaData();
		ResultSet rs = dbmd.getCatalogs();
		ResultSetMetaData md = rs.getMetaData();
    int cnt = md.getColumnCount();
		
		while (rs.next()) {
  		for (int i=1;i<=cnt;i++) {
  			String cname = md.getColumnName(i);
  			config.addElement(rs.getString(i));
  		}
		}
		rs.close();
		
		return(config);
	}

	/**
	 * Only the TABLE_NAME column of each metadata row is kept; the schema and name pattern are
	 * null, so every table of the given catalog is listed.
	 */
	public Vector<String> getTableNames(Connection connection,String dbName) throws Exception
	{
		Vector<String> config = new Vector<String>();
	
		DatabaseMetaData dbmd = connection.getMetaData();
		ResultSet rs = dbmd.getTables(dbName,null,null,new String[0]);
		ResultSetMetaData md = rs.getMetaData();
    int cnt = md.getColumnCount();
		
		while (rs.next()) {
			String name = rs.getString("TABLE_NAME");
  		config.addElement(name);
		}
		rs.close();
		
		return(config);
	}

	/**
	 * The null schema and column pattern return every column of the table in that catalog, in the
	 * order the driver reports them.
	 */
	public Vector<String> getColumnNames(Connection connection,String dbName,String tableName) throws Exception
	{
		Vector<String> config = new Vector<String>();
	
		DatabaseMetaData dbmd = connection.getMetaData();
		ResultSet rs = dbmd.getColumns(dbName,null,tableName,null);
		ResultSetMetaData md = rs.getMetaData();
    int cnt = md.getColumnCount();
		
		while (rs.next()) {
			String name = rs.getString("COLUMN_NAME");
  		config.addElement(name);
		}
		rs.close();
		
		return(config);
	}

  /**
   * All matching rows are written into one map keyed by metadata column name, so if the pattern
   * matches several columns the last row's values win.
   */
  public HashMap<String,String> getColumnConfig(Connection connection,String dbName, String tableName, String columnName) throws Exception
	{
		HashMap<String,String> config = new HashMap<String,String>();
		
		DatabaseMetaData dbmd = connection.getMetaData();
		ResultSet rs = dbmd.getColumns(dbName,null,tableName,columnName);
		ResultSetMetaData md = rs.getMetaData();
    int cnt = md.getColumnCount();
		
		while (rs.next()) {
  		for (int i=1;i<=cnt;i++) {
  			String cname = md.getColumnName(i);
  			config.put(cname,rs.getString(i));
  		}
		}
		rs.close();
		
		return(config);
	}

  /**
   * unique=false reports all indexes, not only unique ones, and approximate=true lets the driver
   * return cached statistics; each metadata row becomes its own map.
   */
  public Vector<HashMap<String,String>> getIndexConfig(Connection connection,String dbName, String tableName) throws Exception
	{
    Vector<HashMap<String,String>> c = new Vector<HashMap<String,String>>();
    
		DatabaseMetaData dbmd = connection.getMetaData();
		ResultSet rs = dbmd.getIndexInfo(dbName,null,tableName,false,true);
		ResultSetMetaData md = rs.getMetaData();
    int cnt = md.getColumnCount();
		
		while (rs.next()) {
  		HashMap<String,String> config = new HashMap<String,String>();
  		for (int i=1;i<=cnt;i++) {
  			String cname = md.getColumnName(i);
  			config.put(cname,rs.getString(i));
  		}
      c.addElement(config);
		}
		rs.close();
		
		return(c);
	}
	
  /**
   * Switches to the given catalog, turns off auto-commit and sends five inserts into the table
   * "test" as a single batch, so either all of them are committed or the rollback undoes them all.
   */
  public void updatetest(Connection connection,String dbName, String tableName) throws Exception
	{
    System.out.println(dbName);
    Vector<HashMap<String, String>> c = new Vector<HashMap<String, String>>();
    String cat = connection.getCatalog();
    connection.setCatalog(dbName);
    connection.setAutoCommit(false);
    connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    Statement s = connection.createStatement();
    for (int i=0;i<3;i++) {
      // Ids are sent as quoted strings, so for i=1 the statement inserts ('1','lis'); rows 3 and 4
      // leave lid to the column default.
      String sql = "insert into test (id,lid) values ('"+i+"','lis')";
      System.out.println("Add batch:"+sql);
      s.addBatch(sql);
    }

    for (int i=3;i<5;i++) {
      String sql = "insert into test (id) values ('"+i+"')";
      System.out.println("Add batch:"+sql);
      s.addBatch(sql);
    }
    
    try
    {
      int[] kk = s.executeBatch();
      connection.commit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      connection.rollback();
    }
    s.close();

    // Reached even when the batch fails, because that exception is caught, printed and rolled back.
    connection.setCatalog(cat);
	}


  /**
   * Returns at most maxRows rows, each as an array holding one string per column; for example,
   * maxRows=2 on a five-row table gives two arrays, and maxRows of zero or less gives an empty
   * list.
   */
  public Vector<String[]> getData(Connection connection,String dbName, String tableName,int maxRows) throws Exception
	{
    Vector<String[]> config = new Vector<String[]>();

    String cat = connection.getCatalog();
    connection.setCatalog(dbName);

		Statement s = null;
		try
		{
		s = connection.createStatement();

		// The table name is concatenated into the SQL unchanged, so it must already be a valid
		// identifier for the selected catalog.
		String sql = "select * from "+tableName;
		ResultSet result = s.executeQuery(sql);
		ResultSetMetaData md = result.getMetaData();
    int cols = md.getColumnCount();
		
		while ((result.next()) && (maxRows > 0)) {
  		String[] values = new String[cols];
  		for (int i=1;i<=cols;i++) {
  			values[i-1] = result.getString(i);
  		}
      config.addElement(values);
      maxRows--;
		}

		}
		finally
		{
		// The finally block closes the statement and restores the original catalog even when the
		// query fails.
		if (s != null)
			s.close();
    connection.setCatalog(cat);
		}

		
		return(config);
	}

	//////////////////////////////////////////////////////////////////////
	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	/**
	 * Created on first use by either parser helper and then reused; DocumentBuilder is not
	 * thread-safe, so one DBTest instance must not parse from several threads at once.
	 */
	private DocumentBuilder builder = null;
	
	/**
	 * Collects the text of the first jndi-name element in each descriptor; files that fail to
	 * parse or read are printed and skipped, but a well-formed file without jndi-name ends the
	 * whole scan with an exception.
	 */
	private Vector<String> _getJNDINames(File[] files) throws Exception
	{
    Vector<String> config = new Vector<String>();

		if (builder == null)
			builder = factory.newDocumentBuilder();
		
		for (int i=0;i<files.length;i++)
		{
			try {
				Document doc = builder.parse(files[i]);
				String jndiname = doc.getElementsByTagName("jndi-name").item(0).getTextContent();	
				config.addElement(jndiname);
			}
			catch (SAXException e) {
				e.printStackTrace(); // Is not XML
			}
			catch (IOException e) {
				e.printStackTrace(); // Is not XML
			}
			
		}
		
		return(config);
	}
	
	/**
	 * Returns the four connection settings of the first descriptor whose jndi-name equals the
	 * argument exactly (case-sensitive), or null if none matches; all four elements must exist in
	 * that file.
	 */
	private HashMap<String,String> _getConfigForJNDI(File[] files,String jndiName) throws Exception
	{		
		if (builder == null)
			builder = factory.newDocumentBuilder();
		
		for (int i=0;i<files.length;i++)
		{
			try {
				Document doc = builder.parse(files[i]);
				String jndiname = doc.getElementsByTagName("jndi-name").item(0).getTextContent();	
				if (jndiname.equals(jndiName))
				{
					HashMap<String,String> config = new HashMap<String,String>();
					
					config.put("connection-url",doc.getElementsByTagName("connection-url").item(0).getTextContent());
					config.put("driver-class",doc.getElementsByTagName("driver-class").item(0).getTextContent());
					config.put("user-name",doc.getElementsByTagName("user-name").item(0).getTextContent());
					config.put("password",doc.getElementsByTagName("password").item(0).getTextContent());
					
					return(config);
				}
				else
					System.out.println("jndiName = "+jndiname+", search for "+jndiName);
			}
			catch (SAXException e) {
				e.printStackTrace(); // Is not XML
			}
			catch (IOException e) {
				e.printStackTrace(); // Is not XML
			}
			
		}
		return(null);
	}
	
  /**
   * Expects the four keys produced by getConfigForJNDIName; Class.forName loads the driver class
   * so that DriverManager can find a driver for the URL.
   */
  public Connection connect(HashMap<String,String> configH) throws Exception
  {
    Connection connection = null;
    
    // 1. Laden des JDBC Treibers 
    Class.forName(configH.get("driver-class"));

    // 2. Verbindung zur Datenbank aufbauen 
	  connection = DriverManager.getConnection(
    configH.get("connection-url"),
    configH.get("user-name"),
    configH.get("password"));
    
    return(connection);
  }
  
	/**
	 * Picks the parse pattern from the input length, where only 8, 10, 12 or 14 digits are
	 * accepted and any other length exits the JVM. For example, "20080730" has length 8, is parsed
	 * as yyyyMMdd at midnight and is printed as "30.07.2008 00:00.00".
	 */
	public static void main2(String[] args) {
		String value = "20080730";
	  String newvalue = "";
	  try
	  {
	  	// Convert "yyyyMMddHHmmss" - partial
	  	int len = value.length();
	  	String pattern = "";
			if (len == 8)
				pattern = "yyyyMMdd";
			else if (len == 10)
				pattern = "yyyyMMddHH";
			else if (len == 12)
				pattern = "yyyyMMddHHmm";
			else if (len == 14)
				pattern = "yyyyMMddHHmmss";
			else
				System.exit(0);

	  	
	    SimpleDateFormat sdf = new SimpleDateFormat(pattern);
	    Date d = sdf.parse(value);
	    sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm.ss");
	    newvalue = sdf.format(d);
	  }
	  catch (Exception e)
	  {
	    e.printStackTrace();
	  }
	  System.out.println("newvalue:"+newvalue);
	}

  /**
   * Wraps one map in a runnable that stores 100000 fresh UUIDs as keys; a repeat inside that map
   * exits the JVM, and any other exception is printed and returned as the result.
   */
  private static void _createRunnable(MultiRunnableContainer<HashMap<String, String>,Exception> thcontainer,final HashMap<String,String> h,STLGenUtilSysOut genutils) throws Exception
  {
    BaseMultiRunnable<HashMap<String, String>,Exception>  localBaseMultiRunnable = new BaseMultiRunnable<HashMap<String, String>,Exception>(h,genutils)
    {
      public Exception exec(HashMap<String, String> h) throws Throwable
      { try
      {
        int i=0;
        while (i<100000)
        {
          String uuid = UUIDFactory.getInstance().newUUID().toString();
          if (h.containsKey(uuid))
          { System.err.println("DOUble !!!"); System.exit(1); }
          h.put(uuid, uuid);          
          i++;
        }      
        return(null);
      }
      catch (Exception e)
      { e.printStackTrace(); return(e); }      
      }
    };
    thcontainer.add(localBaseMultiRunnable);    
  }

  /**
   * Used both as the number of runnables and maps and as the pool size arguments.
   */
  private static int paral = 100;
  
  /**
   * Each runnable fills its own map, so no HashMap is written by two threads. After waitForAll,
   * every UUID of map i is looked up in maps i+1 to the end. With 100 maps of 100000 entries each,
   * cnt ends at 100000 × 4950 = 495,000,000 lookups.
   */
  public static void main11(String[] args) 
  {
    try
    {
      STLGenUtilSysOut genutils = new STLGenUtilSysOut();
      MultiRunnableContainer<HashMap<String, String>,Exception> thcontainer = new MultiRunnableContainer<HashMap<String, String>,Exception>(100,genutils,new FixedThreadPool("EBxml FixedThreadPool",10,paral,paral,true));
      ArrayList<HashMap<String, String>> l = new ArrayList<HashMap<String, String>>();

      int i = 0;
      while (i<paral)
      {
        HashMap<String, String> h = new HashMap<String, String>();
        l.add(h);
        _createRunnable(thcontainer, h,genutils);
        i++;
      }
      
      thcontainer.waitForAll();
      
      double cnt = 0;
      System.out.println("Start check");
      for (i=0;i<l.size();i++)
      {
        HashMap<String, String> h = l.get(i);
        Iterator<String> it = h.keySet().iterator();
        while (it.hasNext())
        {
          String uuid = it.next();
          // check uuid
          for (int k=i+1;k<l.size();k++)
          { if (l.get(k).containsKey(uuid)) throw new Exception("DOUBLE !!!!"); cnt++; }
        }
      }
      System.out.println("END ALL:"+cnt);
      
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Round-trips a string through the platform default charset; printing b shows the array's
   * identity rather than its contents, and each byte is cast straight to char.
   */
  public static void main(String[] args) 
  {
    try
    { 
      String s = "hallo du !";
      System.out.println(s+" len:"+s.length());
      byte[] b = s.getBytes();
      System.out.println(b+" len:"+b.length);
      for (int i=0;i<b.length;i++)
        System.out.println("b["+i+"]:"+(char)b[i]);
      String c = new String(b);
      System.out.println("->"+c+" len:"+c.length());
    } 
    catch (Exception e) 
    { e.printStackTrace(); 
    }
  }
  
  /**
   * Times the isolation change, then sends a whole DROP/CREATE FUNCTION script as one string in a
   * single execute call.
   */
  public static void main6(String[] args) 
  {
    try
    { 
      
      DBTest test1 = new DBTest();
      
      
      HashMap<String,String> configH = test1.getConfigForJNDIName("MySqlDS");
      
      
      Connection conn = test1.connect(configH);
      
      long start = System.currentTimeMillis();
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      long stop = System.currentTimeMillis();
      System.out.println("used time:"+(stop-start));

      Statement stmt = conn.createStatement();

      // The function ranks the distinct messid rows of one event within the time window by utime
      // and returns the largest utime whose rank lies within proce percent of the event count; for
      // example, 200 events with proce 95 admit ranks up to 190.
      String sql = "DROP FUNCTION IF EXISTS xdsreportf;\n" +
 "CREATE FUNCTION xdsreportf( proce double,  tstart varchar(12),  tstop varchar(12),  event varchar(60))\n RETURNS int  DETERMINISTIC\n" + 
"BEGIN\n" + 
     "declare timemax int;\n"+
     "SET @rank=0;\n" + 
     "select max(RANK.etime) into timemax  from \n" + 
      "(SELECT @rank:=@rank+1 AS rank, allcnt.utime as etime,  \n" + 
        "  (select count(*) from \n" + 
        "     (select utime from xdsreport where dtstamp >= tstart and dtstamp <= tstop and \n" + 
        "        messevent = event group by messid \n" + 
        "     ) as XMENGE \n" + 
        "   ) as XEVENTS \n" + 
        "from (select utime from xdsreport where dtstamp >= tstart and dtstamp <= tstop and \n" + 
        "   messevent = event group by messid \n" +
        "order by utime) as allcnt \n"+
      ") as RANK "+ 
        " where (RANK.rank <= (XEVENTS / 100.0) * proce);\n" + 
"return timemax;\n" + 
"END;\n";

      System.out.println(sql);
      start = System.currentTimeMillis();
      stmt.execute(sql);
      stop = System.currentTimeMillis();
      System.out.println("used time:"+(stop-start));

      int i=0;
      
      stmt.close();
      
      System.exit(0);

    } 
    catch (Exception e) 
    { e.printStackTrace(); 
    }
  }
  
  /**
   * Empties isr and inserts the same text once as UTF-8 bytes and once as a string, then reads
   * name_/value from slot, decoding the first column as UTF-8.
   */
  public static void main0(String[] args) 
  {
    try
    { 
      
      DBTest test1 = new DBTest();
      
      
      HashMap<String,String> configH = test1.getConfigForJNDIName("MySqlDS");
      
      
      Connection conn = test1.connect(configH);
      
      long start = System.currentTimeMillis();
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      Statement stmt = conn.createStatement();

      stmt.execute("delete from isr");
      String sql = "insert into isr (isr_isr0, isr_vpk,isr_isr1) values ('1',?,?)";
      System.out.println(sql);
      FileOutputStream fout = new FileOutputStream("c:\\x.txt");
      try
      {
      PreparedStatement pstmt = conn.prepareStatement(sql);
      // The same text goes in through setBytes and through setString, so that the driver's two
      // ways of storing it can be compared.
      pstmt.setBytes(1, "Pavardenis\u0105\u017e\u012f\u0173\u0117\u016b\u010d\u0161\u0119".getBytes("UTF-8"));
      pstmt.setString(2, "Pavardenis\u0105\u017e\u012f\u0173\u0117\u016b\u010d\u0161\u0119");
      pstmt.execute();
      pstmt.close();

      ResultSet rs = null;
      
      long stop = System.currentTimeMillis();
      System.out.println("used time:"+(stop-start));
              
      sql = "select name_,value from slot";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);

      stop = System.currentTimeMillis();
      System.out.println("used time:"+(stop-start));
      
      int i=0;
      
      while (rs.next())
      {
        String s = new String(rs.getBytes(1),"UTF-8");
        String s2 = rs.getString(2);
        System.out.println("found row:"+s+":"+s2);
        // Rows are appended as name:value with no separator between them.
        fout.write(s.getBytes("UTF-8"));fout.write(':');
        fout.write(s2.getBytes("UTF-8"));
      }
      
      rs.close();
      stmt.close();
      
      }
      finally
      {
        // The file is closed even when a statement fails; the exception then reaches the outer
        // handler.
        fout.close();
      }
      
      System.exit(0);
    } 
    catch (Exception e) 
    { e.printStackTrace(); 
    }
  }

	/**
	 * Reads at most 100 audit detail rows of type TIMESTAMP or DURATION; rows with a null name are
	 * skipped.
	 */
	public static void main4(String[] args) 
	{
		try
		{	
			DBTest test1 = new DBTest();
			HashMap<String,String> configH = test1.getConfigForJNDIName("MySQLxdsDS");
			Connection conn = test1.connect(configH);
			String sql = "select audit_object_poname,audit_object_podetailvalue from audit_object,audit_trail where audit_trail.audit_trail_pk = audit_object_audittrailpk and (audit_object_podetailtype = 'TIMESTAMP' or audit_object_podetailtype = 'DURATION') and audit_object_poname not in ('Transaction ID','')and audit_trail_edatetime > '20090713'LIMIT 100";
			Statement stmt = null;
			ResultSet rs = null;
      stmt = conn.createStatement();
		  System.out.println("DIR:1000");
      rs = stmt.executeQuery(sql);

      int i=0;

		  while (rs.next())
			{
		  	String name = rs.getString("audit_object_poname");
		  	if (name == null)
		  		continue;
		  	String value = rs.getString("audit_object_podetailvalue");
		  	// value is Base64 encoded
		  	String timev = new String(DatatypeConverter.parseBase64Binary(value));
		  	// The decoded bytes become a String in the platform default charset before they are
		  	// printed as milliseconds.
		  	System.out.println(name+" -> "+timev+" ms.");
			}

      System.exit(0);
		} 
		catch (Exception e) 
		{ e.printStackTrace(); 
		}
	}

	/**
	 * Runs an ExtrinsicObject query for one patient identifier and resolves each distinct id
	 * through the cache handler; mode is 1 here, so only the ExtrinsicObject branch runs, and the
	 * elapsed time is printed at the end.
	 */
	public static void main1(String[] args) 
	{
		try
		{	
			String sql="";
			
			DBTest test1 = new DBTest();
			HashMap<String,String> configH = test1.getConfigForJNDIName("MySQLxdsDS");
			Connection conn = test1.connect(configH);
			try
			{
			System.out.println("isolation:"+conn.getTransactionIsolation());
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			System.out.println("isolation:"+conn.getTransactionIsolation());
			
  		List res = new ArrayList();
  		
  		System.out.println(conn);
  		
      MarshalUnmarshalUtil m = new MarshalUnmarshalUtil();
      sql = "SELECT eo.* FROM ExtrinsicObject eo, ExternalIdentifier patId WHERE eo.status IN ('urn:oasis:names:tc:ebxml-regrep:StatusType:Approved') AND  eo.objectType = 'urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1' AND  patId.registryObject = eo.id AND  patId.identificationScheme = 'urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427'  AND patId.value = 'XDS3X212'";
			Statement stmt = null;
			ResultSet rs = null;
			// query executieren
      stmt = conn.createStatement();
		  System.out.println("DIR:1000");
      rs = stmt.executeQuery(sql);

      // Objekte konvertieren
		  CacheHanlder ch = new CacheHanlder(conn,
					IdentC.createDBIdent("XDS3/C1"));

      int rows = 0;
      HashMap<String,String> idsH = new HashMap<String,String>();
      
      int mode = 1;
      
      double startt = System.currentTimeMillis();
      
		  while (rs.next())
			{
		  	// Zuerst die ID holen
		  	String id = rs.getString("id");
		  	// The join can return one row per matching identifier, so repeated ids are skipped to
		  	// fetch each object only once.
		  	if (idsH.containsKey(id))
		  		continue;
		  	idsH.put(id, id);
		  	
		  	Object obj = null;
		  	
		  	boolean foundInCache = false;
		  	if (mode == 1)
		  	{
		      String eostatus = rs.getString("status");
		  		// Rein EO
					ExtrinsicObject chobj = ch.fetchExtrinsicObject(id);
					if (chobj != null)
					{
						// The status from the query row replaces the status carried by the cached
						// object.
						chobj.setStatus(eostatus);
						obj = chobj;
						foundInCache= true;
					}
				}
		  	else if (mode == 2)
		  	{
					Association chobj = ch.fetchAssociationObject(id);
					if (chobj != null)
					{
						obj = chobj;
						foundInCache= true;
					}
				}
		  	else if (mode == 3) 
		  	{
		      String eostatus = rs.getString("status");
		  		// Rein RegistryPackage
	  			RegistryPackage chobj = ch.fetchRegistryPackage(id);
					if (chobj != null)
					{
						chobj.setStatus(eostatus);
						obj = chobj;
						foundInCache= true;
					}
				}
		  
				// null is added when the id is not in the cache, so res.size() equals the number
				// of distinct ids, not the number of hits.
				res.add(obj);
			}
		  
	  	if (stmt != null)
				stmt.close();
			if (rs != null)
				rs.close();
			System.out.println("Found rows:"+res.size()+" time:"+(System.currentTimeMillis() - startt));
			}
			finally
			{
				// The connection is closed whether or not the query or the lookups fail.
				conn.close();
			}
		} 
		catch (Exception e) 
		{ e.printStackTrace(); 
		}
	}

	/**
	 * Only exercises the descriptor scan; the returned names are discarded, so the output is just
	 * any parse errors it prints.
	 */
	public static void main5(String[] args) 
	{
		try
		{	
			String sql="";
			
			DBTest test1 = new DBTest();
			test1.getJNDINames();
			return;
		} 
		catch (Exception e) 
		{ e.printStackTrace(); 
		  return;
		}
	}
}
