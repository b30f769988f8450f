// Stand-in for the viewer of the outside release-info generator (JReleaseInfo), written from its caller dormera.AppReleaseInfo.
package dormera;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Shows the release info of a class: every public no-argument getter of a new instance, one
 * "name: value" line each, on standard output.
 */
public class JReleaseInfoViewer {
	private final Class<?> clazz;

	public JReleaseInfoViewer(Class<?> clazz) {
		this.clazz = clazz;
	}

	public void showText() throws Exception {
		Object info = clazz.newInstance();
		Method[] m = clazz.getMethods();
		Arrays.sort(m, new Comparator<Method>() {
			public int compare(Method a, Method b) {
				return a.getName().compareTo(b.getName());
			}
		});
		for (int i = 0; i < m.length; i++) {
			String n = m[i].getName();
			if (n.startsWith("get") && n.length() > 3 && m[i].getParameterTypes().length == 0 && !"getClass".equals(n)) {
				System.out.println(n.substring(3) + ": " + m[i].invoke(info));
			}
		}
	}

	/** No window here: the same as showText. */
	public void showInfo() throws Exception {
		showText();
	}
}
