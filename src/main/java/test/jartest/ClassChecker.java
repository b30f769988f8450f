/*
 * Scans one folder for jar files and reports classes that appear in more than one of them, then
 * loads each copy from its own jar to print its public constructor signatures. start must run
 * first: _readJar fills classH with the first jar seen for each class entry and moves any repeated
 * entry into classDoubleH. printOut then walks only classDoubleH and calls readClass once per jar
 * listed there.
 */
package test.jartest;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassChecker {
	
	private String pwd=null;
	/**
	 * Maps an entry path such as "a/b/C.class" to the bare file name of the first jar that held
	 * it; later jars never replace it.
	 */
	private HashMap classH = new HashMap();
	/**
	 * Holds only entries seen in two or more jars, each mapped to a Vector of jar file names in
	 * scan order, first jar included.
	 */
	private HashMap classDoubleH = new HashMap();
	
	public ClassChecker(String pwd) {
		this.pwd = pwd;
	}
	
	
	/**
	 * Matches on a case-sensitive name suffix only, so "x.JAR" is not scanned.
	 */
	class JarFilenameFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return name.endsWith(".jar");
		}
	}
	
	public void start() throws Exception {
		System.out.println("* check Path=" + pwd);
		File dir = new File(pwd);
		
		File[] files = dir.listFiles(new JarFilenameFilter());
		
		System.out.println("* jars found=" + files.length);
		
		for (int i=0;i<files.length;i++) {
			System.out.print("*");
			// Breaks the line before the star of jar 0, 20, 40 and so on, so 45 jars print rows of
			// 1, 20, 20 and 4 stars.
			if (i%20==0) System.out.println("");
			_readJar(files[i]);
		}
		System.out.println("");
	}
	
	public void printOut() throws Exception {
		
		// HashMap key order is unspecified, so the classes may be listed in any order between
		// runs.
		Iterator it = classDoubleH.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			
			System.out.println("Class=" + key);
			
			Vector v = (Vector)classDoubleH.get(key);
			
			for (int i=0;i<v.size();i++) {
				String jarName = (String)v.elementAt(i);
				
				System.out.println("\t -> " + jarName);
				// The key keeps its slashes and ".class" suffix, which the loader accepts as
				// given. A class that needs another jar of the folder cannot be loaded from its
				// own jar alone: that is reported and the list goes on.
				try {
					// Jar names were stored without their folder, so the path is rebuilt from pwd
					// here.
					readClass(pwd + File.separatorChar + jarName, key);
				} catch (LinkageError e) {
					System.out.println(e);
				}
			}
		}
	}
	
	/**
	 * A new loader per call lets the same class name be defined again from another jar; only
	 * public constructors are listed, each followed by its parameter type names.
	 */
	public void readClass(String jarname,String name) throws Exception{
		MyClassLoader cl = new MyClassLoader(jarname);
		Class c=cl.findClass(name);
		
		Constructor[] constru = c.getConstructors();
		for (int i=0;i<constru.length;i++) {
			System.out.println("Constructor:" + i);
			Class[] params = constru[i].getParameterTypes();
			for (int j=0;j<params.length;j++) {
				String clname = params[j].getName();
				System.out.println(clname);
			}
		}
		
	}
	
	/**
	 * Example: X.class in a.jar, b.jar and c.jar gives classH X to a.jar and classDoubleH X to
	 * [a.jar, b.jar, c.jar]; the third jar is appended to the Vector made at the second.
	 */
	private void _readJar(File f) throws Exception {
		JarFile jar = new JarFile(f);
		Enumeration en = jar.entries();
		while (en.hasMoreElements()) {
			JarEntry entry = (JarEntry)en.nextElement();
			
			if (!entry.getName().endsWith(".class")) {
				continue;
			}
			String classname = entry.getName();
			f.getAbsolutePath();
			String jarfile = f.getName();
			
			String id = classname;
			
			// a class seen in more than one jar is collected with all its jars
			if (classH.containsKey(id)) {
				Vector v = (Vector)classDoubleH.get(id);
				if (v==null) {
					String tmp = (String)classH.get(id);
					v = new Vector();
					v.addElement(tmp);
					classDoubleH.put(id, v);
				}
				v.addElement(jarfile);
			} else {
				classH.put(id, jarfile);
			}
		}
		jar.close();
	}

	public static void main(String[] args) {
		
		try {
			System.out.println("------------ Start -----------");
			String pwd = args.length > 0 ? args[0] : "D:/jboss/jboss-4.0.5.GA/server/default/lib";
			ClassChecker ch = new ClassChecker(pwd);
			ch.start();
			ch.printOut();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("------------ END -----------");
	}

}
