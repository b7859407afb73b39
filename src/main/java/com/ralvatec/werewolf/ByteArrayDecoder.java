package com.ralvatec.werewolf;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * A frame is two header bytes, a type byte, a 4-byte length, the body, then OSSConst.packageTail.
 * Returning false after reset() makes MINA wait for more bytes; returning true makes it decode
 * again.
 */
public class ByteArrayDecoder extends CumulativeProtocolDecoder {
    private final Charset charset;
    /**
     * This counts the tail's bytes in the default charset.
     */
    public static int tailLength = OSSConst.packageTail.getBytes().length;
    public ByteArrayDecoder(Charset charset) {
        this.charset=charset;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in,
                               ProtocolDecoderOutput out) throws Exception {
        if(in.remaining()<3){
            return false;
        }
        in.mark();
        byte[] headByte=new byte[3];
        in.get(headByte);
        if(headByte[0]==OSSConst.PACEAGE_HEADER1&&headByte[1]==OSSConst.PACEAGE_HEADER2){
            byte type=headByte[2];
            if(in.remaining()<4){
                in.reset();
                return false;
            }else{
                int length=in.getInt();
                if(length<0){
                    throw new ProtocolDecoderException("Invalid package length: " + length);
                }
                // The long cast keeps length + tailLength from overflowing when length is near
                // Integer.MAX_VALUE.
                if(in.remaining()<((long)length+tailLength)){
                    in.reset();
                    return false;
                }else{
                    byte[] b=new byte[length];
                    in.get(b, 0, length);
                    SocketMessage currMessage=new SocketMessage();
                    currMessage.setType(type);
                    currMessage.setBody(b);
                    out.write(currMessage);
                    // 跳过包尾
                    byte[] tailByte=new byte[tailLength];
                    in.get(tailByte);
                    if (in.remaining() >= 3) {
                        //记录是由于一次性接收到了过多数据，造成重复调用
                        return true;
                    }
                    return false;
                }
            }
        }else{
            return false;
        }
    }

    /**
     * This reads big-endian, so {0, 0, 1, 2} gives 258.
     */
    public static int byte2int(byte[] res) {
        int targets = 0;
        for(int i=0;i<4;i++){
            targets+=(res[i] & 0xff) << ((3-i) * 8);
        }
        return targets;
    }
}
