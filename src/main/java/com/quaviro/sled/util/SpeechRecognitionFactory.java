/*
 * Binder interface through which the speech plug-in reports two class names. Stub is the service
 * side: onTransact reads the interface token, calls the matching method and writes no-exception
 * plus the string. Proxy is the client side: each method sends an empty request with the token and
 * reads the reply string. asInterface picks between them, returning the local Stub when the binder
 * lives in this process and a Proxy otherwise.
 */
package com.quaviro.sled.util;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the "speech_recognition" plug-in, fetched by ISpeechAssistant and IVoiceToTextConverter:
 * it names the plug-in's implementation classes, which are then loaded through the plug-in's class loader.
 * Written in the form the aidl tool gives, like com.quaviro.sled.plugin.aidl.
 */
public interface SpeechRecognitionFactory extends IInterface {

    String getSpeechAssistantClassName() throws RemoteException;

    String getVoiceToTextConverterClassName() throws RemoteException;

    abstract class Stub extends Binder implements SpeechRecognitionFactory {
        /**
         * Both sides must use this exact text, since it is the token checked on every call and the
         * key asInterface looks up.
         */
        private static final String DESCRIPTOR = "com.quaviro.sled.util.SpeechRecognitionFactory";
        /**
         * The two codes must match on both sides; the second is one past the first.
         */
        static final int TRANSACTION_getSpeechAssistantClassName = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getVoiceToTextConverterClassName = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface in the same process get it
            // back without parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static SpeechRecognitionFactory asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // A local object is returned as it is; any other binder is wrapped in a Proxy that
            // sends calls across processes.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SpeechRecognitionFactory)
                return (SpeechRecognitionFactory) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the system's interface query with the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_getSpeechAssistantClassName || code == TRANSACTION_getVoiceToTextConverterClassName) {
                // Rejects a call whose token, written by Proxy.call, is not this descriptor.
                data.enforceInterface(DESCRIPTOR);
                String result = code == TRANSACTION_getSpeechAssistantClassName ? getSpeechAssistantClassName() : getVoiceToTextConverterClassName();
                // The no-exception marker must come before the string, because Proxy.call runs
                // readException before readString.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements SpeechRecognitionFactory {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getSpeechAssistantClassName() throws RemoteException {
                return call(TRANSACTION_getSpeechAssistantClassName);
            }

            @Override
            public String getVoiceToTextConverterClassName() throws RemoteException {
                return call(TRANSACTION_getVoiceToTextConverterClassName);
            }

            /**
             * Both methods take no arguments and return one string, so one helper serves both
             * transactions.
             */
            private String call(int transaction) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(transaction, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
