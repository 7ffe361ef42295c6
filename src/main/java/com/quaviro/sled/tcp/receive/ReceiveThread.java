/*
 * Reads the socket stream on its own thread and rebuilds packages from the bytes. Each chunk is
 * appended to buffer; receive parses a three-byte header (command, operate code, content count),
 * after an optional start byte, then feeds the rest to a ReceivePackage, with state remembering
 * where parsing stopped between chunks. Used bytes are dropped from buffer and the rest is parsed
 * again, so several packages in one chunk are all handled. A finished package goes to
 * receivePackage, which here only logs; a read error or end of stream ends the loop and calls
 * onError.
 */
package com.quaviro.sled.tcp.receive;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.tcp.Client;
import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.send.SendPackage;
import com.quaviro.sled.util.LogPrint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ReceiveThread extends Thread{
    public ReceiveThread(Client client, InputStream in){
        super(null, null, "ReceiveThread");
        this.client = client;
        this.in = in;
    }

    public void stopRun(){
        isRunning = false;
    }

    /**
     * Volatile so that stopRun from another thread is seen by the loop, which still only checks it
     * after a read returns.
     */
    protected volatile boolean isRunning = true;
    protected State state = State.ReadStart;
    protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    protected ReceivePackage currentPkg;

    protected Client client;

    protected InputStream in;


    @Override
    public void run() {
        super.run();
        try {
            byte[] buffer = new byte[512];
            while (isRunning) {
                int count = in.read(buffer, 0, buffer.length);
                if(count == -1){
                    // End of stream is treated as an error so that onError runs.
                    throw new Exception("socket InputStream read -1.");
                }
                receive(buffer, 0, count);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            onError(e);
        }
    }

    public void receive(byte[] data, int offset, int len) throws Throwable {
        buffer.write(data, offset, len);
        buffer.flush();

        int point = 0;
        byte[] tmpBuffer = buffer.toByteArray();

        // The header is parsed only with at least 4 bytes buffered, enough for a start byte plus
        // three header bytes; without a start byte the same three fields are read from the first
        // three bytes.
        if(state == State.ReadStart && tmpBuffer.length - point >= 4){
            // skip the package start byte
            if(tmpBuffer[point] == SendPackage.START_BYTE){
                point ++;
            }

            byte cmd = tmpBuffer[point];
            point ++;
            byte opt = tmpBuffer[point];
            point ++;
            byte dataCount = tmpBuffer[point];
            point ++;
            currentPkg = new ReceivePackage(cmd, opt);
            // A package with no contents is complete at once.
            if(dataCount == 0){
                currentPkg.setState(ReceivePackage.ReceiveState.End);
                state = State.ReadEnd;
            }else{
                DataContent[] dataContents = new DataContent[dataCount];
                currentPkg.setDataContents(dataContents);
                state = State.ReadData;
            }
        }

        if(state == State.ReadData){
            // Everything after the header is offered to the package, which reports back only the
            // bytes it used.
            byte[] pkgData = new byte[tmpBuffer.length - point];
            System.arraycopy(tmpBuffer, point, pkgData, 0, pkgData.length);
            point += currentPkg.receive(pkgData);
            if(currentPkg.isFinish()){
                state = State.ReadEnd;
            }
        }

        if(state == State.ReadEnd){
            if(currentPkg.isFinish()){
                receivePackage(currentPkg);
                currentPkg = null;
            }
            state = State.ReadStart;
        }

        // After buffer.reset the unused bytes are passed back through receive, which appends them
        // again and goes on from the current state; when point is 0 the bytes stay buffered until
        // the next chunk arrives.
        if(point > 0){
            buffer.reset();
            int residueLen = tmpBuffer.length - point;
            if(residueLen > 0){
                receive(tmpBuffer, point, residueLen);
            }
        }
    }

    protected void receivePackage(ReceivePackage pkg){
        if(ATCompileUtil.LOG_PRINT_ENABLED){
            String data = null;
            try {
                if(pkg.getDataCount() > 0)
                    data = new String(pkg.getDataContents()[0].getData());
                String log = String.format("接收 -> cmd:%s,opt:%s,data:%s", pkg.getCommandCode(), pkg.getOperateCode(), data);
                LogPrint.debug("TCP", log);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void onError(Throwable throwable){}

    public enum State{
        ReadStart,
        ReadData,
        ReadEnd,
    }
}
