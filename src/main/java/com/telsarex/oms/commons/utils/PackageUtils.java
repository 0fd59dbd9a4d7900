/*
 * Lists the classes under a package by scanning the classpath with the Reflections library. The
 * static block registers a fallback URL type that takes any URL that none of the Vfs default types
 * match. It turns each such URL into an UnexpectedDir with no files, so those classpath entries
 * contribute nothing to the scan.
 */
package com.telsarex.oms.commons.utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;
import org.reflections.vfs.Vfs;

public class PackageUtils {
	static {
		Vfs.addDefaultURLTypes(new Vfs.UrlType() {
			public boolean matches(URL url) throws Exception {
				for (Vfs.DefaultUrlTypes x : Vfs.DefaultUrlTypes.values()) {
					if (x.matches(url)) {
						return false;
					}
				}
				return true;
			}

			public Vfs.Dir createDir(URL url) throws Exception {
				return new UnexpectedDir(url.getPath());
			}
		});
	}

	/**
	 * Looks up the URLs holding pack through both the context and static class loaders.
	 * SubTypesScanner(false) keeps direct subtypes of Object, so getSubTypesOf(Object.class)
	 * returns each scanned class whose name starts with pack.
	 */
	public static Set<Class<?>> getClasses(String pack) {
		List<ClassLoader> classLoadersList = new ArrayList<ClassLoader>(); 
		classLoadersList.add(ClasspathHelper.contextClassLoader());
		classLoadersList.add(ClasspathHelper.staticClassLoader());
		Reflections reflections = new Reflections(new ConfigurationBuilder()
				.setScanners(new SubTypesScanner(false), new ResourcesScanner())
				.setUrls(
						ClasspathHelper.forPackage(pack, classLoadersList
								.toArray(new ClassLoader[0])))
				.filterInputsBy(
						new FilterBuilder().include(FilterBuilder.prefix(pack))));
		return reflections.getSubTypesOf(Object.class);
	}

	private final static class UnexpectedDir implements Vfs.Dir {
		private static List<Vfs.File> empty = new ArrayList<Vfs.File>(0);

		private String path;

		public UnexpectedDir(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

		public Iterable<Vfs.File> getFiles() {
			return empty;
		}

		public void close() {
		}
	}

	public static void main(String[] arg) {
		System.out.println(getClasses("com.telsarex").size()); 
	}
}
