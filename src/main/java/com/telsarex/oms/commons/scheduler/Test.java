/*
 * Demonstrates the scheduler with generated order tasks that are printed as they run. The finder
 * hands out consecutive order ids, and the chooser puts every task in group test1, spread over its
 * units by id modulo the unit count. Two threads start for test1, and the group counts then change
 * to one thread each for test1 and test2.
 */
package com.telsarex.oms.commons.scheduler;

import com.telsarex.oms.commons.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Test {

	public static void main(String[] args) {
		Scheduler<OrderTask> s = new Scheduler<OrderTask>();
		s.setFinder(new TaskFinder<OrderTask>() {
			// Shared by every thread's find call, so ids never repeat across threads.
			private AtomicInteger nextOrderId = new AtomicInteger(0);
			@Override
			public List<OrderTask> find(GroupUnit unit,
					SchedulerConfiguration configuration) {
				
				int max = configuration.getMaxTaskPerFind();
				int initialValue = 0;
				int finalValue = 0;
				// Reserves a block of max ids; with max 5000 the first caller gets 0 to 4999 and
				// the next 5000 to 9999.
				do {
					initialValue = nextOrderId.get();
				} while (!nextOrderId.compareAndSet(initialValue, initialValue + max));
				
				finalValue = initialValue + max;
				
				List<OrderTask> tasks = new ArrayList<OrderTask>(finalValue - initialValue);
				for (int i=initialValue; i<finalValue; i++) {
					OrderTask task = new OrderTask();
					task.setOrderId(i);
					tasks.add(task);
				}
				
				return tasks;
			}
		});
		
		s.setExecutor(new TaskExecutor<OrderTask>() {

			@Override
			public void execute(OrderTask task) {
				System.out.println(task.getOrderId() + " 已经执行");
			}
			
		});
		
		s.setGroupChooser(new GroupChooser<OrderTask>() {

			@Override
			public Group chooseGroup(OrderTask t,SchedulerConfiguration configuration) {
				// Every task goes to test1, so test2's unit in the second configuration gets none.
				return configuration.getGroup("test1");
			}

			@Override
			public GroupUnit chooseExecutorIndex(Group group, int unitCount,
					OrderTask t) {
				GroupUnit unit = new GroupUnit();
				unit.setGroup(group);
				
				int orderId = t.getOrderId();
				// With 2 units, order 7 goes to index 1; after the change to 1 unit, every order
				// goes to index 0.
				int index = orderId % unitCount;
				unit.setIndex(index);
				return unit;
			}
			
		});
		
		SchedulerConfiguration conf = new SchedulerConfiguration();
		Map<Group, Integer> map = new HashMap<Group, Integer>();
		Group group1 = new Group();
		group1.setName("test1");
		group1.setParams("1");
		map.put(group1, 2);
		Group group2 = new Group();
		group2.setName("test2");
		group2.setParams("2");
		// group2 is not in this map, so only test1 runs, with two threads.
		conf.setGroupExecutorCount(map);
		conf.setMaxCacheCount(10000);
		conf.setMaxTaskPerExecutor(1000);
		conf.setMaxTaskPerFind(5000);
		conf.setSleepTimeWhenNoTask(1000);
		conf.setMethod(ScheduleMethod.SYNC);
		
		s.setConfiguration(conf);
		s.start();		
		
		// The same object is compared with itself, so nothing changes except the configuration
		// reference.
		s.applyNewConfiguration(conf);
		
		ThreadUtils.sleepQuietly(3000);
		conf =new SchedulerConfiguration();
		conf.setGroupExecutorCount(map);
		conf.setMaxCacheCount(10000);
		conf.setMaxTaskPerExecutor(1000);
		conf.setMaxTaskPerFind(5000);
		conf.setSleepTimeWhenNoTask(1000);
		conf.setMethod(ScheduleMethod.SYNC);
		Map<Group, Integer> map1 = new HashMap<Group, Integer>();
		map1.put(group1, 1);		
		map1.put(group2, 1);	
		conf.setGroupExecutorCount(map1);
		// Sizes 1 and 2 differ, so both threads stop and two new ones start over the rebuilt pool.
		s.applyNewConfiguration(conf);
		
		
	}

	private static class OrderTask implements Task {
		private Integer orderId;

		public Integer getOrderId() {
			return orderId;
		}

		public void setOrderId(Integer orderId) {
			this.orderId = orderId;
		}

	}
}
