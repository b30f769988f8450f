/*
 * Builds create and drop SQL text from the classpath template database.sql.template, routing lines
 * prefixed @createdb@ or @cleandb@ into two buffers and replacing @key@ tokens with values from a
 * per-type filter properties file. _loadProps must fill prop before _read runs, or the token
 * lookups find nothing. The constructor shown leaves every field at its initializer, so create and
 * drop return empty strings until _read has filled the buffers.
 */
package test;

import com.lanbelor.xds3.server.cfg.IdentC;
import com.sun.mail.util.LineInputStream;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class DBinit
{
  /**
   * The class's package as a classpath folder, such as "test/" for package test.
   */
  private static final String PROPERTY_FILE_PATH = DBinit.class.getPackage().getName().replace('.', '/')+"/"; // Klassenpfad 

  private Properties prop = new Properties();
	
  private StringBuffer creaSQL = new StringBuffer();
  private StringBuffer dropSQL = new StringBuffer();
  
  private IdentC Ident;
  
  private boolean isRegistry = true; // registry or registry repository db !
  
  /**
   * The data source name is uppercased and matched by substring, and the first match wins; for
   * example, "java:/MySqlDS" contains MYSQLDS and yields "mysql", while unmatched names yield
   * "other".
   */
  private String _getNameForDS(String ds)
  {
  	ds = ds.toUpperCase();
  	
  	if (ds.indexOf("ORACLEDS") != -1)
  		return("oracle");
  	if (ds.indexOf("XAORACLEDS") != -1)
  		return("oracle");
  	if (ds.indexOf("MYSQLDS") != -1)
  		return("mysql");
  	
  	if (ds.indexOf("POSTGRESDS") != -1)
  		return("oracle");
  	if (ds.indexOf("MSSQLDS") != -1)
  		return("msgl");
  	if (ds.indexOf("MSSQLXADS") != -1)
  		return("msgl");

  	if (ds.indexOf("DEFAULTDS") != -1)
  		return("other");
  	if (ds.indexOf("ONEDOLLARDB") != -1)
  		return("other");
  	
  	return("other");
  }

  public DBinit(IdentC ident,boolean isRegistry) throws Exception
  {
  }
  
  public String create() throws Exception
  {
  	return(creaSQL.toString());
  }

  public String drop() throws Exception
  {
  	return(dropSQL.toString());
  }

  private void _read(String type) throws Exception
  {
    // Property Handling
    String fname = PROPERTY_FILE_PATH+"database.sql.template";  
	  InputStream is = getClass().getClassLoader().getResourceAsStream(fname);
    try
    {
    LineInputStream lin = new LineInputStream(is);
    String line=null;
    // Lines without either prefix are ignored.
    while ((line=lin.readLine()) != null)
    {
      if (line.startsWith("@createdb@"))
        _setLine(line.substring("@createdb@".length()),creaSQL);
      else if (line.startsWith("@cleandb@"))
        _setLine(line.substring("@cleandb@".length()),dropSQL);
        
    }    
    }
    finally
    {
      if (is != null)
        is.close();
    }
  }
  
  private void _setLine(String line,StringBuffer sb) throws Exception
  {
    // could be comment !!
  	if (line.startsWith("--"))
  		return;
    
    // Only the first @key@ token is resolved, but replaceAll replaces every occurrence of that
    // same token. A missing closing @ or a key absent from prop raises an exception, which is
    // printed with the line and rethrown.
    int index = line.indexOf("@");
    if (index != -1)
    {
      try
      {
        int index2 = line.indexOf("@",index+1);
        String key = line.substring(index+1,index2);
        String repl = prop.getProperty(key);
        line = line.replaceAll("@"+key+"@",repl);
      }
      catch (Exception e)
      { System.out.println(line); throw e; }
    }
  
  	if (line.startsWith("--"))
  		return;
  	
  	// Each ";" becomes a line break, and spaces are collapsed in a single pass; for example,
  	// "a\t\tb" becomes "a  b" and then "a b".
  	line = line.replace(";", "\n");
  	line = line.replaceAll("\t", " ");
  	line = line.replaceAll("  ", " ");
  	
    sb.append(line);
  }
  
  private void _writeFile(String name,String buf) throws Exception
  {
    FileOutputStream fout = new FileOutputStream(name);
    fout.write(buf.getBytes());
    fout.close();
  }
  
  private void _loadProps(String type) throws Exception
  {

    // Property Handling
    String fname = PROPERTY_FILE_PATH+type+"-filter.properties";
    
	  InputStream is = getClass().getClassLoader().getResourceAsStream(fname);
    // A missing resource is rejected with the path in the message; load adds to prop, so a later
    // file overrides keys that repeat.
    if (is == null)
    	throw new Exception("Property file "+fname+" not found in classpath");
    
    prop.load(is);
    is.close();
    
  }
}
