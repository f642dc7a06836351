/*
 * Holds one stored record: caption, memo, type ID, icon number, value and label string arrays, a
 * mask, history text, and created, modified and delete times. It can be passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor are a pair that must write
 * and read the fields in exactly the same order. ID fields travel as hex strings and are rebuilt
 * with new ID(...). The remaining members are plain accessors over the package-private fields.
 */
package com.talravio.DataVault;

import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable {
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Both ID fields must be non-null here because their hex form is written, so an Item from
		// the no-argument constructor needs setID and setTypeUID first.
		out.writeString(_id.toHexString());
		out.writeString(_typeUID.toHexString());
		out.writeInt(_iconID);
		out.writeString(_caption);
		out.writeString(_memo);
		out.writeLong(_deleteTime);
		out.writeStringArray(_values);
		out.writeStringArray(_labels);
		out.writeInt(_mask);
		out.writeLong(_modifiedTime);
		out.writeLong(_createdTime);
		out.writeString(_history);
	}

	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		@Override
		public Item createFromParcel(Parcel in) {
			return new Item(in);
		}

		@Override
		public Item[] newArray(int size) {
			return new Item[size];
		}
	};

	/**
	 * Reads the fields back in the order writeToParcel wrote them; adding or moving a field means
	 * changing both methods together, or every later field is read as the wrong type.
	 */
	private Item(Parcel in) {
		_id = new ID(in.readString());
		_typeUID = new ID(in.readString());
		_iconID = in.readInt();
		_caption = in.readString();
		_memo = in.readString();
		_deleteTime = in.readLong();
		_values = in.createStringArray();
		_labels = in.createStringArray();
		_mask = in.readInt();
		_modifiedTime = in.readLong();
		_createdTime = in.readLong();
		_history = in.readString();
	}

	ID _id;
	ID _typeUID;
	int _iconID;
	String _caption;
	String _memo;
	String[] _values;
	String[] _labels;
	String _history;
	int _mask;
	/**
	 * A nonzero value marks the item deleted, and ManageActivity's info count skips such items.
	 */
	long _deleteTime;

	long _modifiedTime;
	long _createdTime;

	/**
	 * Only history is given a value; IDs, strings and arrays stay null and numbers zero until set.
	 */
	public Item(){
		_history = "";
	}
	
	/**
	 * Delegates with an empty history string.
	 */
	public Item(ID id, String caption, ID typeUID, String[] values, String[] labels, int iconID,
			String memo, long deleteTime, int mask, long modifiedTime, long createdTime) {
		this(id, caption, typeUID, values, labels, iconID, memo, deleteTime, mask, "", modifiedTime, createdTime);
	}
	
	public Item(ID id, String caption, ID typeUID, String[] values, String[] labels, int iconID,
			String memo, long deleteTime, int mask, String history, long modifiedTime, long createdTime) {
		_id = id;
		_typeUID = typeUID;
		_values = values;
		_labels = labels;
		_iconID = iconID;
		_caption = caption;
		_memo = memo;
		_deleteTime = deleteTime;
		_history = "";
		
		_mask = mask;
		_history = history;
		
		_modifiedTime = modifiedTime;
		_createdTime = createdTime;
	}

	public String getCaption() {
		return _caption;
	}

	public long getCreatedTime() {
		return _createdTime;
	}

	public long getDeleteTime() {
		return _deleteTime;
	}
	
	public String getHistory() {
		return _history;
	}

	public ID getID() {
		return _id;
	}

	public int getIconID() {
		return _iconID;
	}

	public String[] getLabels() {
		return _labels;
	}

	public int getMask() {
		return _mask;
	}

	public String getMemo() {
		return _memo;
	}

	public long getModifiedTime() {
		return _modifiedTime;
	}

	public ID getTypeUID() {
		return _typeUID;
	}

	public String[] getValues() {
		return _values;
	}

	public void setCaption(String s) {
		_caption = s;
	}

	public void setDeleteTime(long t) {
		_deleteTime = t;
	}

	public void setHistory(String s) {
		_history = s;
	}

	public void setID(ID id) {
		_id = id;
	}

	public void setIconID(int n) {
		_iconID = n;
	}

	public void setLabels(String[] labels) {
		_labels = labels;
	}

	public void setMask(int m) {
		_mask = m;
	}

	public void setMemo(String s) {
		_memo = s;
	}

	public void setModifiedTime(long t) {
		_modifiedTime = t;
	}

	public void setTypeUID(ID typeUID) {
		_typeUID = typeUID;
	}

	public void setValues(String[] s) {
		_values = s;
	}

	public String toString() {
		return _caption;
	}

}
