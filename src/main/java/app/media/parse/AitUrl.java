/*
 * Parcelable value pairing an application URL with its control code, built by SampleDecoder from
 * one table entry.
 */
package app.media.parse;

import androidx.media3.common.Metadata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AIT から得られるアプリケーションの URL
 */
public final class AitUrl implements Metadata.Entry {

	/**
	 * Must read back what writeToParcel writes, in the same order.
	 */
	public static final Parcelable.Creator<AitUrl> CREATOR = new AitUrlCreator();

	public final String url;

	public final int controlCode;

	public AitUrl(String url, int controlCode) { this.controlCode = controlCode; this.url = url; }

	@Override
	public final int describeContents() { return 0; }

	/**
	 * Order is url first, then controlCode, and CREATOR depends on it.
	 */
	@Override
	public final void writeToParcel(Parcel dest, int flags) { dest.writeString(url); dest.writeInt(controlCode); }

	@Override
	public final String toString() { return "Ait(controlCode=" + controlCode + ",url=" + url + ")"; }

}
