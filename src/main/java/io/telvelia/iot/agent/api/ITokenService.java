/*
 * Defines a Binder IPC contract with three calls: an asynchronous token request that hands a
 * callback binder to the service, and two synchronous string queries. Stub is the service side: it
 * decodes incoming transactions by code, checks the interface token, calls the abstract methods
 * and writes the reply. Proxy is the client side: it writes the interface token and arguments into
 * a parcel, transacts on the remote binder, and reads back any exception and the string result.
 * asInterface chooses between a local object and a Proxy, and a process-wide default
 * implementation can take over a call the remote does not handle.
 */
package io.telvelia.iot.agent.api;

public interface ITokenService extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements ITokenService {
        /**
         * Proxy writes this string first in every request parcel, and onTransact checks it with
         * enforceInterface, so both sides must use the same value or the call is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "io.telvelia.iot.agent.api.ITokenService";

        /**
         * Proxy and onTransact both use these codes, so changing one on only one side would send
         * calls to the wrong method.
         */
        static final int TRANSACTION_getToken = 1;
        static final int TRANSACTION_getServerUrl = 2;
        static final int TRANSACTION_getDeviceId = 3;

        /**
         * attachInterface registers this object under the descriptor, so queryLocalInterface in
         * asInterface can return it directly when caller and service share a process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub itself when the binder lives in this
         * process, and otherwise a Proxy that wraps the remote binder so calls go through
         * transact.
         */
        public static ITokenService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ITokenService) {
                return (ITokenService) iin;
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Replies with the descriptor so a caller can learn which interface the binder
                // implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getToken: {
                    data.enforceInterface(descriptor);
                    // The callback arrives as a binder and is wrapped again as an IResultCallback,
                    // so the service reports the token later through it rather than in this reply.
                    IResultCallback callback = IResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.getToken(callback);
                    // This must come before any result, because Proxy calls readException before
                    // readString; for getToken the reply carries nothing else.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getServerUrl: {
                    data.enforceInterface(descriptor);
                    java.lang.String result = this.getServerUrl();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getDeviceId: {
                    data.enforceInterface(descriptor);
                    java.lang.String result = this.getDeviceId();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
            // Any code not listed falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITokenService {
            /**
             * Because this field is static, one fallback is shared by every proxy in the process.
             */
            public static ITokenService sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getToken(IResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which asInterface on the service
                    // side turns back into null.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // transact returns false when the remote did not handle the code. Only in that
                    // case, and only if a default implementation was set, the call is redirected
                    // to it instead of reading the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getToken, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().getToken(callback);
                        return;
                    }
                    // Rethrows here any exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getServerUrl() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getServerUrl, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getServerUrl();
                    }
                    _reply.readException();
                    // The string is read after readException, matching the order in which
                    // onTransact writes them.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getDeviceId() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDeviceId, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDeviceId();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Throws once a non-null implementation has already been stored. Passing null stores
         * nothing and returns false, so a later call is still allowed.
         */
        public static boolean setDefaultImpl(ITokenService impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ITokenService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    void getToken(IResultCallback callback) throws android.os.RemoteException;
    java.lang.String getServerUrl() throws android.os.RemoteException;
    java.lang.String getDeviceId() throws android.os.RemoteException;

    /**
     * A no-op implementation: a token request never invokes its callback, and both queries and
     * asBinder return null.
     */
    class Default implements ITokenService {
        @Override
        public void getToken(IResultCallback callback) throws android.os.RemoteException {
        }
        @Override
        public java.lang.String getServerUrl() throws android.os.RemoteException {
            return null;
        }
        @Override
        public java.lang.String getDeviceId() throws android.os.RemoteException {
            return null;
        }
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
