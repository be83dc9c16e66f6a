/*
 * Writes a Date as the bytes of its text from an English-locale SimpleDateFormat and parses such
 * text back. Both directions build the formatter the same way, so what serialize produces is what
 * deserialize expects.
 */
package com.newland.me.codec;

import com.newland.mtypex.codec.Serializer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期编解码器
 */

public class DateCodec implements Serializer {

    @Override
    public byte[] serialize(Object obj) throws Exception {
        if(!(obj instanceof Date)){
            throw new IllegalArgumentException("DateSerializer not support type:"+obj.getClass());
        }
        Date d = (Date)obj;
        SimpleDateFormat sdf = new SimpleDateFormat("",Locale.ENGLISH);
        return sdf.format(d).getBytes();
    }

    @Override
    public Object deserialize(byte[] data, int offset, int len) throws Exception {
        // Only a 14-byte slice is accepted. It is copied out from offset, so the bytes may sit
        // inside a larger buffer.
        if(len!=14){
            throw new IllegalArgumentException("len should be 14");
        }
        byte[] d = new byte[len];
        System.arraycopy(data, offset, d,0,len);
        SimpleDateFormat sdf = new SimpleDateFormat("",Locale.ENGLISH);
        return sdf.parse(new String(d));
    }
}
