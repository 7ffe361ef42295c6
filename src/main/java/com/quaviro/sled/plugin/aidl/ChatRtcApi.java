/*
 * Carries the thirteen calls of the call plug-in across a binder. On the caller's side a Proxy
 * writes the interface token and the arguments into a Parcel, sends them under a fixed transaction
 * code and reads the reply. In the plug-in's process Stub.onTransact checks the token, reads the
 * same values back in the same order, calls the matching abstract method and writes the outcome.
 * Both ends must agree on the descriptor string, the transaction numbers, and the order and type
 * of every value. Twelve calls return nothing; getCallState alone brings a value back.
 */
package com.quaviro.sled.plugin.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the "chat_rtc" plug-in (video and voice calls), fetched by ChatRtcPlugin.
 * getCallState answers one of ChatRtcPlugin.STATE_*.
 * Written in the form the aidl tool gives: Stub is the plug-in side, Stub.asInterface wraps a
 * binder fetched from the plug-in (a local object directly, a remote one through Proxy).
 */
public interface ChatRtcApi extends IInterface {

    /**
     * Sends msgId and then invatie as two strings, and the plug-in side reads them back in that
     * order, so swapping the order at one end only would silently exchange the two values.
     */
    void receiveVideoCallInvite(String msgId, String invatie) throws RemoteException;

    /**
     * Three strings in the order msgId, toId, res; a null argument arrives as null, because
     * Parcel.writeString and readString keep null.
     */
    void receiveVideoCallRepAgree(String msgId, String toId, String res) throws RemoteException;

    /**
     * noInterest crosses the binder as an int, 1 for true and 0 for false, and the receiving side
     * takes any nonzero int as true.
     */
    void receiveVideoCallRepReject(String msgId, String toId, boolean noInterest) throws RemoteException;

    /**
     * For example, forceMuteSomeOne("r1", "m7", true) puts the token, "r1", "m7" and 1 into the
     * parcel under FIRST_CALL_TRANSACTION + 3. onTransact reads "r1" and "m7", finds 1 != 0 and
     * calls the plug-in's forceMuteSomeOne with true.
     */
    void forceMuteSomeOne(String roomId, String memberId, boolean mute) throws RemoteException;

    /**
     * Has the same wire shape as forceMuteSomeOne, two strings and a flag, so its transaction code
     * is the only thing that tells the two apart on the plug-in side.
     */
    void forceJustLookSomeOne(String roomId, String memberId, boolean mute) throws RemoteException;

    /**
     * outRoom and endSession both send just two strings, memberId and then objId, and differ only
     * in their transaction code.
     */
    void outRoom(String memberId, String objId) throws RemoteException;

    /**
     * setCameraOpen and setSpeakOpen share one wire shape: two strings followed by memberCa as an
     * int 1 or 0.
     */
    void setCameraOpen(String memberId, String objId, boolean memberCa) throws RemoteException;

    void setSpeakOpen(String memberId, String objId, boolean memberCa) throws RemoteException;

    void endSession(String memberId, String objId) throws RemoteException;

    void receiveVoiceCallInvite(String msgId, String invatie) throws RemoteException;

    void receiveVoiceCallRepAgree(String msgId, String toId, String res) throws RemoteException;

    void receiveVoiceCallRepReject(String msgId, String toId, boolean noInterest) throws RemoteException;

    /**
     * The int travels after the no-exception header in the reply; when the binder call fails, a
     * RemoteException is thrown and no value is returned.
     */
    int getCallState() throws RemoteException;

    /**
     * Base for the plug-in's implementation: a subclass supplies the thirteen methods and
     * onTransact dispatches to them. Calls from another process run on one of that process's
     * binder threads, so an implementation may be entered by several threads at once.
     */
    abstract class Stub extends Binder implements ChatRtcApi {
        /**
         * Interface token: Proxy writes it first in every request, enforceInterface checks it,
         * attachInterface registers it and INTERFACE_TRANSACTION returns it. It must be the same
         * string in the caller's build and the plug-in's build.
         */
        private static final String DESCRIPTOR = "com.quaviro.sled.plugin.aidl.ChatRtcApi";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, which is 1, so receiveVideoCallInvite is 1
         * and getCallState (+ 12) is 13. These numbers are the wire contract: renumbering or
         * inserting one here without the same change on the plug-in side sends calls to the wrong
         * method.
         */
        static final int TRANSACTION_receiveVideoCallInvite = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_receiveVideoCallRepAgree = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_receiveVideoCallRepReject = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_forceMuteSomeOne = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_forceJustLookSomeOne = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_outRoom = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setCameraOpen = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setSpeakOpen = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_endSession = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_receiveVoiceCallInvite = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_receiveVoiceCallRepAgree = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_receiveVoiceCallRepReject = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getCallState = IBinder.FIRST_CALL_TRANSACTION + 12;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // hand it back directly when the caller and the plug-in share a process, so no parcels
            // are used.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder.
         */
        public static ChatRtcApi asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // queryLocalInterface returns the Stub registered by attachInterface only when the
            // binder lives in this process; for a remote binder it returns null and the code falls
            // through to a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ChatRtcApi)
                return (ChatRtcApi) local;
            // A new Proxy is made on every call. It holds only the binder, so two wrappers of the
            // same binder behave the same.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so asBinder on a local object returns the same object
            // that asInterface would accept again.
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, as used by
                // IBinder.getInterfaceDescriptor from the other side, without any token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_receiveVideoCallInvite: {
                    // enforceInterface reads the token and throws SecurityException when it
                    // differs from DESCRIPTOR, so a parcel built for another interface never
                    // reaches the method. The reads that follow must keep Proxy's write order.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    receiveVideoCallInvite(_arg0, _arg1);
                    // Writes the header that Proxy's readException expects. If the method throws,
                    // this line is skipped and the exception leaves onTransact.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_receiveVideoCallRepAgree: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // The three strings arrive as msgId, toId, res, the same order in which
                    // Proxy.receiveVideoCallRepAgree writes them.
                    receiveVideoCallRepAgree(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_receiveVideoCallRepReject: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // Booleans arrive as ints, and the comparison with 0 makes any nonzero value
                    // true.
                    boolean _arg2 = data.readInt() != 0;
                    receiveVideoCallRepReject(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forceMuteSomeOne: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    forceMuteSomeOne(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forceJustLookSomeOne: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    forceJustLookSomeOne(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_outRoom: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // outRoom and endSession read identical arguments, so only the case label
                    // decides which of the two runs.
                    outRoom(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCameraOpen: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    setCameraOpen(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSpeakOpen: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    setSpeakOpen(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_endSession: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    endSession(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_receiveVoiceCallInvite: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    receiveVoiceCallInvite(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_receiveVoiceCallRepAgree: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    receiveVoiceCallRepAgree(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_receiveVoiceCallRepReject: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _arg2 = data.readInt() != 0;
                    receiveVoiceCallRepReject(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCallState: {
                    data.enforceInterface(DESCRIPTOR);
                    // getCallState is called after the token check, because it has no arguments to
                    // read.
                    int _result = getCallState();
                    reply.writeNoException();
                    // The result must come after the no-exception header, because
                    // Proxy.getCallState calls readException before readInt.
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Codes not listed above go to Binder.onTransact, which handles the framework's own
            // codes and returns false for any other.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller-side implementation used when the binder belongs to another process. Each method
         * turns its arguments into one synchronous transaction and turns the reply back into a
         * return value or an exception.
         */
        private static class Proxy implements ChatRtcApi {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the Proxy, so asBinder on a wrapper gives back
                // what asInterface was given.
                return remote;
            }

            @Override
            public void receiveVideoCallInvite(String msgId, String invatie) throws RemoteException {
                // Parcel.obtain takes parcels from a shared pool. The finally block recycles both
                // even when transact throws, for example a RemoteException when the plug-in's
                // process has died.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, because the Stub's enforceInterface reads
                    // it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msgId);
                    data.writeString(invatie);
                    // Flags 0 makes a two-way call: this thread blocks until the plug-in's
                    // onTransact has returned, so a slow plug-in stalls the caller.
                    remote.transact(Stub.TRANSACTION_receiveVideoCallInvite, data, reply, 0);
                    // readException rethrows any exception the plug-in side wrote into the reply
                    // in place of the no-exception header, and returns normally otherwise.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void receiveVideoCallRepAgree(String msgId, String toId, String res) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msgId);
                    data.writeString(toId);
                    data.writeString(res);
                    remote.transact(Stub.TRANSACTION_receiveVideoCallRepAgree, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void receiveVideoCallRepReject(String msgId, String toId, boolean noInterest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msgId);
                    data.writeString(toId);
                    // true is written as 1 and false as 0, which matches the != 0 test in
                    // onTransact.
                    data.writeInt(noInterest ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_receiveVideoCallRepReject, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void forceMuteSomeOne(String roomId, String memberId, boolean mute) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(roomId);
                    data.writeString(memberId);
                    data.writeInt(mute ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_forceMuteSomeOne, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void forceJustLookSomeOne(String roomId, String memberId, boolean mute) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(roomId);
                    data.writeString(memberId);
                    data.writeInt(mute ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_forceJustLookSomeOne, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void outRoom(String memberId, String objId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(memberId);
                    data.writeString(objId);
                    remote.transact(Stub.TRANSACTION_outRoom, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setCameraOpen(String memberId, String objId, boolean memberCa) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(memberId);
                    data.writeString(objId);
                    data.writeInt(memberCa ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setCameraOpen, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSpeakOpen(String memberId, String objId, boolean memberCa) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(memberId);
                    data.writeString(objId);
                    data.writeInt(memberCa ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setSpeakOpen, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void endSession(String memberId, String objId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(memberId);
                    data.writeString(objId);
                    remote.transact(Stub.TRANSACTION_endSession, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void receiveVoiceCallInvite(String msgId, String invatie) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msgId);
                    data.writeString(invatie);
                    remote.transact(Stub.TRANSACTION_receiveVoiceCallInvite, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void receiveVoiceCallRepAgree(String msgId, String toId, String res) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msgId);
                    data.writeString(toId);
                    data.writeString(res);
                    remote.transact(Stub.TRANSACTION_receiveVoiceCallRepAgree, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void receiveVoiceCallRepReject(String msgId, String toId, boolean noInterest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msgId);
                    data.writeString(toId);
                    data.writeInt(noInterest ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_receiveVoiceCallRepReject, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCallState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, because this call has no arguments.
                    remote.transact(Stub.TRANSACTION_getCallState, data, reply, 0);
                    reply.readException();
                    // Read only after readException, because the int sits behind the header in the
                    // reply; the finally block then recycles both parcels once readInt has
                    // produced the value.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
