/*
 * Checked exception with a fixed message, for reading a task's result before the task has run.
 */
package com.wellavan.mdm.async;

public class TaskNotExecutedException extends Exception {
  public TaskNotExecutedException() {
    super("Task not executed before calling get()");
  }
}
