package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

public final class TimingInfo extends v3.a_2 {
    public static final Parcelable.Creator<TimingInfo> CREATOR = new TimingInfoCreator();

    private final int versionCode;
    private final int startValue;
    private final int countValue;
    private final long startTime;
    private final long endTime;
    public TimingInfo(int versionCode, int startValue, int countValue, long startTime, long endTime){
        this.versionCode = versionCode;
        this.startValue = startValue;
        this.countValue = countValue;
        this.startTime = startTime;
        this.endTime = endTime;
    }
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginPos = v3.c_2.a(parcel);
        v3.c_2.k(parcel, 1, this.versionCode);
        v3.c_2.k(parcel, 2, this.startValue);
        v3.c_2.k(parcel, 3, this.countValue);
        v3.c_2.n(parcel, 4, this.startTime);
        v3.c_2.n(parcel, 5, this.endTime);
        v3.c_2.b(parcel, beginPos);
    }
}
