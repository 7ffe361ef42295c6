/* Stand-in for a Huawei container-ROM system service interface (not in android-all): the AIDL
 * shape (Stub.asInterface and a binder proxy) for the calls ContainerVpSwitchExt makes. */
package android.os;

/**
 * Declares five calls on a system service and the binder plumbing for them: asInterface gives null
 * for a null binder, the local object when one is attached under the descriptor, and otherwise a
 * proxy whose calls each send only the interface token, rethrow any exception in the reply, and
 * for the two queries read one int, nonzero meaning true for isWorkingSystem.
 */
public interface IContainerVpSwitchService extends IInterface {
    void switchVpByForce() throws RemoteException;

    void switchVpForbidden() throws RemoteException;

    void switchVpForbiddenRelieve() throws RemoteException;

    boolean isWorkingSystem() throws RemoteException;

    int isVpActive() throws RemoteException;

    abstract class Stub extends Binder implements IContainerVpSwitchService {
        static final String DESCRIPTOR = "android.os.IContainerVpSwitchService";
        static final int TRANSACTION_switchVpByForce = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_switchVpForbidden = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_switchVpForbiddenRelieve = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isWorkingSystem = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isVpActive = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** null when the service is not registered on this device. */
        public static IContainerVpSwitchService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IContainerVpSwitchService)
                return (IContainerVpSwitchService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IContainerVpSwitchService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void switchVpByForce() throws RemoteException {
                call(TRANSACTION_switchVpByForce).recycle();
            }

            @Override
            public void switchVpForbidden() throws RemoteException {
                call(TRANSACTION_switchVpForbidden).recycle();
            }

            @Override
            public void switchVpForbiddenRelieve() throws RemoteException {
                call(TRANSACTION_switchVpForbiddenRelieve).recycle();
            }

            @Override
            public boolean isWorkingSystem() throws RemoteException {
                Parcel reply = call(TRANSACTION_isWorkingSystem);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int isVpActive() throws RemoteException {
                Parcel reply = call(TRANSACTION_isVpActive);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
