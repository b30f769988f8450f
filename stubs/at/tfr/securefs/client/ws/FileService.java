// Stand-in for the secure file service client (at.tfr.securefs.client.ws), written from its caller A1StoreData.
package at.tfr.securefs.client.ws;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

/**
 * File service kept in a local folder: the system property securefsDir (default
 * ${java.io.tmpdir}/securefs); a path names a file below it. The service URL is ignored.
 */
public class FileService {
	private final File dir;

	public FileService(URL wsdlLocation) {
		dir = new File(System.getProperty("securefsDir", System.getProperty("java.io.tmpdir") + File.separator + "securefs"));
	}

	public FileServicePort getFileServicePort() {
		return new FileServicePort() {
			public boolean delete(String path) {
				return _file(path).delete();
			}

			public byte[] read(String path) throws IOException {
				return Files.readAllBytes(_file(path).toPath());
			}

			public void write(String path, byte[] data) throws IOException {
				File f = _file(path);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), data);
			}
		};
	}

	private File _file(String path) {
		return new File(dir, path);
	}
}
