/*
 * Parcelable holder of a task's status and progress ints. A new object starts with status 2 and
 * progress 0. Progress has no setter, so it changes only when read from a parcel. Subclasses call
 * super first in writeToParcel and in the Parcel constructor, so these two ints lead the parcel.
 */
package com.wellavan.mdm.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskState implements Parcelable {

  private int status;
  private int progress;

  public TaskState() {
    this.status = 2;
    this.progress = 0;
  }

  public int getProgress() {
    return progress;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(status);
    out.writeInt(progress);
  }

  protected TaskState(Parcel in) {
    this.status = in.readInt();
    this.progress = in.readInt();
  }

  public static final Creator<TaskState> CREATOR = new Creator<TaskState>() {
    @Override
    public TaskState createFromParcel(Parcel in) {
      return new TaskState(in);
    }

    @Override
    public TaskState[] newArray(int size) {
      return new TaskState[size];
    }
  };
}
