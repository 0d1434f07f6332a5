package com.wellavan.mdm.model;

import android.content.Context;
import android.os.Parcel;

import app.devicepolicy.InstallationId;

public class Task extends TaskState {

  private int priority;
  private String deviceId;
  private String name;
  private String description;
  private String result;

  public Task(String name, String deviceId, String description) {
    this.name = name;
    this.deviceId = deviceId;
    this.description = description;
  }

  public Task(String name, String deviceId, String description, int priority) {
    this(name, deviceId, description);
    this.priority = priority;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeInt(priority);
    out.writeString(deviceId);
    out.writeString(name);
    out.writeString(description);
    out.writeString(result);
  }

  public Task(Context context, String name, String description) {
    this.deviceId = InstallationId.getInstallationId(context);
    this.name = name;
    this.description = description;
  }

  protected Task(Parcel in) {
    super(in);
    priority = in.readInt();
    deviceId = in.readString();
    name = in.readString();
    description = in.readString();
    result = in.readString();
  }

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

  public int getPriority() {
    return priority;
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

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
