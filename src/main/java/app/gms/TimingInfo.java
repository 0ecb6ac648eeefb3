/*
 * An immutable record of a version code, two int counters and two long timestamps, written as
 * SafeParcelable fields 1 to 5. TimingInfoCreator reads them back with the same ids.
 */
package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class TimingInfo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<TimingInfo> CREATOR = new TimingInfoCreator();

    private final int versionCode;
    private final int startValue;
    private final int countValue;
    private final long startTime;
    private final long endTime;
    /**
     * No checks are made here, so endTime may be before startTime, and a count may be negative.
     */
    public TimingInfo(int versionCode, int startValue, int countValue, long startTime, long endTime){
        this.versionCode = versionCode;
        this.startValue = startValue;
        this.countValue = countValue;
        this.startTime = startTime;
        this.endTime = endTime;
    }
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Each id here must match the branch in TimingInfoCreator, for example 4 for startTime and
        // 5 for endTime. Changing one without the other swaps values silently.
        int beginPos = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        SafeParcelWriter.writeInt(parcel, 2, this.startValue);
        SafeParcelWriter.writeInt(parcel, 3, this.countValue);
        SafeParcelWriter.writeLong(parcel, 4, this.startTime);
        SafeParcelWriter.writeLong(parcel, 5, this.endTime);
        SafeParcelWriter.finishObjectHeader(parcel, beginPos);
    }
}
