/*
 * Decodes a five-byte frame that starts with 0x5A into a WeightResult holding weight text and one
 * flag. The second byte packs the sign bit, the flag bit, a two-bit decimal count and the first
 * digit. The third and fourth bytes each add two digits, one per half byte, for five digits in
 * all.
 */
package com.talrovik.lthydzcsc.mybluetooth;

public class FrameParser {
    public static WeightResult parseFrame(Byte[] frame) {
        // A frame of any other length, or with another first byte, gives null.
        if (frame.length != 5) {
            return null;
        }

        // 提取帧头
        byte header = frame[0];
        if (header != 0x5A) {
            return null;
        }

        // 提取符号标志位、千亚标志位、小数点位数和低位
        Integer symbolFlag = extractSignFlag(frame[1]);
        Integer qianYaFlag = extractQianYaFlag(frame[1]);
        Integer decimalCount = extractDecimalCount(frame[1]);
        Integer lowBits = extractLowNibble(frame[1]);

        // 提取高和中位字节并按半字节转换为数字字符串
        String high = bytesToHex(new byte[]{frame[2]});
        String middle = bytesToHex(new byte[]{frame[3]});

        // 构建完整的数字字符串，包括低位字节
        String number = "" + lowBits + high + middle;
        String weight = "";
        // 处理小数点
        if (decimalCount > 0) {
            String[] temp = (number.substring(0, number.length() - decimalCount) + "."
                    + number.substring(number.length() - decimalCount, number.length())).split("\\.");
            // parseInt strips leading zeros from the whole part only, so "00050" with two decimals
            // becomes "0.50". A set sign bit adds "-" unless all five digits are zero, so zero is
            // never shown as negative.
            weight = Integer.parseInt(temp[0]) + "." + temp[1];
            if (symbolFlag == 1 && !number.equals("00000")) {
                weight = "-" + weight;
            }
        } else {
            Integer num = Integer.parseInt(number);
            if (num == 0) {
                weight += num;
            } else {
                if (symbolFlag == 1) {
                    weight = "-" + num;
                } else {
                    weight += num;
                }
            }

        }

        WeightResult result = new WeightResult();
        result.setQianYa(qianYaFlag == 1);
        result.setWeight(weight);
        return result;
    }

    // 辅助函数：把每个字节的高4位和低4位依次作为数字追加到字符串中
    public static String bytesToHex(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // 取高4位
            stringBuffer.append((bytes[i] & 0XF0) >>> 4);
            // 取低4位
            stringBuffer.append(bytes[i] & 0X0F);
        }

        return stringBuffer.toString();
    }

    public static int extractSignFlag(byte frame) {
        // Masking before the shift keeps the result 0 or 1, even though a byte with its top bit
        // set widens to a negative int.
        return (frame & 0x80) >>> 7;
    }

    public static int extractQianYaFlag(byte frame) {
        return (frame & 0x40) >>> 6;
    }

    public static int extractDecimalCount(byte frame) {
        // Two bits, so at most three decimal places.
        return (frame & 0x30) >>> 4;
    }

    public static int extractLowNibble(byte frame) {
        return (frame & 0x0F);
    }
}
