package com.quaviro.sled.tcp;

import com.quaviro.sled.tcp.receive.ReceivePackage;
import com.quaviro.sled.tcp.receive.ReceiveThread;
import com.quaviro.sled.tcp.send.SendPackage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A plain TCP client for the link protocol (address "host:port"). One worker thread connects,
 * writes the queued packages when they are due and gives up on those whose tries ran out; a
 * receive thread parses incoming frames and hands them to receivePackage. After an error the
 * socket is dropped and the worker connects again, waiting longer after each failed attempt.
 */
public abstract class Client<T extends SendPackage> {
    public static final int CONNECT_TIMEOUT = 15 * 1000;
    protected static final long LOOP_INTERVAL = 1000;
    protected static final long MIN_RECONNECT_DELAY = 3 * 1000;
    protected static final long MAX_RECONNECT_DELAY = 60 * 1000;

    protected final List<T> pkgList = new ArrayList<>();
    protected volatile State clientState = State.UnConnect;
    protected volatile boolean running = false;
    protected Thread workThread;
    protected Socket socket;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected ReceiveThread receiveThread;
    protected final Object waitLock = new Object();
    protected long nextConnectTime = 0;
    protected long reconnectDelay = MIN_RECONNECT_DELAY;

    /** Starts the worker thread. A second call does nothing. */
    public synchronized void start() {
        if (running) return;
        running = true;
        changeState(State.UnConnect);
        workThread = new Thread("LinkClient") {
            @Override
            public void run() {
                while (running) {
                    try {
                        doOnce();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    synchronized (waitLock) {
                        try {
                            waitLock.wait(LOOP_INTERVAL);
                        } catch (InterruptedException e) {
                            // woken up by stopRun
                        }
                    }
                }
                closeSocket();
            }
        };
        workThread.start();
    }

    /** Ends the worker and closes the connection. Queued packages are dropped. */
    public void stopRun() {
        running = false;
        changeState(State.Stop);
        closeSocket();
        synchronized (pkgList) {
            pkgList.clear();
        }
        wakeUp();
    }

    public boolean isRunning() {
        return running;
    }

    /** Drops the connection; the worker connects again on its next pass. */
    public void reconnect() {
        closeSocket();
        nextConnectTime = 0;
        if (clientState != State.Stop)
            changeState(State.UnConnect);
        wakeUp();
    }

    public State getClientState() {
        return clientState;
    }

    protected void changeState(State state) {
        clientState = state;
    }

    /** One pass of the worker: connect when needed, then write what is due. */
    protected void doOnce() throws Exception {
        if (clientState == State.Stop) {
            closeSocket();
            synchronized (pkgList) {
                pkgList.clear();
            }
            return;
        }
        if (clientState == State.UnConnect) {
            if (System.currentTimeMillis() < nextConnectTime) return;
            doConnect();
        }
        if (clientState != State.Connected) return;

        List<T> dueList = new ArrayList<>();
        List<T> failList = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (pkgList) {
            for (T pkg : pkgList) {
                if (pkg.getState() != SendPackage.State.Sending) continue;
                if (!pkg.isSendTime(now)) continue;
                if (pkg.isTryOut()) failList.add(pkg);
                else dueList.add(pkg);
            }
        }
        boolean linkSuspect = false;
        for (T pkg : failList) {
            linkSuspect |= pkg.isNeedReceipt();
            sendFail(pkg);
        }
        for (T pkg : dueList) {
            if (clientState != State.Connected) break;
            try {
                outStreamWrite(pkg);
            } catch (Throwable e) {
                onError(e);
                return;
            }
        }
        // Packages that went unanswered for all their tries mean the link no longer carries
        // anything: connect again.
        if (linkSuspect && clientState == State.Connected) {
            reconnect();
        }
    }

    /** Connects unless already connected or connecting. */
    protected void doConnect() throws Exception {
        changeState(State.Connecting);
        try {
            doConnectCore();
            // Everything still queued goes out on the new connection right away.
            synchronized (pkgList) {
                for (T pkg : pkgList) {
                    pkg.setLastSendTime(0);
                }
            }
            reconnectDelay = MIN_RECONNECT_DELAY;
            changeState(State.Connected);
            wakeUp();
        } catch (Throwable e) {
            onError(e);
        }
    }

    /** Opens the socket and starts reading. Subclasses queue their handshake after this. */
    protected void doConnectCore() throws Exception {
        closeSocket();
        String uri = getServerUri();
        if (uri == null || uri.trim().length() == 0)
            throw new Exception("link server address is empty");
        uri = uri.trim();
        int schemeIndex = uri.indexOf("://");
        if (schemeIndex >= 0) uri = uri.substring(schemeIndex + 3);
        uri = uri.replace('\uff1a', ':');
        int portIndex = uri.lastIndexOf(':');
        if (portIndex <= 0)
            throw new Exception("link server address has no port: " + uri);
        String host = uri.substring(0, portIndex);
        String portText = uri.substring(portIndex + 1);
        int slash = portText.indexOf('/');
        if (slash >= 0) portText = portText.substring(0, slash);
        int port = Integer.parseInt(portText.trim());

        Socket newSocket = new Socket();
        newSocket.setKeepAlive(true);
        newSocket.setTcpNoDelay(true);
        newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        socket = newSocket;
        inputStream = newSocket.getInputStream();
        outputStream = newSocket.getOutputStream();
        final Socket threadSocket = newSocket;
        receiveThread = new ReceiveThread(this, inputStream) {
            @Override
            protected void receivePackage(ReceivePackage pkg) {
                super.receivePackage(pkg);
                Client.this.receivePackage(pkg);
            }

            @Override
            protected void onError(Throwable throwable) {
                // Errors of a socket already replaced or closed on purpose are not reported.
                if (threadSocket == socket && isRunning)
                    Client.this.onError(throwable);
            }
        };
        receiveThread.start();
    }

    protected abstract String getServerUri();

    /**
     * Queues a package to go out on the next pass (a package already queued, such as the heartbeat, is not added
     * twice but goes out now).
     */
    public void sendPackage(T pkg) {
        if (pkg == null) return;
        synchronized (pkgList) {
            if (pkg.getState() != SendPackage.State.Sending) pkg.setState(SendPackage.State.Sending);
            pkg.setLastSendTime(0);
            if (!pkgList.contains(pkg)) pkgList.add(pkg);
        }
        wakeUp();
    }

    /** Completes a package: it leaves the queue and its success runs. */
    public void sendSuccess(T pkg) {
        synchronized (pkgList) {
            pkgList.remove(pkg);
        }
        pkg.doSuccess();
    }

    /** Gives up on a package: it leaves the queue and its fail runs. */
    public void sendFail(T pkg) {
        synchronized (pkgList) {
            pkgList.remove(pkg);
        }
        pkg.doFail();
    }

    protected void outStreamWrite(T sendPackage) throws Exception {
        OutputStream out = outputStream;
        if (out == null) throw new Exception("link is not connected");
        byte[] data = sendPackage.pack();
        // The try is counted before the write: the answer can arrive before the write returns.
        sendPackage.setLastSendTime(System.currentTimeMillis());
        if (sendPackage.isNeedReceipt())
            sendPackage.setTryCount(sendPackage.getTryCount() + 1);
        synchronized (this) {
            out.write(data);
            out.flush();
        }
        if (!sendPackage.isNeedReceipt())
            sendSuccess(sendPackage);
    }

    /** Called for every complete incoming frame, on the receive thread. */
    protected void receivePackage(ReceivePackage pkg) {
    }

    /** A read, write or connect error: the socket is dropped and a reconnect is scheduled. */
    protected void onError(Throwable e) {
        closeSocket();
        nextConnectTime = System.currentTimeMillis() + reconnectDelay;
        reconnectDelay = Math.min(reconnectDelay * 2, MAX_RECONNECT_DELAY);
        if (clientState != State.Stop)
            changeState(State.UnConnect);
    }

    protected void closeSocket() {
        ReceiveThread thread = receiveThread;
        receiveThread = null;
        if (thread != null) thread.stopRun();
        Socket s = socket;
        socket = null;
        inputStream = null;
        outputStream = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    protected void wakeUp() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    public enum State {
        UnConnect,
        Connecting,
        Connected,
        Stop
    }
}
