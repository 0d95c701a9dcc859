package com.alverio.qicoDirect.taskdb;

/**
 * One task with its type and status. A taskId of 0 gets a new id on insert.
 */
public class TaskRecord {
    private long taskId;
    private TaskType taskType;
    private TaskStatus taskStatus;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }
}
