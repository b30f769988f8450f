package com.lanbelor.xds3.server.util;

import com.lanbelor.xds.srv.tools.log.SysOut;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utilities {

	private static final SysOut sysLog = SysOut.getInstance("XDS3");

	private static int msgCnt = 0;


	/**
	 * CreateActDateTime The method is used to create an actual date time.
	 * 
	 * @return Date The actual date time.
	 */
	public static Date CreateActDateTime() {
		// Get the calendar
		Calendar today = Calendar.getInstance();
		// return the date time
		return today.getTime();
	}


	/**
	 * Turns exactly 16 bytes into 32 lowercase hex digits, byte i filling positions 2i and 2i+1;
	 * any other length throws.
	 */
	public synchronized static String getMd5String(byte[] md5) {

		if (md5.length != 16) {
			throw new IllegalArgumentException("md5.length=" + md5.length);
		}
		char[] md5Hex = new char[32];

		for (int i = 0; i < md5.length; i++) {
			// Masking after the shift drops sign extension: byte 0xA5 is -91, -91 >> 4 is -6, and
			// -6 & 0xF is 0xA, so 0xA5 becomes "a5".
			md5Hex[i << 1] = Character.forDigit((md5[i] >> 4) & 0xF, 16);
			md5Hex[(i << 1) + 1] = Character.forDigit((md5[i] & 0xF), 16);
		}

		return new String(md5Hex);
	}


	/**
	 * Uncompress a GZIP-compressed byte array into the original byte array.
	 * Algorithm can only handle byte arrays created with CompressByteArray()
	 * 
	 * @param input
	 *            byte array
	 * @throws Exception
	 */
	public synchronized static byte[] UncompressByteArray(byte[] input) throws Exception {

		// If input is too short or null just return it
		if (input == null || input.length < 2) {
			// Matches CompressByteArray, which passes null and inputs under two bytes through
			// uncompressed.
			return input;
		}

		System.currentTimeMillis();

		/* Create input streams */
		ByteArrayInputStream bis = new ByteArrayInputStream(input);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Longer input that is not GZIP data makes this constructor throw.
		GZIPInputStream gzipin = new GZIPInputStream(bis);

		/* Copy GZIPInputStream to ByteArrayOutputStream */
		byte[] buf = new byte[1024];
		int len = 0;

		try {
			while ((len = gzipin.read(buf, 0, buf.length)) > 0) {
				bos.write(buf, 0, len);
			}
		} finally {
			/* Close streams */
			gzipin.close();
		}

		// flush data to byte array stream
		bos.close();

		return bos.toByteArray();
	}


	/**
	 * Compress a byte array and return the compressed variant
	 * 
	 * @param input
	 *            byte array
	 * @throws Exception
	 */
	public synchronized static byte[] CompressByteArray(byte[] input) throws Exception {

		// If input is too short or null just return it
		if (input == null || input.length < 2) {
			return input;
		}

		System.currentTimeMillis();

		/* Create output stream */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzipout = new GZIPOutputStream(bos);

		/* Compress the byte */
		int len = input.length;
		gzipout.write(input, 0, len);

		// finish writes the remaining deflated data and the GZIP trailer; without it the bytes
		// below would be incomplete.
		gzipout.finish();
		gzipout.close();

		byte[] out = bos.toByteArray();

		return out;
	}


	/**
	 * Random number generator shared by all GUID calls.
	 */
	private static final SecureRandom seeder = new SecureRandom();

	// Cached hex form of the local host IP address
	private static String hexServerIP = null;

	/**
	 * OID arc under which UUID-based OIDs are placed
	 */
	protected static final String OID_PREFIX = "2.25";

	/**
	 * Builds a 32 hex digit ID from the current time, the local host IP, the
	 * identity hash code of the given object and a random number.
	 * 
	 * @return GUID als String
	 */
	public static final String generateGUID(Object o) throws Exception {

		StringBuffer tmpBuffer = new StringBuffer(16);
		// Computed once and cached; if getLocalHost fails nothing is cached, so the next call
		// tries again.
		if (hexServerIP == null) {
			// Get a 4 byte host ip
			InetAddress localInetAddress = null;
			try {
				localInetAddress = InetAddress.getLocalHost();
			} catch (UnknownHostException uhe) {
				sysLog.debug("PatientEBUtil: Could not get the local IP address using InetAddress.getLocalHost()!");
				sysLog.error(uhe);
				throw uhe;
			}
			byte[] serverIP = localInetAddress.getAddress();

			// Only the first four address bytes are used, so an IPv6 address contributes its
			// leading four of sixteen bytes.
			hexServerIP = hexFormat(getInt(serverIP), 8);
		}

		// 4 bytes hashcode
		String hashcode = hexFormat(System.identityHashCode(o), 8);

		// -------------------------------
		// Construct the guid
		tmpBuffer.append(hexServerIP).append(hashcode);

		long timeNow = System.currentTimeMillis();
		int timeLow = (int) timeNow & 0xFFFFFFFF; // low order 4 bytes

		// Create a random integer combined with the four bytes of time.
		int node = seeder.nextInt();

		StringBuffer guid = new StringBuffer(32);
		// Layout is time, host IP, identity hash, random, each 8 hex digits, 32 in all.
		guid.append(hexFormat(timeLow, 8)).append(tmpBuffer.toString()).append(hexFormat(node, 8));

		return guid.toString();
	}

	/**
	 * Reads the long's 64 bits as unsigned, 0 to 2^64-1. Example: -1L clears to
	 * 0x7fffffffffffffff, then setting bit 63 gives 18446744073709551615.
	 */
	public static BigInteger makeBigIntegerFromUnsignedLong(long unsignedLongValue) {
		BigInteger bigValue;

		// check if the sign bit is set
		if (unsignedLongValue < 0) {

			// we will turn off signbit but counteract offset by adding 2^63
			unsignedLongValue &= 0x7fffffffffffffffL;
			bigValue = BigInteger.valueOf(unsignedLongValue);

			// now set the signbit
			bigValue = bigValue.setBit(63);
		} else {
			bigValue = BigInteger.valueOf(unsignedLongValue);
		}

		return bigValue;
	}

	/**
	 * Creates an OID under the 2.25 arc from a random UUID, whose 128 bits are
	 * read as an unsigned decimal number.
	 * 
	 * @return the OID
	 * @throws IllegalArgumentException
	 */
	public static String createOIDFromUUID() throws IllegalArgumentException {
		UUID uuid = UUID.randomUUID();
		long leastSignificantBits = uuid.getLeastSignificantBits();
		long mostSignificantBits = uuid.getMostSignificantBits();
		BigInteger decimalValue = makeBigIntegerFromUnsignedLong(mostSignificantBits);
		// The low half is non-negative and below 2^64, so OR places it exactly under the shifted
		// high half. Example: high 1, low 0 gives "2.25.18446744073709551616".
		decimalValue = decimalValue.shiftLeft(64);
		BigInteger bigValueOfLeastSignificantBits = makeBigIntegerFromUnsignedLong(leastSignificantBits);
		decimalValue = decimalValue.or(bigValueOfLeastSignificantBits);
		return OID_PREFIX + "." + decimalValue.toString();
	}




	public static void main(String[] args) {

		try {
		    System.setProperty("java.net.preferIPv6Addresses", "true");
			
			System.out.println("java.util.UUID.randomUUID:" + java.util.UUID.randomUUID());
			java.util.UUID.randomUUID().toString();
			
			System.out.println("createOIDFromUUID:" + Utilities.createOIDFromUUID());
			System.out.println("generateGUID:" + Utilities.generateGUID(new Object()));
			System.out.println("java.rmi.server.UID:" + new UID());

			System.out.println(OIDFactory.getInstance().newOID());
			
		} catch (Exception e) {
			sysLog.error(e);
		}

	}



	/**
	 * getInt This method is used to create an int from the first four bytes of
	 * an IP address.
	 * 
	 * @param bytes
	 *            The bytes buffer containing the IP address.
	 */
	private static int getInt(byte[] bytes) {
		int i = 0;
		int j = 24;
		int k = 0;

		while (j >= 0) {
			int l = bytes[k] & 0xff;
			i += l << j;
			j -= 8;
			k++;
		}

		return i;
	}


	private static String hexFormat(int i, int j) {
		// Zero-pads on the left to j digits but never truncates; negative ints already give 8.
		// Example: hexFormat(255, 8) is "000000ff".
		String s = Integer.toHexString(i);
		return padHex(s, j) + s;
	}


	private static String padHex(String s, int i) {
		StringBuffer tmpBuffer = new StringBuffer();

		if (s.length() < i) {
			for (int j = 0; j < i - s.length(); j++) {
				tmpBuffer.append('0');
			}
		}

		return tmpBuffer.toString();
	}


	/**
	 * Extract Group Reference Number from Tag, i.e. high-order 2 bytes of Tag
	 * [EEEEllll].
	 * 
	 * @param tag
	 *            Tag
	 * @return Group Reference Number
	 */
	public static final int groupOf(int tag) {
		// Unsigned shift keeps the result in 0..0xFFFF. Example: 0xFFFEE000 gives 0xFFFE;
		// elementOf gives 0xE000.
		return tag >>> 16;
	}


	/**
	 * Extract Element Reference Number from Tag, i.e. low-order 2 bytes of Tag
	 * [gggggEEE].
	 * 
	 * @param tag
	 *            Tag
	 * @return Element Reference Number
	 */
	public static final int elementOf(int tag) {
		return tag & 0x0000ffff;
	}


	/**
	 * Composes a Tag from big-endian representation of (unsigned) short Group Number
	 * and Element Number.
	 * 
	 * @param grTag
	 *            : big-endian short representation of Group Number
	 * @param elTag
	 *            : big-endian short representation of Element Number
	 * @return Tag : an integer from concatenated 2 bytes of the input
	 */
	public static final int tagsValueOf(short grTag, short elTag) {
		// The group's sign extension is shifted out, but the element must be masked or its sign
		// bits would overwrite the group. Example: (short)0xFFFE and (short)0xE000 give
		// 0xFFFEE000.
		return grTag << 16 | (elTag & 0x0000ffff);
	}


	/**
	 * 
	 * @param grTag
	 *            : big-endian short representation of Group Number
	 * @param elTag
	 *            : big-endian short representation of Element Number
	 * @return Tag : an integer from concatenated 2 bytes of the input
	 */
	public static final int tagsValueOf(int grTag, int elTag) {
		return grTag << 16 | (elTag & 0x0000ffff);
	}

	// Cache some Boolean objects
	public static final Boolean TRUE = new Boolean(true);
	public static final Boolean FALSE = new Boolean(false);
	

	public static Boolean getBigBoolean(int i) {
		return toBoolean(i) ? TRUE : FALSE;
	}

	/**
	 * A Boolean argument is returned as is, so results are not always the TRUE or FALSE fields;
	 * compare with equals.
	 */
	public static Boolean getBigBoolean01(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		} else {
			return toBoolean01(obj) ? TRUE : FALSE;
		}
	}

	public static Boolean getBigBooleanTrueFalse(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		} else {
			return toBooleanTrueFalse(obj) ? TRUE : FALSE;
		}
	}

	public static Boolean getBigBoolean(boolean bool) {
		return bool ? TRUE : FALSE;
	}

	public static int getIntBoolean(boolean bool) {
		return bool ? 1 : 0;
	}

	public static int getIntBoolean01(Object obj) {
		return toBoolean01(obj) ? 1 : 0;
	}

	public static boolean toBooleanTrueFalse(Object obj) {
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		} else {
			// Only a String exactly equal to "true" counts; "TRUE", " true" and null give false.
			return obj != null && obj.equals("true");
		}
	}

	public static boolean toBoolean01(Object obj) {
		if (obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		} else {
			// Only the String "1" counts; an Integer 1 is not equal to it and gives false.
			return obj != null && obj.equals("1");
		}
	}

	public static boolean toBoolean(int i) {
		return i == 1;
	}
	
	public static long usedMemory() {
		Runtime run = Runtime.getRuntime();
		return run.totalMemory() - run.freeMemory();
	}


	public static String usedMemoryToString() {
		Runtime run = Runtime.getRuntime();
		// totalMemory and freeMemory are read again below, so printed values may not add up to
		// used. The MB figure uses integer division: 5,000,000 bytes shows as (4).
		long used = run.totalMemory() - run.freeMemory();
		return new StringBuilder(100).append("\r\n")
		.append("-------------- usedMemory --------------").append("\r\n")
		.append("\r\n")
		.append("----usedMemory  > ").append(used).append("  (").append((used/1024/1024)).append(")").append("\r\n")
		.append("\r\n")
		.append("----totalMemory > ").append(run.totalMemory()).append("\r\n")
		.append("\r\n")
		.append("----freeMemory  > ").append(run.freeMemory()).append("\r\n")
		.append("\r\n")
		.append("----maxMemory   > ").append(run.maxMemory()).append("\r\n")
		.append("\r\n")
		.append("---------------------------------------").append("\r\n")
		.toString();
	}

}
