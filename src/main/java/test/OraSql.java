/*
 * Makes one JDBC round trip against a test table. It updates every row, setting c2 to c1 cast as
 * byte, commits, then runs a select and prints the first row's first column as text and its second
 * column as a byte array. Only one row is printed, however many rows the table holds.
 */
package test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

public class OraSql {
    
    public static void main(String[] args) {
        String uuid = "urn:uuid:0cfe1b48-1090-448d-a09f-e8f16258c1b9";
        String user = "tmed";
        String password = "<db-password>";
        String url = "jdbc:oracle:thin:@10.10.2.50:1521:demo";
         
        try {
            
            Class.forName("com.mysql.jdbc.Driver");
            
            // The credentials go into a Properties object, and that object is printed in full
            // before connecting.
            Properties props = new Properties();
            props.setProperty("user", user);
            props.setProperty("password", password);
            System.out.println(props);
            Connection conn = DriverManager.getConnection(url, props);
            try {
            
            // update
            String sql = new String( "update test set c2 = cast(c1 as byte)");
            System.out.println("_insert" );
            Statement stmt = conn.createStatement();
            try {
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
            conn.commit();
            
            // read
            sql= new String("select * from test");
            System.out.println("_select" );
            Statement sqlstmt = conn.createStatement();
            try {
            ResultSet rs = sqlstmt.executeQuery(sql);
            // An empty table leaves no row to print.
            if (!rs.next()) {
                // Returning here still runs both finally blocks, which close the statement and
                // then the connection.
                return;
            }
               
            String name = rs.getString(1);
            // The second column of "select *", in the table's column order, is read as raw bytes
            // and printed like [1, 2].
            byte[] value = rs.getBytes(2);
            
            System.out.println("name:" + name + ": value:" + Arrays.toString(value) + ":");
            } finally {
                sqlstmt.close();
            }
            } finally {
                conn.close();
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

}
