package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

public final class TimingInfoCreator implements Parcelable.Creator {
        public TimingInfoCreator()
        {
        }

        @Override
        public final Object createFromParcel(Parcel parcel)
        {
            // Fields are read until the parcel position reaches end, and each field carries its id
            // in its header.
            int end = v3.b_2.y(parcel);
            int versionCode = 0;
            long startTime = 0;
            long endTime = startTime;
            int startValue = 0;
            int countValue = 0;
            while (parcel.dataPosition() < end) {
                int header = v3.b_2.r(parcel);
                int fieldId = v3.b_2.l(header);
                // Ids 1–3 are ints and ids 4–5 are longs, paired with TimingInfo.writeToParcel.
                // Unknown ids are skipped, and absent fields stay 0.
                if (fieldId != 1) {
                    if (fieldId != 2) {
                        if (fieldId != 3) {
                            if (fieldId != 4) {
                                if (fieldId != 5) {
                                    v3.b_2.x(parcel, header);
                                } else {
                                    endTime = v3.b_2.u(parcel, header);
                                }
                            } else {
                                startTime = v3.b_2.u(parcel, header);
                            }
                        } else {
                            countValue = v3.b_2.t(parcel, header);
                        }
                    } else {
                        startValue = v3.b_2.t(parcel, header);
                    }
                } else {
                    versionCode = v3.b_2.t(parcel, header);
                }
            }
            v3.b_2.k(parcel, end);
            // Argument order differs from id order: startValue and countValue come before the
            // times.
            return new TimingInfo(versionCode, startValue, countValue, startTime, endTime);
        }

        @Override
        public final Object[] newArray(int size)
        {
            return new TimingInfo[size];
        }
    }
