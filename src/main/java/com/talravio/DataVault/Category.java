/*
 * Holds one category's name, its ID and optional parent ID, delete, modified and created times, a
 * history string and an expanded flag, and moves them between components as an Android Parcel. The
 * private Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.talravio.DataVault;

import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {
  public long createdTime;
  public String history;
  public long deleteTime;
  public ID id;
  public ID parentId;
  public String name;
  public long modifiedTime;
  /**
   * Starts true in every constructor and is carried through parcels.
   */
  public boolean expanded = true;

  /**
   * Sets name and history to empty strings and leaves id and parentId null.
   */
  public Category() {
    name = "";
    history = "";
  }

  public Category(String name) {
    this.name = name;
    this.history = "";
  }

  public Category(String name, ID id) {
    this.name = name;
    this.id = id;
    this.history = "";
  }

  public Category(String name, ID id, ID parentId) {
    this.name = name;
    this.id = id;
    this.parentId = parentId;
    this.history = "";
  }

  /**
   * Takes every stored field except expanded, which keeps its default of true.
   */
  public Category(String name, ID id, ID parentId, long deleteTime, String history, long modifiedTime, long createdTime) {
    this.name = name;
    this.id = id;
    this.parentId = parentId;
    this.history = history;
    this.deleteTime = deleteTime;
    this.modifiedTime = modifiedTime;
    this.createdTime = createdTime;
  }

  public static final Creator<Category> CREATOR = new Creator<Category>() {

    @Override
    public Category createFromParcel(Parcel source) {
      return new Category(source);
    }

    @Override
    public Category[] newArray(int size) {
      return new Category[size];
    }
  };
  
  /**
   * A leading int of 1 means a parent ID string follows; any other value leaves parentId null.
   * History is not in the parcel, so it stays null here.
   */
  private Category(Parcel p) {
    id = new ID(p.readString());
    if (p.readInt() == 1) {
      parentId = new ID(p.readString());
    }
    name = p.readString();
    expanded = p.readInt() == 1;
    deleteTime = p.readLong();
    modifiedTime = p.readLong();
    createdTime = p.readLong();
  }

  // parcelable interface implementation
  @Override
  public int describeContents() {
    return 0;
  }

  // parcelable interface implementation
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // id must be non-null, since toHexString is called on it directly.
    dest.writeString(id.toHexString());
    if (parentId != null) {
      dest.writeInt(1);
      dest.writeString(parentId.toHexString());
    } else {
      dest.writeInt(0);
    }
    dest.writeString(name);
    dest.writeInt(expanded ? 1 : 0);
    dest.writeLong(deleteTime);
    dest.writeLong(modifiedTime);
    dest.writeLong(createdTime);
  }
  
  @Override
  public String toString() {
    // Only the name is returned, so the name is what appears wherever the object becomes text.
    return name;
  }

}
