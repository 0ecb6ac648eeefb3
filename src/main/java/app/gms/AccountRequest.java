package app.gms;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class AccountRequest extends v3.a_2 {
    public static final Parcelable.Creator<AccountRequest>
            CREATOR = (Parcelable.Creator) new AccountRequestCreator();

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
        // Public callers always write versionCode 2.
        this(2, account, mode, signInAccount);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int beginPos = v3.c_2.a(parcel);
        v3.c_2.k(parcel, 1, this.versionCode);
        v3.c_2.p(parcel, 2, this.account, flags, false);
        v3.c_2.k(parcel, 3, this.mode);
        v3.c_2.p(parcel, 4, this.signInAccount, flags, false);
        v3.c_2.b(parcel, beginPos);
    }
}
