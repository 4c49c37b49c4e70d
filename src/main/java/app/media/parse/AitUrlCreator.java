/*
 * Parcelable.Creator of AitUrl: reads url, then controlCode, as AitUrl.writeToParcel writes them.
 */
package app.media.parse;

import android.os.Parcel;
import android.os.Parcelable;

final class AitUrlCreator implements Parcelable.Creator<AitUrl> {

	@Override
	public AitUrl createFromParcel(Parcel in) { return new AitUrl(in.readString(), in.readInt()); }

	@Override
	public AitUrl[] newArray(int size) { return new AitUrl[size]; }

}
