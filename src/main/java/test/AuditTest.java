/*
 * Builds an XML audit message for a node-authentication security alert and sends it as one
 * syslog-style UDP datagram. createTimestamp supplies the event time, _getLocalHostNameIP supplies
 * the local participant, and createMessage assembles the XML body. main1 ties these together with
 * a fixed target host and port, adds the syslog header and sends the packet. main only prints a
 * random UUID and sends nothing.
 */
package test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Builds a node authentication audit message and sends it over syslog UDP.
 *
 */
public class AuditTest
{

  /**
   * Both halves format the same Date d, so the date and time cannot come from different moments.
   * Joining them with 'T' gives the shape yyyy-MM-ddTHH:mm:ss, with no fraction or zone, in the
   * default time zone.
   */
  public String createTimestamp() {
    String formatday = "yyyy-MM-dd";
    String formatHour = "HH:mm:ss";
    Date d = new Date();
    return new SimpleDateFormat(formatday).format(d) + "T" + new SimpleDateFormat(formatHour).format(d);
  }

  public String createMessage(String date,String lip,String lname,String rip,String rname) {
    // lip and lname fill the non-requesting application participant, and rip and rname fill the
    // requesting one. Arguments are inserted verbatim between single quotes. The pieces are
    // concatenated with leading spaces but no newlines, so the result is a single line.
    String sb = new String(
      new StringBuilder()
      .append("<AuditMessage>").append("  <EventIdentification EventActionCode='E' EventDateTime='").append(date).append("' EventOutcomeIndicator='8'>").append(
          "    <EventID code='110113' codeSystem='' codeSystemName='DCM' displayName='Security Alert'/>").append(
          "    <EventTypeCode code='110126' codeSystem='' codeSystemName='DCM' displayName='Node Authentication'/>")
      .append("  </EventIdentification>")
      .append("  <ActiveParticipant AlternativeUserID='' UserID='").append(lip).append("' UserIsRequestor='false' UserName='").append(
          lname).append("'>").append(
              "    <RoleIDCode code='110150' codeSystem='' codeSystemName='DCM' displayName='Application'/>").append(
                  "  </ActiveParticipant>").append("  <ActiveParticipant UserID='").append(rip).append("' UserIsRequestor='true' UserName='")
                  .append(rname).append("'>").append(
                      "    <RoleIDCode code='SLA-SCA' codeSystem='1.3.6.1.4.1.21998.2.1.5' codeSystemName='Example-Vendor Audit Participant Role ID Codes' displayName='Vendor Local-Central Adapter'/>")
                      .append("  </ActiveParticipant>").append(
                          "  <AuditSourceIdentification AuditEnterpriseSiteID='Example-Vendor' AuditSourceID='Webserver'>").append(
                              "    <AuditSourceTypeCode code='SN' codeSystem='' codeSystemName='IHE Actors' displayName='IHE Secure Node'/>").append(
                                  "  </AuditSourceIdentification>").append(
                                      "  <ParticipantObjectIdentification ParticipantObjectDataLifeCycle='9' ParticipantObjectID='' ParticipantObjectTypeCode='2' ParticipantObjectTypeCodeRole='3'>")
                                      .append(
                                          "    <ParticipantObjectIDTypeCode code='ITI-19' codeSystem='' codeSystemName='IHE Transactions' displayName='Node Authentication'/>").append(
                                              "    <ParticipantObjectName/>")
                                              .append("  </ParticipantObjectIdentification>").append("</AuditMessage>")
      .toString());
    return sb;
  }

   /**
    * Returns {hostName, address}. If the local host lookup throws, the stack trace is printed and
    * both entries keep their empty-string defaults.
    */
   public static   String[] _getLocalHostNameIP() {
	    String[] values = {"",""};
	    try {
	      InetAddress localMachine = InetAddress.getLocalHost();
	      values[0]=localMachine.getHostName();
	      values[1]=localMachine.getHostAddress();
	    } catch (Exception ex) {
	      ex.printStackTrace();
	    }

	    return values;
	  }

	 /**
	   *
	   * @param args String[]
	   */
	  public static void main(String[] args) {
	    try {
	      String mid = UUID.randomUUID().toString();
	      System.out.println(mid);
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	  }

	 /**
	   *
	   * @param args String[]
	   */
	  public static void main1(String[] args) {

	    try {
	    	String syslogHostName = "203.0.113.10" ;
	        InetAddress address = null;
	    	int port =8087;
	        // The local host is used only when the name is null or empty. With the fixed name
	        // here, getByName resolves it instead.
	        if ( syslogHostName == null || syslogHostName.length() == 0 ) {
	          address = InetAddress.getLocalHost();
	        }
	        else {
	          address = InetAddress.getByName(syslogHostName);
	        }
	    	// Each call to _getLocalHostNameIP performs its own lookup, so name and IP come from
	    	// two separate queries.
	    	String localhostName = _getLocalHostNameIP()[0];
	    	String localhostIP = _getLocalHostNameIP()[1];
	        String remotehostName="remotehostName";
	    	String remotehostIP ="remotehostIP";
	        AuditTest at= new AuditTest();

	      String mess= at.createMessage(at.createTimestamp(),localhostIP,localhostName,remotehostIP,remotehostName) ;

	      // With Locale.US, indices 0 to 2 hold the month abbreviation and index 3 a space, so
	      // index 4 is the tens digit of the day. A day of 5 therefore becomes " 5" rather than
	      // "05". The trailing space separates the timestamp from the host name.
	      SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss ", Locale.US);
	      Date now = new Date();
	      StringBuffer b = new StringBuffer(sdf.format(now));
	      // syslog pads single-digit days with a space instead of a zero
	      if (b.charAt(4) == '0') {
	        b.setCharAt(4, ' ');
	      }
	      // The socket is created before the inner try so the finally block closes it even if
	      // encoding or sending throws.
	      DatagramSocket socket = new DatagramSocket();
	      try {
	      // The header is a priority prefix, the timestamp, the remote host name and the tag
	      // "main[1]:", followed by an XML declaration naming UTF-8. That declaration matches the
	      // encoding used to get the bytes.
	      b=new StringBuffer("<40>"+b+remotehostName+" main[1]: <?xml version='1.0' encoding='UTF-8'?>");
	      b.append(mess);
	      byte[] buf = null;
	      buf = b.toString().getBytes("UTF-8");

	      if ( (address == null || port <= 0) && port > 65535) {
	        System.err.println(mess);
	      }
	      else {
	        // The whole message is sent as a single datagram without splitting.
	        DatagramPacket packet = new DatagramPacket(buf, buf.length, address,
	        		port);
	        socket.send(packet);
	      }
	      } finally {
	        socket.close();
	      }

	    }
	    catch (Exception t) {
	      // Any failure, including an unresolvable host name, is printed here and not rethrown.
	      t.printStackTrace();
	    }
	  }

}
