package com.ralvatec.werewolf;

import android.util.Log;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ByteArrayEncoder extends ProtocolEncoderAdapter  {
    private final Charset charset;
    public ByteArrayEncoder(Charset charset) {
        this.charset=charset;
    }
    @Override
    public void encode(IoSession session, Object message,
                       ProtocolEncoderOutput out) throws Exception {
        Log.i("recordvoice","直接将数据发出去 : " + message.toString());
        SocketMessage m = (SocketMessage) message;
        // Only the body is written. No header, type, length or tail is added, unlike the frame
        // ByteArrayDecoder reads.
        IoBuffer buffer = IoBuffer.allocate(100).setAutoExpand(true);
        // Byte order has no effect on put(byte[]).
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(m.getBody());
        // flip() makes the buffer cover exactly the body bytes just written.
        buffer.flip();
        out.write(buffer);
    }
}
