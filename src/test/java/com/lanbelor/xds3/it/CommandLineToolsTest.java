package com.lanbelor.xds3.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

/** The command-line programs test.GetAllQuery and test.jartest.ClassChecker, each run as its own JVM. */
public class CommandLineToolsTest {

	/** Runs the main class in dir; returns {exit code, output}. */
	private static String[] run(File dir, String... mainAndArgs) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		cmd.addAll(Arrays.asList(mainAndArgs));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new String[] { Integer.toString(p.exitValue()), new String(out.toByteArray(), StandardCharsets.UTF_8) };
	}

	/**
	 * GetAllQuery sends a GetAll stored query for each patient of ./patient.txt (written
	 * XML-escaped, as the tool puts it into its XML) to -url, and exits 0 only when the registry
	 * answers Success.
	 */
	@Test
	public void getAllQueryAsksTheRegistryForThePatientOfTheFile() throws Exception {
		RegistryTest.start();
		String pid = RegistryTest.pid();
		File dir = Files.createTempDirectory("getall").toFile();
		Files.write(new File(dir, "patient.txt").toPath(), (pid + "\n").getBytes(StandardCharsets.UTF_8));
		String[] r = run(dir, "test.GetAllQuery", "-url", XdsServer.BASE + "C1");
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("query patient done:" + pid));
		r = run(dir, "test.GetAllQuery", "-url", XdsServer.BASE + "nosuchcommunity");
		assertEquals(r[1], "1", r[0]);
		assertTrue(r[1], r[1].contains("No XDS Community"));
	}

	/** The lines of the class in the ClassChecker output. */
	private static String block(String out, String cls) {
		int i = out.indexOf("Class=" + cls);
		assertTrue(out, i >= 0);
		int j = out.indexOf("Class=", i + 6);
		return out.substring(i, j > 0 ? j : out.length());
	}

	private static void jar(File jar, File classes, String... entries) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String e : entries) {
				out.putNextEntry(new JarEntry(e));
				out.write(Files.readAllBytes(new File(classes, e).toPath()));
			}
		}
	}

	/**
	 * ClassChecker lists each class found in more than one jar of the folder with its jars and the
	 * parameter types of its public constructors; a copy that needs a class of another jar is
	 * reported without stopping the list.
	 */
	@Test
	public void classCheckerListsClassesFoundInSeveralJarsOfTheFolder() throws Exception {
		File src = Files.createTempDirectory("classes").toFile(), lib = Files.createTempDirectory("lib").toFile();
		new File(src, "dup").mkdir();
		Files.write(new File(src, "dup/A.java").toPath(), "package dup; public class A { public A(B b) {} public A(String s, int i) {} }".getBytes());
		Files.write(new File(src, "dup/B.java").toPath(), "package dup; public class B {}".getBytes());
		Files.write(new File(src, "dup/C.java").toPath(), "package dup; public class C { public C(long l) {} }".getBytes());
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), new File(src, "dup/A.java").getPath(),
				new File(src, "dup/B.java").getPath(), new File(src, "dup/C.java").getPath()));
		jar(new File(lib, "one.jar"), src, "dup/A.class", "dup/C.class");
		jar(new File(lib, "two.jar"), src, "dup/A.class", "dup/B.class");
		jar(new File(lib, "three.jar"), src, "dup/C.class");
		Files.write(new File(lib, "readme.txt").toPath(), "no jar".getBytes());

		String[] r = run(lib, "test.jartest.ClassChecker", lib.getPath());
		String out = r[1];
		assertEquals(out, "0", r[0]);
		assertTrue(out, out.contains("* jars found=3") && out.endsWith("------------ END -----------\n"));
		assertFalse(out, out.contains("Class=dup/B.class"));
		String a = block(out, "dup/A.class"), c = block(out, "dup/C.class");
		// from one.jar the constructor A(B) cannot be resolved, from two.jar it can
		assertTrue(a, a.contains("\t -> one.jar\nentry null: dup/B.class\njava.lang.NoClassDefFoundError: dup/B\n"));
		assertTrue(a, a.contains("\t -> two.jar\n") && a.contains("dup.B\n") && a.contains("java.lang.String\nint\n"));
		assertTrue(c, c.contains("\t -> one.jar\nConstructor:0\nlong\n") && c.contains("\t -> three.jar\nConstructor:0\nlong\n"));
	}
}
