/*
 * Holds one cart row's data and parcels it so that the cart screen can pass the checked items to
 * the order screen. writeToParcel and CREATOR write and read the same ten fields in the same
 * order, leaving out checked.
 */
package com.ixvabex.uprops.cart;

import android.os.Parcel;
import android.os.Parcelable;

public class CartItem implements Parcelable {
	public int id;
	public String sid;
	public String name;
	public String image;
	public String spec; 
	public double price;
	public double rent;
	public int amount;
	public int specId;
	public String itemType = "00";
	/**
	 * Not parceled, so every item rebuilt from a parcel starts unchecked.
	 */
	public boolean checked = false;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// Read order in createFromParcel must match this write order field for field, or values
		// land in the wrong fields.
		dest.writeInt(id);
		dest.writeString(sid);
		dest.writeString(name);
		dest.writeString(image);
		dest.writeString(spec);
		dest.writeDouble(price);
		dest.writeDouble(rent);
		dest.writeInt(amount);
		dest.writeInt(specId);
		dest.writeString(itemType);
	}
	
	/**
	 * Rebuilds items in the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<CartItem> CREATOR = new Creator<CartItem>() {
		@Override
		public CartItem[] newArray(int size) {
			return new CartItem[size];
		}
		
		@Override
		public CartItem createFromParcel(Parcel source) {
			CartItem item = new CartItem();
			item.id = source.readInt();
			item.sid = source.readString();
			item.name = source.readString();
			item.image = source.readString();
			item.spec = source.readString();
			item.price = source.readDouble();
			item.rent = source.readDouble();
			item.amount = source.readInt();
			item.specId = source.readInt();
			item.itemType = source.readString();
			return item;
		}
	};
}
