/*
 * Lets the app ask the encryption plug-in, over a binder, to initialise and to encrypt or decrypt
 * text and media. On the caller's side a Proxy writes the interface token and the arguments into a
 * Parcel and sends one blocking transaction per call. In the plug-in's process Stub.onTransact
 * checks the token, reads the values back in the same order, runs the matching method and writes
 * back a String or nothing. Each text and media call starts with the int talkWithType and the
 * string talkWithId, followed by the text or the file paths.
 */
package com.quaviro.sled.plugin.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the "msg_encryptor" plug-in (published as "MsgEncryptor"), fetched by
 * MsgEncryptorPlugin: encrypts chat text per conversation and media files with their own key.
 * Written in the form the aidl tool gives: Stub is the plug-in side, Stub.asInterface wraps a
 * binder fetched from the plug-in (a local object directly, a remote one through Proxy).
 */
public interface MsgEncryptApi extends IInterface {

    /** Prepares the logged-in user's keys (registration, session with the key server); called before each connect of the link. */
    void init() throws RemoteException;

    /**
     * The result is the String the plug-in writes after the no-exception header; a null result
     * arrives as null.
     */
    String encryptText(int talkWithType, String talkWithId, String text) throws RemoteException;

    String decryptText(int talkWithType, String talkWithId, String cipherText) throws RemoteException;

    /**
     * Only the two path strings go into the parcel, not the file contents; the returned String is
     * read after the header, like the text results.
     */
    String encryptMedia(int talkWithType, String talkWithId, String srcPath, String destPath) throws RemoteException;

    /**
     * Takes cipherKey as a fifth string and returns nothing, so a failure reaches the caller only
     * as an exception from transact or readException.
     */
    void decryptMedia(int talkWithType, String talkWithId, String srcPath, String destPath, String cipherKey) throws RemoteException;

    abstract class Stub extends Binder implements MsgEncryptApi {
        private static final String DESCRIPTOR = "com.quaviro.sled.plugin.aidl.MsgEncryptApi";

        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1: encryptText is 1, decryptText 2,
         * encryptMedia 3 and decryptMedia 4.
         */
        static final int TRANSACTION_encryptText = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_decryptText = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_encryptMedia = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_decryptMedia = IBinder.FIRST_CALL_TRANSACTION + 3;
        /**
         * init is 5 even though it is declared first, because the code, not the declaration order,
         * identifies a call on the wire; keep these numbers identical on both sides.
         */
        static final int TRANSACTION_init = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface can return it directly
            // within one process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder.
         */
        public static MsgEncryptApi asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // Returns the registered Stub only for a binder in this process; a remote binder
            // yields null and gets a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MsgEncryptApi)
                return (MsgEncryptApi) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_encryptText: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int talkWithType is read first and then the two strings, mirroring
                    // Proxy.encryptText; reading in another order would mix up the id and the
                    // text.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _result = encryptText(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The String result follows the header, matching readException and then
                    // readString in Proxy.encryptText.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_decryptText: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _result = decryptText(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_encryptMedia: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    // The four arguments are read as the int followed by talkWithId, srcPath and
                    // destPath, and the returned String is written after the header.
                    String _result = encryptMedia(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_decryptMedia: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    // decryptMedia has no result, so only the no-exception header goes into the
                    // reply.
                    decryptMedia(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_init: {
                    data.enforceInterface(DESCRIPTOR);
                    // init takes no arguments: after the token check it runs, and the reply holds
                    // only the header.
                    init();
                    reply.writeNoException();
                    return true;
                }
            }
            // Other codes go to Binder.onTransact, which returns false for any it does not handle
            // itself.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements MsgEncryptApi {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String encryptText(int talkWithType, String talkWithId, String text) throws RemoteException {
                // Parcels come from a shared pool; the finally block returns both even when
                // transact throws a RemoteException.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(talkWithType);
                    data.writeString(talkWithId);
                    data.writeString(text);
                    // A two-way call with flags 0, so the thread waits until the plug-in's
                    // encryptText has returned or thrown.
                    remote.transact(Stub.TRANSACTION_encryptText, data, reply, 0);
                    // Rethrows an exception the plug-in side wrote into the reply; it has to run
                    // before readString, because the result sits behind the header.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String decryptText(int talkWithType, String talkWithId, String cipherText) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(talkWithType);
                    data.writeString(talkWithId);
                    data.writeString(cipherText);
                    remote.transact(Stub.TRANSACTION_decryptText, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String encryptMedia(int talkWithType, String talkWithId, String srcPath, String destPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(talkWithType);
                    data.writeString(talkWithId);
                    data.writeString(srcPath);
                    data.writeString(destPath);
                    remote.transact(Stub.TRANSACTION_encryptMedia, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void decryptMedia(int talkWithType, String talkWithId, String srcPath, String destPath, String cipherKey) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(talkWithType);
                    data.writeString(talkWithId);
                    data.writeString(srcPath);
                    data.writeString(destPath);
                    data.writeString(cipherKey);
                    remote.transact(Stub.TRANSACTION_decryptMedia, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void init() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Also a blocking call: the caller waits until the plug-in's init has returned
                    // or thrown, and any exception it wrote is rethrown by readException.
                    remote.transact(Stub.TRANSACTION_init, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
