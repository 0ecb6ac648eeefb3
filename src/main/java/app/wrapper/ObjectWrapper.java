package app.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import app.binder.BaseBinderStub;

public interface ObjectWrapper extends IInterface {
    
    /**
     * Lớp Stub trừu tượng của ObjectWrapper.
     * Triển khai giao diện ObjectWrapper và kế thừa lớp BaseBinderStub.
    */
    public static abstract class Stub extends BaseBinderStub implements ObjectWrapper {
    	
        /**
         * Hàm khởi tạo.
         * Gọi hàm khởi tạo của lớp BaseBinderStub.
        */
        public Stub() {
            // This descriptor must be the same one asInterface queries for below. If the two
            // differ, a same-process binder is never recognised and is always wrapped.
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }
        
    	/**
         * Chuyển IBinder thành ObjectWrapper.
		 *
		 * @param binder IBinder cần chuyển
         * @return ObjectWrapper, hoặc null nếu binder là null.
		 */
        public static ObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder in the same process returns its own ObjectWrapper here, so no proxy is
            // built. Any other binder gets an ObjectWrapperImpl around it.
            final IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (localInterface instanceof ObjectWrapper) {
                return (ObjectWrapper)localInterface;
            }
            return new ObjectWrapperImpl(binder);
        }
    }
}
