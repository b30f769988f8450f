package com.lanbelor.xds.srv.tools;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

/**
 * IHE ATNA audit records: builds RFC 3881 AuditMessage XML and sends it as one syslog datagram
 * (UDP, RFC 3164 header) to the audit record repository given by the system properties
 * auditRepositoryHost (default localhost) and auditRepositoryPort (default 514).
 * A record is built in schema order: createMessage, participants, addSource, objects, send.
 * Failures are logged, never thrown.
 */
public class AUDITtool {
	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	/** Role of the participant that sent the request (or initiated the transfer). */
	public static final String SOURCE_ROLE = code("RoleIDCode", "110153", "DCM", "Source Role ID");
	/** Role of the participant that received it. */
	public static final String DESTINATION_ROLE = code("RoleIDCode", "110152", "DCM", "Destination Role ID");

	private static String[] localHost = null;

	/** Writes the Application Stop event of the registry or repository actor. */
	public static void actorStop(String auditSourceId, boolean isRepository) {
		StringBuilder sb = createMessage("110100", "Application Activity", "E", true, "110121", "DCM", "Application Stop");
		addParticipant(sb, auditSourceId, isRepository ? "XDS Document Repository" : "XDS Document Registry", false,
				getLocalHost()[1], code("RoleIDCode", "110150", "DCM", "Application"));
		addSource(sb, auditSourceId);
		send(sb, "actor stop " + auditSourceId);
	}

	/** {host name, host address} of this machine, "" where the lookup fails. */
	public static synchronized String[] getLocalHost() {
		if (localHost == null) {
			localHost = new String[] { "", "" };
			try {
				InetAddress a = InetAddress.getLocalHost();
				localHost[0] = a.getHostName();
				localHost[1] = a.getHostAddress();
			} catch (Exception e) {
				sysLog.error(e);
			}
		}
		return localHost;
	}

	/** A coded value element, e.g. code("EventID", "110112", "DCM", "Query"). */
	public static String code(String element, String code, String codeSystemName, String displayName) {
		return "<" + element + " code='" + esc(code) + "' codeSystemName='" + esc(codeSystemName) + "' displayName='"
				+ esc(displayName) + "'/>";
	}

	/** Starts a record with its EventIdentification (outcome 0 on success, else 8). */
	public static StringBuilder createMessage(String eventId, String eventName, String actionCode, boolean success,
			String typeCode, String typeCodeSystemName, String typeName) {
		StringBuilder sb = new StringBuilder("<AuditMessage>");
		sb.append("<EventIdentification EventActionCode='").append(actionCode).append("' EventDateTime='")
				.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()))
				.append("' EventOutcomeIndicator='").append(success ? "0" : "8").append("'>");
		sb.append(code("EventID", eventId, "DCM", eventName));
		sb.append(code("EventTypeCode", typeCode, typeCodeSystemName, typeName));
		sb.append("</EventIdentification>");
		return sb;
	}

	/**
	 * An ActiveParticipant; userName and networkAccessPoint may be null, roles is XML from
	 * {@link #code} (RoleIDCode elements) or null.
	 */
	public static void addParticipant(StringBuilder sb, String userId, String userName, boolean requestor,
			String networkAccessPoint, String roles) {
		sb.append("<ActiveParticipant UserID='").append(esc(userId)).append('\'');
		if (userName != null && userName.length() != 0)
			sb.append(" UserName='").append(esc(userName)).append('\'');
		sb.append(" UserIsRequestor='").append(requestor).append('\'');
		if (networkAccessPoint != null && networkAccessPoint.length() != 0)
			sb.append(" NetworkAccessPointID='").append(esc(networkAccessPoint))
					.append("' NetworkAccessPointTypeCode='")
					.append(networkAccessPoint.matches("[0-9.]+|.*:.*:.*") ? "2" : "1").append('\'');
		sb.append('>');
		if (roles != null)
			sb.append(roles);
		sb.append("</ActiveParticipant>");
	}

	/** The human requestor (XUA user with its roles); nothing when the user is unknown. */
	public static void addHumanRequestor(StringBuilder sb, String user, String[] roles) {
		if (user == null || user.length() == 0)
			return;
		StringBuilder r = new StringBuilder();
		for (int i = 0; roles != null && i < roles.length; i++)
			r.append(code("RoleIDCode", roles[i], "", roles[i]));
		addParticipant(sb, user, null, true, null, r.toString());
	}

	/** The AuditSourceIdentification; a null id means the local host name. */
	public static void addSource(StringBuilder sb, String auditSourceId) {
		if (auditSourceId == null)
			auditSourceId = getLocalHost()[0];
		sb.append("<AuditSourceIdentification AuditSourceID='").append(esc(auditSourceId)).append("'>");
		sb.append("<AuditSourceTypeCode code='4'/>");
		sb.append("</AuditSourceIdentification>");
	}

	/** The patient (type 1, role 1, "Patient Number"); nothing for an empty id. */
	public static void addPatient(StringBuilder sb, String patientId) {
		if (patientId == null || patientId.length() == 0)
			return;
		addObject(sb, "1", "1", code("ParticipantObjectIDTypeCode", "2", "RFC-3881", "Patient Number"), patientId, null,
				null, null);
	}

	/**
	 * A ParticipantObjectIdentification. query (ParticipantObjectQuery) and the detail are
	 * optional; values are written base64-encoded as the schema wants.
	 */
	public static void addObject(StringBuilder sb, String typeCode, String role, String idTypeCode, String id,
			byte[] query, String detailType, String detailValue) {
		sb.append("<ParticipantObjectIdentification ParticipantObjectID='").append(esc(id == null ? "" : id))
				.append("' ParticipantObjectTypeCode='").append(typeCode).append("' ParticipantObjectTypeCodeRole='")
				.append(role).append("'>");
		sb.append(idTypeCode);
		if (query != null)
			sb.append("<ParticipantObjectQuery>").append(Base64.getEncoder().encodeToString(query))
					.append("</ParticipantObjectQuery>");
		if (detailType != null && detailValue != null)
			sb.append("<ParticipantObjectDetail type='").append(esc(detailType)).append("' value='")
					.append(Base64.getEncoder().encodeToString(detailValue.getBytes(StandardCharsets.UTF_8)))
					.append("'/>");
		sb.append("</ParticipantObjectIdentification>");
	}

	/** Closes the record and sends it; info only goes into the log. */
	public static void send(StringBuilder sb, String info) {
		sb.append("</AuditMessage>");
		try {
			String host = System.getProperty("auditRepositoryHost", "localhost");
			int port = Integer.parseInt(System.getProperty("auditRepositoryPort", "514"));
			// RFC 3164 timestamp: a single-digit day is padded with a space
			StringBuilder head = new StringBuilder(
					new SimpleDateFormat("MMM dd HH:mm:ss ", Locale.ENGLISH).format(new Date()));
			if (head.charAt(4) == '0')
				head.setCharAt(4, ' ');
			String mess = "<40>" + head + getLocalHost()[0] + " XDS3: <?xml version='1.0' encoding='UTF-8'?>" + sb;
			byte[] buf = mess.getBytes(StandardCharsets.UTF_8);
			DatagramSocket socket = new DatagramSocket();
			try {
				socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(host), port));
			} finally {
				socket.close();
			}
			sysLog.debug("audit record sent to " + host + ":" + port + " (" + info + ")");
		} catch (Exception e) {
			sysLog.error("audit record not sent (" + info + "): " + sb, e);
		}
	}

	/** Escapes a value for a single-quoted XML attribute. */
	public static String esc(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}
}
