/*
 * Holds task status codes as single-digit strings from "0" to "4", so callers must compare them
 * with equals rather than by reference.
 */
package kd.fi.aef.task;

public class TaskStatus {

    /**
     * 未开始
     */
    public static final String NOT_START = "0";


    /**
     * 进行中
     */
    public static final String DOING = "1";

    /**
     * 已停止
     */
    public static final String STOPPED = "2";

    /**
     * 已完成
     */
    public static final String FINISHED = "3";

    /**
     * 发生异常
     */
    public static final String ERROR = "4";

}
