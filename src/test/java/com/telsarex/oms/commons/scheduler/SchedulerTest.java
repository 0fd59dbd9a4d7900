/*
 * Drives Scheduler end to end with an in-memory finder queue, an executor that records which
 * thread ran each task, and a chooser that maps a task id modulo the unit count to a GroupUnit.
 * Each unit's tasks must run once each on a single thread. A zero cache cap stops finding.
 * applyNewConfiguration keeps units for an equal configuration and regroups for a changed one.
 * shutdownNow hands back the unrun tasks. TaskPool's publish, take and rebuild rules are checked
 * without threads. Shared records are concurrent because executor threads write them while the
 * test thread reads, and the @After shutdownNow stops the threads each test started.
 */
package com.telsarex.oms.commons.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class SchedulerTest {

	static class OrderTask implements Task {
		final int id;
		final String group;

		OrderTask(int id, String group) {
			this.id = id;
			this.group = group;
		}
	}

	/**
	 * Drained by the finder, at most maxTaskPerFind tasks per find call.
	 */
	private final Queue<OrderTask> toFind = new ConcurrentLinkedQueue<OrderTask>();
	/**
	 * Id to the thread that ran it; its size counts distinct ids run, and a put that replaces an
	 * entry marks a repeat run in ranTwice.
	 */
	private final Map<Integer, Thread> ranOn = new ConcurrentHashMap<Integer, Thread>();
	/**
	 * The unit the chooser gave each id, used by threadsByUnit to group ranOn.
	 */
	private final Map<Integer, GroupUnit> chosen = new ConcurrentHashMap<Integer, GroupUnit>();
	private final AtomicInteger ranTwice = new AtomicInteger();
	/**
	 * Volatile because executor threads read it after the test thread changes it mid-test.
	 */
	private volatile long taskMillis = 0;
	/**
	 * The executor throws for this id after recording the run, so the failing task still counts as
	 * run.
	 */
	private volatile int failingId = -1;
	private final Scheduler<OrderTask> scheduler = new Scheduler<OrderTask>();

	/** Groups by the task's group name and records each unit it gives; a negative id gets none. */
	private final GroupChooser<OrderTask> chooser = new GroupChooser<OrderTask>() {
		// A task whose group name the configuration lacks gets no unit and is dropped: ids
		// 1000-1009 and id 7 are never run or pooled.
		public Group chooseGroup(OrderTask t, SchedulerConfiguration configuration) {
			return configuration.getGroup(t.group);
		}

		public GroupUnit chooseExecutorIndex(Group group, int unitCount, OrderTask t) {
			if (t.id < 0) {
				return null;
			}
			// For example, id 7 with 2 units gets index 1, so even ids share unit 0 and odd ids
			// unit 1. The unit is built afresh, so the pool and the asserts depend on GroupUnit
			// equality.
			GroupUnit unit = unit(group, t.id % unitCount);
			chosen.put(t.id, unit);
			return unit;
		}
	};

	{
		scheduler.setFinder(new TaskFinder<OrderTask>() {
			public List<OrderTask> find(GroupUnit unit, SchedulerConfiguration configuration) {
				List<OrderTask> found = new ArrayList<OrderTask>();
				OrderTask t;
				// Stops at maxTaskPerFind (50 in conf) or when the queue is empty, so 120 queued
				// tasks need at least three finds.
				while (found.size() < configuration.getMaxTaskPerFind() && (t = toFind.poll()) != null) {
					found.add(t);
				}
				return found;
			}
		});
		scheduler.setExecutor(new TaskExecutor<OrderTask>() {
			public void execute(OrderTask task) {
				// The run is recorded before the sleep and the failure, so a failing or
				// interrupted task is still seen.
				if (ranOn.put(task.id, Thread.currentThread()) != null) {
					ranTwice.incrementAndGet();
				}
				try {
					Thread.sleep(taskMillis);
				} catch (InterruptedException e) {
				}
				if (task.id == failingId) {
					throw new IllegalStateException("task " + task.id + " fails");
				}
			}
		});
		scheduler.setGroupChooser(chooser);
	}

	@After
	public void stop() {
		scheduler.shutdownNow();
	}

	static Group group(String name) {
		Group group = new Group();
		group.setName(name);
		group.setParams("p-" + name);
		return group;
	}

	static GroupUnit unit(Group group, int index) {
		GroupUnit unit = new GroupUnit();
		unit.setGroup(group);
		unit.setIndex(index);
		return unit;
	}

	/** A configuration built afresh from group names and thread counts. */
	static SchedulerConfiguration conf(int maxCacheCount, Object... groupCounts) {
		Map<Group, Integer> counts = new HashMap<Group, Integer>();
		for (int i = 0; i < groupCounts.length; i += 2) {
			counts.put(group((String) groupCounts[i]), (Integer) groupCounts[i + 1]);
		}
		SchedulerConfiguration conf = new SchedulerConfiguration();
		conf.setGroupExecutorCount(counts);
		conf.setMethod(ScheduleMethod.SYNC);
		conf.setMaxCacheCount(maxCacheCount);
		conf.setMaxTaskPerExecutor(10);
		conf.setMaxTaskPerFind(50);
		conf.setSleepTimeWhenNoTask(5);
		return conf;
	}

	private void find(String group, int from, int to) {
		for (int id = from; id < to; id++) {
			toFind.add(new OrderTask(id, group));
		}
	}

	/**
	 * Polls for up to 10 s and then asserts at least count runs; tests that need an exact count
	 * check it afterwards.
	 */
	private void awaitRuns(int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (ranOn.size() < count && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		assertTrue(ranOn.size() + " ran, awaited " + count, ranOn.size() >= count);
	}

	/** Each thread that ran a task, by the unit the chooser gave that task. */
	private Map<GroupUnit, Set<Thread>> threadsByUnit() {
		Map<GroupUnit, Set<Thread>> byUnit = new HashMap<GroupUnit, Set<Thread>>();
		for (Map.Entry<Integer, Thread> run : ranOn.entrySet()) {
			GroupUnit unit = chosen.get(run.getKey());
			if (!byUnit.containsKey(unit)) {
				byUnit.put(unit, new HashSet<Thread>());
			}
			byUnit.get(unit).add(run.getValue());
		}
		return byUnit;
	}

	@Test
	public void runsEachFoundTaskOnceOnItsUnitsThread() throws Exception {
		// 120 tasks over two units of g plus 10 in an unknown group; task 4 throws, yet all 120
		// must run.
		failingId = 4;
		find("g", 0, 120);
		find("nowhere", 1000, 1010);
		scheduler.setConfiguration(conf(1000, "g", 2));
		scheduler.start();
		awaitRuns(120);
		// The extra wait lets any stray or repeated run appear before the exact count is checked.
		Thread.sleep(50);
		assertEquals(120, ranOn.size());
		assertEquals(0, ranTwice.get());
		Map<GroupUnit, Set<Thread>> byUnit = threadsByUnit();
		assertEquals(2, byUnit.size());
		// Each unit ran all its tasks on one thread, and the two units used different threads.
		Set<Thread> even = byUnit.get(unit(group("g"), 0)), odd = byUnit.get(unit(group("g"), 1));
		assertEquals(1, even.size());
		assertEquals(1, odd.size());
		assertFalse(even.equals(odd));
	}

	@Test
	public void cacheCapStopsFinding() throws Exception {
		find("g", 0, 20);
		// With a cache cap of 0 nothing is found: after 100 ms no task ran and all 20 are still
		// queued.
		scheduler.setConfiguration(conf(0, "g", 1));
		scheduler.start();
		Thread.sleep(100);
		assertEquals(0, ranOn.size());
		assertEquals(20, toFind.size());
	}

	@Test
	public void newConfigurationKeepsOrRegroupsTasks() throws Exception {
		// The scheduler is never started here; applying the first configuration is enough for
		// tasks to run.
		scheduler.applyNewConfiguration(conf(1000, "g", 2));
		find("g", 0, 40);
		awaitRuns(40);
		Map<GroupUnit, Set<Thread>> before = threadsByUnit();

		SchedulerConfiguration same = conf(1000, "g", 2);
		// An equal configuration is adopted as the current object, yet the same units keep one
		// thread each.
		scheduler.applyNewConfiguration(same);
		assertTrue(same == scheduler.getConfiguration());
		find("g", 40, 80);
		awaitRuns(80);
		assertEquals(before.keySet(), threadsByUnit().keySet());
		for (Set<Thread> threads : threadsByUnit().values()) {
			assertEquals(1, threads.size());
		}

		// 1 ms per task builds a backlog, so the switch to g:1,h:1 happens while g tasks are still
		// waiting.
		taskMillis = 1;
		find("g", 80, 600);
		awaitRuns(120);
		scheduler.applyNewConfiguration(conf(1000, "g", 1, "h", 1));
		find("h", 600, 610);
		// Waiting for every id up to 609 shows that no g task waiting at the switch was lost, and
		// ranTwice shows none was run again.
		awaitRuns(610);
		assertEquals(0, ranTwice.get());
		Set<Thread> regrouped = new HashSet<Thread>();
		for (int id = 600; id < 610; id++) {
			regrouped.add(ranOn.get(id));
		}
		assertEquals(1, regrouped.size());
		// The h tasks ran together on one thread that is not the one unit g/0 used before the
		// switch.
		assertFalse(before.get(unit(group("g"), 0)).containsAll(regrouped));
	}

	@Test
	public void shutdownNowReturnsTheRestOfTheBatch() throws Exception {
		// 20 ms per task keeps the batch in progress when shutdownNow is called after the first
		// run.
		taskMillis = 20;
		find("g", 0, 10);
		scheduler.applyNewConfiguration(conf(1000, "g", 1));
		awaitRuns(1);
		List<OrderTask> rest = scheduler.shutdownNow();
		// Lets a task already running finish recording before ranOn is read.
		Thread.sleep(50);
		Set<Integer> all = new HashSet<Integer>(ranOn.keySet());
		for (OrderTask t : rest) {
			// Each id either ran or came back, never both, and together they cover all 10.
			assertTrue("ran and returned: " + t.id, all.add(t.id));
		}
		assertFalse(rest.isEmpty());
		assertEquals(10, all.size());
	}

	@Test
	public void taskPoolRules() {
		TaskPool<OrderTask> pool = new TaskPool<OrderTask>();
		pool.setChooser(chooser);
		SchedulerConfiguration conf = conf(1000, "g", 1);
		List<OrderTask> tasks = new ArrayList<OrderTask>();
		for (int id = 0; id < 5; id++) {
			tasks.add(new OrderTask(id, "g"));
		}
		tasks.add(new OrderTask(7, "nowhere"));
		tasks.add(new OrderTask(-1, "g"));
		// Seven tasks, five pooled: the "nowhere" task has no group and id -1 gets no unit.
		pool.publishTasks(tasks, conf);
		assertEquals(5, pool.size());
		GroupUnit unit = unit(group("g"), 0);
		// Takes up to 2 tasks from the unit's queue and removes them from the pool.
		List<OrderTask> taken = pool.getTasks(unit, 2);
		assertEquals(2, taken.size());
		assertEquals(3, pool.size());

		// Prior tasks go first, so taken (0, 1) come ahead of the remaining 2, 3, 4 and the
		// original order returns.
		pool.rebuildWithPriorTasks(taken, conf(1000, "g", 1));
		assertEquals(5, pool.size());
		List<Integer> ids = new ArrayList<Integer>();
		for (OrderTask t : pool.getTasks(unit, 10)) {
			ids.add(t.id);
		}
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), ids);
		assertEquals(0, pool.size());
		assertTrue(pool.getTasks(unit, 10).isEmpty());
		// A known unit with nothing left gives an empty list; a unit the pool never held gives
		// null.
		assertNull(pool.getTasks(unit(group("other"), 0), 10));
	}
}
