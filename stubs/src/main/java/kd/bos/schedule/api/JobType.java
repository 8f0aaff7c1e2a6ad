/* Stand-in of the platform scheduler's job types (only BIZ is used). */
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
