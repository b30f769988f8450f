package test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Fills column c2 of table test from c1, commits, then prints the first row.
 */
public class OraSql {
    
    public static void main(String[] args) {
        String uuid = "urn:uuid:0cfe1b48-1090-448d-a09f-e8f16258c1b9";
        String user = "tmed";
        String password = "<db-password>";
        String url = "jdbc:oracle:thin:@10.10.2.50:1521:demo";
         
        try {
            
            Class.forName("com.mysql.jdbc.Driver");
            
            Properties props = new Properties();
            props.setProperty("user", user);
            props.setProperty("password", password);
            System.out.println(props);
            Connection conn = DriverManager.getConnection(url, props);
            
            // update
            String sql = new String( "update test set c2 = cast(c1 as byte)");
            System.out.println("_insert" );
            Statement stmt = conn.createStatement();
            stmt.execute(sql);
            stmt.close();
            conn.commit();
            
            // read
            sql= new String("select * from test");
            System.out.println("_select" );
            Statement sqlstmt = conn.createStatement();
            ResultSet rs = sqlstmt.executeQuery(sql);
            // The return value is ignored, so an empty table makes the getString below throw.
            rs.next();
               
            String name = rs.getString(1);
            byte[] value = rs.getBytes(2);
            
            System.out.println("name:" + name + ": value:" + value + ":");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

}
