/*
 * Gives out print task ids. createTaskId returns a fresh id from the platform's id generator
 * each time it is called, so two calls never share one.
 */
package kd.fi.aef.entity;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 打印任务
 */
public class Task {

	/**
	 * 生成新的打印任务id
	 */
	public static String createTaskId() {
		return DBServiceHelper.genStringId();
	}
}
