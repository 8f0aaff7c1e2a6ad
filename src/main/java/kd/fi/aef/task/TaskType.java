/*
 * Two task type codes held as strings; compare them with equals.
 */
package kd.fi.aef.task;

public class TaskType {

    /**
     * AI执行
     */
    public static final String ARCHIEVEFROMAIEXECUTE = "0";


    public final static String ARCHIEVEFROMARCHIEVEPAGE = "1";
}
