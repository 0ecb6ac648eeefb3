/*
 * Carries an Android account, an integer mode and a Google sign-in account across a parcel as a
 * SafeParcelable object, and the AccountRequestCreator held in CREATOR rebuilds it on the other
 * side. The write order and field ids 1 to 4 are what the reader keys on.
 */
package app.gms;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class AccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountRequest>
            CREATOR = new AccountRequestCreator();

    private final int versionCode;
    private final Account account;
    private final int mode;
    private final GoogleSignInAccount signInAccount;

    AccountRequest(int versionCode, Account account, int mode, GoogleSignInAccount signInAccount) {
        this.versionCode = versionCode;
        this.account = account;
        this.mode = mode;
        this.signInAccount = signInAccount;
    }

    public AccountRequest(Account account, int mode, GoogleSignInAccount signInAccount) {
        // Callers outside the package always get version code 2; only the package-private
        // constructor can set another.
        this(2, account, mode, signInAccount);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // finishObjectHeader back-fills the object's length at beginPos, so every field write must
        // sit between the two calls. Passing false to writeParcelable leaves a null account out of
        // the parcel instead of writing a null marker.
        int beginPos = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(parcel, 2, this.account, flags, false);
        SafeParcelWriter.writeInt(parcel, 3, this.mode);
        SafeParcelWriter.writeParcelable(parcel, 4, this.signInAccount, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, beginPos);
    }
}
