/*
 * Computes a file's MD5 as a 32-character lowercase hex string by memory-mapping the file in
 * read-only regions and feeding each one to a MessageDigest. Any exception is printed and gives
 * null.
 */
package com.cw.bytefly.update_test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class DigestUtils {
    public static String md5Hex(File file) {
        StringBuffer hexStrBuffer = null;
        FileInputStream fInputStream = null;
        try {
            char[] hexDigits =
                {'0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'a', 'b',
                    'c', 'd', 'e', 'f'};

            fInputStream = new FileInputStream(file);
            FileChannel fileChannel = fInputStream.getChannel();
            long length = fileChannel.size();
            // 按不超过 Integer.MAX_VALUE 字节的区段映射文件
            int bufferCount = (int) Math.ceil(length / (double) Integer.MAX_VALUE);
            MappedByteBuffer[] mappedByteBuffers=new MappedByteBuffer[bufferCount];
            long lastLength = Integer.MAX_VALUE;
            long regionCount = 0;
            for(int i= 0;i < bufferCount;i++){
                long realLength = 0;
                long leftLength = length -regionCount;
                // The first region is 2147483647 bytes; for the example the second takes the
                // remaining 852516353.
                if(leftLength >= Integer.MAX_VALUE){
                    realLength = lastLength;
                }else{
                    realLength = leftLength;
                }
                mappedByteBuffers[i] = fileChannel.map(FileChannel.MapMode.READ_ONLY,regionCount,realLength);
                regionCount +=realLength;
                lastLength = realLength;
            }

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            for (int i = 0; i < bufferCount; i++) {//循环计算每个MappedByteBuffer
                messageDigest.update(mappedByteBuffers[i]);
            }

            byte[] bytes = messageDigest.digest();
            int byteArrayLength = bytes.length;
            hexStrBuffer = new StringBuffer(2 * byteArrayLength);
            for (int i = 0; i < byteArrayLength; i++) {
                // Masking before shifting keeps sign extension out of the index: byte 0xA7 gives
                // 'a' then '7'.
                char c0 = hexDigits[(bytes[i] & 0xf0) >> 4];//取字节中高4位的数字转换
                char c1 = hexDigits[bytes[i] & 0xf];//取字节中低4位的数字转换
                hexStrBuffer.append(c0);
                hexStrBuffer.append(c1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fInputStream != null) {
                try {
                    fInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Null only when an exception was thrown before the hex buffer was created.
        return hexStrBuffer == null ? null : hexStrBuffer.toString();
    }
}
