package com.ralvatec.werewolf;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec of the download socket: SocketMessage out through ByteArrayEncoder, file-server frames in
 * through ByteArrayDecoder. The encoder keeps no state and is shared; each session gets a decoder
 * of its own.
 */
public class ByteArrayCodecFactory implements ProtocolCodecFactory {
    private final Charset charset;
    private final ByteArrayEncoder encoder;

    public ByteArrayCodecFactory(Charset charset) {
        this.charset = charset;
        this.encoder = new ByteArrayEncoder(charset);
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return new ByteArrayDecoder(charset);
    }
}
