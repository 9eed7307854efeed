/*
 * Turns a string of hex digit pairs into bytes read as UTF-8. An odd trailing digit is dropped,
 * and a pair that fails to parse leaves a zero byte.
 */
package com.selvovan.kedu;

/**
 * 十六进制字符串解码类
 *
 */
public class HexStringDecoder {

    /**
     * 解码字符串信息
     */
    public static String decodeHex(String hex){

        byte[] buf = new byte[ hex.length()/2];
        for(int i=0; i< buf.length; i++){
            //每两个十六进制字符表示一个字节
            try {
                buf[i] = (byte)(Integer.parseInt(hex.substring(i*2,i*2+2),16) & 0xff);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        try {
            hex = new String(buf, "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return hex;
    }

}
