/*
 * Checks that PacketFormatter refuses to register before init, then that each registration writes
 * one fixed-size packet whose mask carries every signal registered so far.
 */
package com.htc.CANMesgClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketFormatterTest {

	@Test
	public void registrationPacketCarriesPidCanIdAndAccumulatedMask() throws Exception {
		PacketFormatter formatter = new PacketFormatter();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Before init the formatter reports failure.
		assertFalse(formatter.registerSignaling(out, 7, CANMesgHashMap.CMD_ABS_FAILED));

		formatter.init();
		assertTrue(formatter.registerSignaling(out, 7, CANMesgHashMap.CMD_ABS_FAILED));
		assertTrue(formatter.registerSignaling(out, 7, CANMesgHashMap.CMD_CHARGE));
		byte[] data = bytes.toByteArray();
		// Each successful call appended one full packet, so two calls give twice the maximum
		// length.
		assertEquals(2 * PacketFormatter.MAX_OUT_PACKET_BYTE_LEN, data.length);

		// type 17, PID 7 at 4, CAN id 0x8232 at 8, mask at 12, little-endian
		long both = CANMesgHashMap.MSK_ABS_FAILED | CANMesgHashMap.MSK_CHARGE;
		byte[] second = new byte[24];
		second[0] = 17;
		second[4] = 7;
		second[8] = 0x32;
		second[9] = (byte) 0x82;
		for (int i = 0; i < 8; i++) {
			// The expected mask is both signals OR'd together, written one byte at a time, lowest
			// byte first.
			second[12 + i] = (byte) (both >> (8 * i));
		}
		byte[] got = new byte[24];
		// Compares the 24 bytes that start at offset 24 with the expected second packet.
		System.arraycopy(data, 24, got, 0, 24);
		assertArrayEquals(second, got);
	}
}
