/*
 * Defines a class from the bytes of one entry in a single named jar, taking the name either as
 * "a.b.C" or as the entry path "a/b/C.class".
 */
package test.jartest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class MyClassLoader extends ClassLoader {

	private String jarname;
	
	public MyClassLoader(String jarname) {
		super();
		this.jarname = jarname;
	}
	
	/**
	 * The raw name goes to loadClassData; the binary name is then derived, e.g. "a/b/C.class"
	 * becomes "a/b/C" and then "a.b.C".
	 */
	public Class findClass(String name) throws ClassNotFoundException {
		byte[] b = loadClassData(name);
		if (name.endsWith(".class")) {
			name = name.substring(0, name.length()-6);
		}
		name = name.replaceAll("/", ".");
		return defineClass(name, b, 0, b.length);
	}

	private byte[] loadClassData(String name) throws ClassNotFoundException {
		try {
		if (name.endsWith(".class")) {
			name = name.substring(0, name.length()-6);
		}
		// Both input forms end up as an entry path: "a.b.C" and "a/b/C.class" each give
		// "a/b/C.class".
		name = name.replaceAll("\\.", "/");
		if (!name.endsWith(".class")) {
			name = name.concat(".class");
		}
		
		// The jar is opened and closed on every call; a missing entry throws, while any other
		// failure is printed and null is returned.
		JarFile jar=new JarFile(jarname);
		try {
		
		ZipEntry entry = jar.getEntry(name);
		
		if (entry == null) {
			System.out.println("entry null: " + name);
			throw new ClassNotFoundException("dsjlfjdjdsafk:" + name 
					+ " in jar " + jarname);
		}
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		InputStream in = jar.getInputStream(entry);
		int len=0;
		byte[] b = new byte[16384];
		while ((len=in.read(b))!=-1) {
			bout.write(b, 0, len);
		}
		return bout.toByteArray();
		} finally {
			jar.close();
		}
		
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
