package model;

/**
 * One row of the schedule list. DonevilleDataFetch builds it from "tasklist" entries, and
 * ScheduleFragment shows it. rowType 2 is a date header (only title is set), 1 a task that
 * involves the user, 0 any other task.
 */
public class TaskEntry {
    public long taskId;
    public long ownerId;
    public String ownerName;
    public String ownerImageUrl;
    public String title;
    public char taskType;
    public char taskStatus;
    public short taskSubStatus;
    /** Server date and time, "MMM d, yyyy hh:mm a" in UTC. */
    public String startDate;
    public String dueDate;
    public long acceptorId;
    public String acceptorName;
    public String acceptorImageUrl;
    public String acceptorEntryName;
    public String estimatedCost;
    public int rowType;
    public short taskColor;
    /** Minutes since the task last changed. */
    public long updatedAt;
}
