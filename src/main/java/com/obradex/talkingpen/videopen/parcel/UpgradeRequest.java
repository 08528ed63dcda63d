package com.obradex.talkingpen.videopen.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Upgrade check request sent to the remote upgrade service (IUpgradeService.check): the customer
 * code of this pen and the version of the running app. Parcel layout: customer, then version.
 */
public class UpgradeRequest implements Parcelable {

	private final String customer;
	private final int version;

	public UpgradeRequest(String customer, int version) {
		this.customer = customer;
		this.version = version;
	}

	protected UpgradeRequest(Parcel in) {
		// The read order must match writeToParcel: customer, then version.
		customer = in.readString();
		version = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(customer);
		dest.writeInt(version);
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}

	public static final Parcelable.Creator<UpgradeRequest> CREATOR = new Parcelable.Creator<UpgradeRequest>() {
		@Override
		public UpgradeRequest createFromParcel(Parcel in) {
			return new UpgradeRequest(in);
		}

		@Override
		public UpgradeRequest[] newArray(int size) {
			return new UpgradeRequest[size];
		}
	};
}
