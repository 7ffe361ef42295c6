/*
 * Collects the data contents of one incoming package from chunks of any size. Each content is a
 * 4-byte length followed by that many bytes; indexPoint tracks which content is being filled and
 * contentPoint how many of its bytes have arrived, and state becomes End once every content is
 * complete. receive returns how many bytes it used so the caller can drop them.
 */
package com.quaviro.sled.tcp.receive;

import com.quaviro.sled.tcp.BitConverter;
import com.quaviro.sled.tcp.DataContent;
import com.quaviro.sled.tcp.DataPackage;

import java.util.Arrays;

public class ReceivePackage extends DataPackage {
    public ReceivePackage(byte commandCode, byte operateCode) {
        super(commandCode, operateCode);
    }

    /**
     * 不完整的包累积下次处理
     */
    public int receive(byte[] data) throws Exception {
        // Already complete: nothing is used.
        if(getDataCount() <= indexPoint){
            state = ReceiveState.End;
            return 0;
        }

        int point = 0;
        DataContent dataContent = getDataContents()[indexPoint];
        if(dataContent == null){
            dataContent = new DataContent();
            getDataContents()[indexPoint] = dataContent;
        }

        // The length prefix is read only when at least 4 bytes are at hand; the array starts no
        // bigger than the bytes already present and grows later.
        if(dataContent.getLength() == -1 && data.length >= 4){
            int len = BitConverter.toInt32(data, point);
            if(len < 0){
                throw new Exception("invalid data length: " + len);
            }
            dataContent.setLength(len);
            dataContent.setData(new byte[Math.min(len, data.length - point - 4)]);
            point += 4;
        }

        // No length yet and fewer than 4 bytes: use nothing and wait for more data.
        if(dataContent.getLength() == -1){
            return point;
        }

        //缺少数据
        int len = Math.min(dataContent.getLength() - contentPoint, data.length - point);
        ensureCapacity(dataContent, contentPoint + len);
        System.arraycopy(data, point, dataContent.getData(), contentPoint, len);
        point += len;
        contentPoint += len;
        if(contentPoint == dataContent.getLength()){
            indexPoint ++;
            contentPoint = 0;
        }

        if(getDataCount() <= indexPoint){
            state = ReceiveState.End;
        }else if(data.length > point){
            //还有数据要处理
            byte[] nextData = new byte[data.length - point];
            System.arraycopy(data, point, nextData, 0, nextData.length);
            // Recursion handles the next content in the same chunk; the bytes it uses are added to
            // this call's count.
            point += receive(nextData);
        }
        return point;
    }

    private static void ensureCapacity(DataContent dataContent, int required){
        byte[] current = dataContent.getData();
        if(current.length < required){
            // Doubles the array but never past the declared length. Example: length 1000, capacity
            // 100, required 150 gives 200.
            int newLength = Math.min(dataContent.getLength(), Math.max(required, current.length * 2));
            dataContent.setData(Arrays.copyOf(current, newLength));
        }
    }

    protected int indexPoint = 0;
    protected int contentPoint = 0;
    protected ReceiveState state = ReceiveState.Start;

    public boolean isFinish(){
        return state == ReceiveState.End;
    }

    public ReceiveState getState() {
        return state;
    }

    public void setState(ReceiveState state) {
        this.state = state;
    }

    public enum ReceiveState{
        Start,
        End
    }
}
