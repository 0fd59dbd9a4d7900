/*
 * Checks that PackageUtils.getClasses returns classes from the named package and leaves out a
 * class from another package.
 */
package com.telsarex.oms.commons.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telsarex.oms.commons.scheduler.Scheduler;

import java.util.Set;

import org.junit.Test;

public class PackageUtilsTest {

	@Test
	public void findsTheClassesUnderAPackage() {
		Set<Class<?>> classes = PackageUtils.getClasses("com.telsarex.oms.commons.utils");
		assertTrue(classes.contains(JedisHelper.class));
		assertTrue(classes.contains(ThreadUtils.class));
		assertFalse(classes.contains(Scheduler.class));
	}
}
