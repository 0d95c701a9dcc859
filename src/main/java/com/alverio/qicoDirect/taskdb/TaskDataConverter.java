/*
 * Lets Room store TaskType and TaskStatus as integer columns. The from methods write each enum's
 * value(), and the to methods map an int back, giving Unknown for any unmapped code.
 */
package com.alverio.qicoDirect.taskdb;

import androidx.room.TypeConverter;

public class TaskDataConverter {

    @TypeConverter
    public static TaskType toTaskType(int taskTypeInt) {
        return TaskType.getTaskType(taskTypeInt);
    }

    @TypeConverter
    public static int fromTaskType(TaskType taskType) {
        return taskType.value();
    }

    @TypeConverter
    public static TaskStatus toTaskStatus(int taskStatusInt) {
        return TaskStatus.getTaskStatus(taskStatusInt);
    }

    @TypeConverter
    public static int fromTaskStatus(TaskStatus taskStatus) {
        return taskStatus.value();
    }

}
