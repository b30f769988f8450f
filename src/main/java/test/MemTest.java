/*
 * Holds two memory and throughput experiments. main allocates a char array of 19,999,999 zero
 * chars and builds a String from it, which copies the array, so both copies must fit in the heap
 * at once before the length prints. create reads an SQL template through readFile and writes
 * 100,000 filled-in copies into a single zip entry. Each copy gets fresh UUIDs and new patient,
 * document and submission identifiers, and timing is printed every 10,000 copies.
 */
package test;

import com.lanbelor.xds3.server.ebxml.uuid.UUIDFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MemTest {

    /**
     * Reads the whole template into memory in 1024-byte chunks before any copy is made.
     */
    public static StringBuffer readFile() throws Exception{
        FileInputStream in=new FileInputStream("/Users/tester/tmp/template.sql");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int len;
        byte tmp[] = new byte[1024];

        while ((len = in.read(tmp)) != -1) {
            buf.write(tmp, 0, len);
        }
        in.close();


        // Bytes are decoded with the platform default charset, so non-ASCII text in the template
        // depends on the host settings.
        return new StringBuffer(new String(buf.toByteArray()));


    }

    public static void main(String[] args) {
        char[] t = new char[19999999];

        String s = new String(t);
        System.out.println("END:" + s.length());
    }


    private static void create(){
        try {
             StringBuffer sb = readFile();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat sdf1 = new SimpleDateFormat("HHmm");
            // The HHmm stamp names both the zip and its single entry, so two runs in the same
            // minute overwrite the same file.
            String tsfile = sdf1.format(new Date());
            FileOutputStream ffout = new FileOutputStream("/Users/tester/tmp/docs_"+tsfile+".zip");
            ZipOutputStream zipout = new ZipOutputStream(ffout);
            zipout.putNextEntry(new ZipEntry("doc_"+tsfile+".sql"));


            int i = 0;
            double start_time=System.currentTimeMillis();
            for(int j = 0; j < 100000; j++) {

                    i++;
                    String ts = sdf.format(new Date());
                    String tspat = sdf1.format(new Date());
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("$ASSOC", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$CL0", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$EX1", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$EXID1", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$EXID2", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$CL1", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$CL2", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$CL3", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$CL4", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$CL5", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$CL6", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$RP1", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());

                    map.put("$RP_EXID1", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$RP_EXID2", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$RP_EXID3", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());
                    map.put("$RP_CL1", "urn:uuid:"+ UUIDFactory.getInstance().newUUID().toString());

                    // Patient IDs join the HHmm stamp and the loop index, e.g. stamp 1432 and j=7
                    // give "P14327^^^&1.3.6.1.4.1.21367.2005.3.7&ISO".
                    map.put("$XDSPAT_ID", "P" +tspat+""+j+ "^^^&1.3.6.1.4.1.21367.2005.3.7&ISO");
                    // Document and submission IDs are identical, "1.2.<yyyyMMddHHmmss>.<j>", and j
                    // alone keeps them apart within one second.
                    map.put("$DOC_ID", "1.2."+ts+"."+j);
                    map.put("$SUB_ID", "1.2."+ts+"."+j);


                String s = sb.toString();


                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext()) {
                    String key =  it.next();
                    String value =  map.get(key);
                    // The leading backslash makes the key's $ literal in the regex, e.g. "\$CL1";
                    // each key replaces every one of its occurrences, in HashMap iteration order.
                    s = s.replaceAll("\\"+key,value);
                }
              // Every copy is appended to the same zip entry with no separator added, encoded with
              // the default charset.
              zipout.write(s.getBytes());

                // i counts copies since the last report, so a line prints at j = 9999, 19999 and
                // so on, and the counter restarts.
                if ( i == 10000  ) {

                    System.out.println(j+" in " + ((System.currentTimeMillis()- start_time)/1000.0) + " sec.");
                    i = 0;
                }
            }



            zipout.closeEntry();
            zipout.close();

           

            // Total elapsed time is reported in minutes, against seconds in the progress lines.
            System.out.println(" END in " + ((System.currentTimeMillis()- start_time)/1000.0/60.0) + " min.");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
