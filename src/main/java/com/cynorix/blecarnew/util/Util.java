package com.cynorix.blecarnew.util;

import android.content.Context;

public class Util {
	/**
	 * CRC-16/MODBUS over all the bytes: init 0xFFFF, reflected polynomial 0xA001.
	 */
	public static int caluCRC2(byte[] data) {
		int crc = 0xFFFF;
		for (int i = 0; i < data.length; i++) {
			crc ^= data[i] & 0xff;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return crc;
	}

	/**
	 * The bytes as two-digit hex, separated by spaces.
	 */
	public static String cmdPrint2(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02x", data[i] & 0xff));
		}
		return sb.toString();
	}

	public static int Dp2Px(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
