/*
 * A template record made of an ID, a display name, an icon number, string values, a history string
 * and delete, modified and created times, which can be passed between activities as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order: id as a hex string,
 * name, icon, deleteTime, values, modifiedTime, createdTime. history is not parcelled, so a
 * template rebuilt from a Parcel has a null history.
 */
package com.talravio.DataVault;

import android.os.Parcel;
import android.os.Parcelable;

public final class Template  implements Parcelable {
    long deleteTime;
    public long modifiedTime;
    public long createdTime;
    ID id;
    String name;
    int iconId;
    String history;
    String[] values;

    public Template() {
	history = "";
     }
    
    public Template(ID id, String name, String[] values, int iconId) {
	this.id = id;
	this.name = name;
	this.iconId = iconId;
	this.values = values;

	deleteTime = 0;
	history = "";
    }

    public Template(ID id, String name, String[] values, int iconId, long deleteTime, String history, long modifiedTime, long createdTime) {
	this.id = id;
	this.name = name;
	this.iconId = iconId;
	this.values = values;
	this.deleteTime = deleteTime;
	this.history = history;
	this.modifiedTime = modifiedTime;
	this.createdTime = createdTime;
    }

    /**
     * Returns the name alone, so anything that displays a Template through toString shows just its
     * name.
     */
    public String toString() {
        return name;
    }

    public static final Parcelable.Creator<Template> CREATOR
            = new Parcelable.Creator<Template>() {
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        public Template[] newArray(int size) {
            return new Template[size];
        }
    };

    private Template(Parcel in) {
        // The ID is rebuilt from the hex string that writeToParcel wrote first.
        id = new ID(in.readString());
	name = in.readString();
	iconId = in.readInt();
	deleteTime = in.readLong();
	values = in.createStringArray();
	modifiedTime = in.readLong();
	createdTime = in.readLong();
    }

    public int describeContents() {
	return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id.toHexString());
        dest.writeString(name);
	dest.writeInt(iconId);
	dest.writeLong(deleteTime);

	dest.writeStringArray(values);

	dest.writeLong(modifiedTime);
	dest.writeLong(createdTime);
    }
};
