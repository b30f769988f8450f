// Stand-in for the secure file service client (at.tfr.securefs.client.ws), written from its caller A1StoreData.
package at.tfr.securefs.client.ws;

import java.io.IOException;

/** Port of the file service: files by path. */
public interface FileServicePort {

	/** True if the file was removed. */
	boolean delete(String path) throws IOException;

	byte[] read(String path) throws IOException;

	void write(String path, byte[] data) throws IOException;
}
