/*
 * Rebuilds a TimingInfo from a parcel by walking its SafeParcelable fields until the object's end.
 * Each field is matched by its id, whatever order the fields come in.
 */
package app.gms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TimingInfoCreator implements Parcelable.Creator {
        public TimingInfoCreator()
        {
        }

        @Override
        public final Object createFromParcel(Parcel parcel)
        {
            // validateObjectHeader returns the parcel position where this object ends, and that
            // position bounds the loop below.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // A field missing from the parcel keeps its zero default, so an empty object yields a
            // TimingInfo with all values zero.
            int versionCode = 0;
            long startTime = 0;
            long endTime = 0;
            int startValue = 0;
            int countValue = 0;
            while (parcel.dataPosition() < end) {
                // Each header encodes both the field id and its size, and the size lets the reader
                // skip a field it does not know.
                int header = SafeParcelReader.readHeader(parcel);
                int fieldId = SafeParcelReader.getFieldId(header);
                if (fieldId != 1) {
                    if (fieldId != 2) {
                        if (fieldId != 3) {
                            if (fieldId != 4) {
                                if (fieldId != 5) {
                                    // Unknown ids are skipped rather than rejected, so a parcel
                                    // with extra fields still reads.
                                    SafeParcelReader.skipUnknownField(parcel, header);
                                } else {
                                    endTime = SafeParcelReader.readLong(parcel, header);
                                }
                            } else {
                                startTime = SafeParcelReader.readLong(parcel, header);
                            }
                        } else {
                            countValue = SafeParcelReader.readInt(parcel, header);
                        }
                    } else {
                        startValue = SafeParcelReader.readInt(parcel, header);
                    }
                } else {
                    versionCode = SafeParcelReader.readInt(parcel, header);
                }
            }
            // ensureAtEnd throws if reading has run past the end the header declared.
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new TimingInfo(versionCode, startValue, countValue, startTime, endTime);
        }

        @Override
        public final Object[] newArray(int size)
        {
            return new TimingInfo[size];
        }
    }
