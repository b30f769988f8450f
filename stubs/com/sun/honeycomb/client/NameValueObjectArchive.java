// Stand-in for the storage appliance client library (com.sun.honeycomb.client), written from its caller SunStoreData.
package com.sun.honeycomb.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

/**
 * Object archive kept in a local folder: the system property honeycombDir (default
 * ${java.io.tmpdir}/honeycomb), one file per object named by its id. Host and port are ignored.
 */
public class NameValueObjectArchive {
	private final File dir;

	public NameValueObjectArchive(String host, int port) throws IOException {
		dir = new File(System.getProperty("honeycombDir", System.getProperty("java.io.tmpdir") + File.separator + "honeycomb"));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Can't create archive folder " + dir);
		}
	}

	/** Stores everything the channel delivers as a new object. */
	public SystemRecord storeObject(ReadableByteChannel in) throws IOException {
		ObjectIdentifier oid = new ObjectIdentifier(UUID.randomUUID().toString().replace("-", ""));
		FileChannel out = FileChannel.open(new File(dir, oid.toString()).toPath(), StandardOpenOption.CREATE_NEW,
				StandardOpenOption.WRITE);
		try {
			ByteBuffer buf = ByteBuffer.allocate(65536);
			while (in.read(buf) != -1) {
				buf.flip();
				while (buf.hasRemaining()) {
					out.write(buf);
				}
				buf.clear();
			}
		} finally {
			out.close();
		}
		return new SystemRecord(oid);
	}

	/** Writes the object to out and returns its size. */
	public long retrieveObject(ObjectIdentifier oid, WritableByteChannel out) throws IOException {
		FileChannel in = FileChannel.open(_file(oid).toPath(), StandardOpenOption.READ);
		try {
			long size = 0;
			ByteBuffer buf = ByteBuffer.allocate(65536);
			while (in.read(buf) != -1) {
				buf.flip();
				while (buf.hasRemaining()) {
					size += out.write(buf);
				}
				buf.clear();
			}
			return size;
		} finally {
			in.close();
		}
	}

	public void delete(ObjectIdentifier oid) throws IOException {
		if (!_file(oid).delete()) {
			throw new IOException("Can't delete object " + oid);
		}
	}

	private File _file(ObjectIdentifier oid) throws IOException {
		File f = new File(dir, oid.toString());
		if (!f.isFile()) {
			throw new FileNotFoundException("No object " + oid);
		}
		return f;
	}
}
