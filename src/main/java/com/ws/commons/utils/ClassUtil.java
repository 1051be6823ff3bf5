/*
 * Finds the concrete classes under a package that are assignable to a given type. It collects
 * class names from every class-path root holding the package, jar or folder alike, then loads each
 * name and filters it. Any failure ends the scan, and the classes found up to then are returned.
 */
package com.ws.commons.utils;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.ws.log.LogUtils;

/**
 * Finds classes on the class path.
 */
@SuppressWarnings("rawtypes")
public class ClassUtil {

	/**
	 * The concrete classes of the package and its sub-packages that implement or extend clazz,
	 * from folders and jars alike.
	 */
	public static List<Class> getAllClassByInterface(Class clazz, String package_name) {
		List<Class> result = new ArrayList<Class>();
		String path = package_name.replace('.', '/');
		try {
			// getResources returns one URL per class-path root that contains the package path, so
			// a package split over several jars or folders is scanned in each.
			Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				List<String> names = new ArrayList<String>();
				if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						// Entries anywhere under the package path match, sub-packages included;
						// e.g. com/ws/x/y/Foo.class becomes com.ws.x.y.Foo once the 6 characters
						// of ".class" are dropped.
						if (name.startsWith(path + "/") && name.endsWith(".class")) {
							names.add(name.substring(0, name.length() - 6).replace('/', '.'));
						}
					}
				} else {
					// URL paths escape characters such as spaces (%20), so the path is decoded
					// before it is used as a file name.
					findInDirectory(new File(URLDecoder.decode(url.getFile(), "UTF-8")), package_name, names);
				}
				for (String name : names) {
					// Class.forName initialises each class it loads, so static initialisers of
					// every scanned class run here.
					Class c = Class.forName(name);
					if (clazz.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
						result.add(c);
					}
				}
			}
		} catch (Throwable e) {
			LogUtils.warn("ClassUtil\tgetAllClassByInterface\t" + package_name, e);
		}
		return result;
	}

	private static void findInDirectory(File dir, String package_name, List<String> names) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isDirectory()) {
				findInDirectory(files[i], package_name + "." + name, names);
			} else if (name.endsWith(".class")) {
				names.add(package_name + "." + name.substring(0, name.length() - 6));
			}
		}
	}
}
