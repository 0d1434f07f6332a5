/*
 * Parcelable record of a task: network, device and task ids, a command code and a result string,
 * on top of the status and progress inherited from TaskState. writeToParcel writes the parent's
 * two ints first, then command, deviceId, networkId, taskId and result. The Parcel constructor
 * reads them back in that same order, so any new field must be added at the same place in both.
 * The context constructor fills deviceId from InstallationId, and constructors without a command
 * leave it 0.
 */
package com.wellavan.mdm.model;

import android.content.Context;
import android.os.Parcel;

import app.devicepolicy.InstallationId;

public class Task extends TaskState {

  private int command;
  private String deviceId;
  private String networkId;
  private String taskId;
  private String result;

  public Task(String networkId, String deviceId, String taskId) {
    this.networkId = networkId;
    this.deviceId = deviceId;
    this.taskId = taskId;
  }

  public Task(String networkId, String deviceId, String taskId, int command) {
    this(networkId, deviceId, taskId);
    this.command = command;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeInt(command);
    out.writeString(deviceId);
    out.writeString(networkId);
    out.writeString(taskId);
    out.writeString(result);
  }

  public Task(Context context, String networkId, String taskId) {
    this.deviceId = InstallationId.getInstallationId(context);
    this.networkId = networkId;
    this.taskId = taskId;
  }

  protected Task(Parcel in) {
    super(in);
    command = in.readInt();
    deviceId = in.readString();
    networkId = in.readString();
    taskId = in.readString();
    result = in.readString();
  }

  /**
   * Hides TaskState.CREATOR, so unparcelling through Task.CREATOR rebuilds a Task with all its
   * fields.
   */
  public static final Creator<Task> CREATOR = new Creator<Task>() {
    @Override
    public Task createFromParcel(Parcel in) {
      return new Task(in);
    }

    @Override
    public Task[] newArray(int size) {
      return new Task[size];
    }
  };

  public int getCommand() {
    return command;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getResult() {
    return result;
  }

  public String getNetworkId() {
    return networkId;
  }

  public String getTaskId() {
    return taskId;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }
}
