package com.telsarex.oms.commons.scheduler;

import com.telsarex.oms.commons.utils.ObjectUtils;

import java.util.Arrays;

/**
 * 分组内的一个执行线程位置; the chooser builds units afresh, so two units with the same group and
 * index are equal.
 */
public class GroupUnit {

	private Group group;

	private int index;

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GroupUnit)) {
			return false;
		}
		GroupUnit other = (GroupUnit) obj;
		return index == other.index && ObjectUtils.equals(group, other.group);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { group, index });
	}

}
