package com.telsarex.oms.commons.scheduler;

import com.telsarex.oms.commons.utils.ObjectUtils;

import java.util.Arrays;

/**
 * 任务分组; a key of the configuration's executor-count map, so two groups with the same name and
 * params are equal.
 */
public class Group {

	private String name;

	private String params;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Group)) {
			return false;
		}
		Group other = (Group) obj;
		return ObjectUtils.equals(name, other.name) && ObjectUtils.equals(params, other.params);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { name, params });
	}

}
