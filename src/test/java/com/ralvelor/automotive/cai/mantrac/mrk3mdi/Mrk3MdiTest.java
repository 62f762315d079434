/*
 * Exercises each group of Mrk3Mdi calls against a link that the hooks open on port 0 and put in
 * monitor mode before every test, then close afterwards. Each test drives one area (link setup,
 * run control, registers, breakpoints, data memory, EROM, EEPROM, ULP pages, signatures, mode
 * commands, the raw command channel and file transfer) and checks the returned int status against
 * the constants on the Mrk3Mdi instance. Most writes are confirmed by reading memory back. Byte
 * counts, word packing and error codes are pinned by worked values, so a change in how the library
 * packs or reports them fails here.
 */
package com.ralvelor.automotive.cai.mantrac.mrk3mdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per job of Mrk3Mdi, run on the stand-in for the native library (stubs/).
 */
public class Mrk3MdiTest
{
	/**
	 * JUnit builds a new test object for each test method, so each test gets its own Mrk3Mdi
	 * instance.
	 */
	private final Mrk3Mdi mdi = new Mrk3Mdi();

	/**
	 * Gives fileTransfer a fresh directory, which JUnit deletes after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs before each test; if either call fails, the test stops before its body, so every body
	 * can assume an open link in monitor mode.
	 */
	@Before
	public void openAndEnterMonitor()
	{
		assertEquals(mdi.SUCCESS, mdi.open(0));
		assertEquals(mdi.SUCCESS, mdi.enterMonitor());
	}

	/**
	 * Runs after each test, even after a failure; link() has already closed the link itself, so
	 * this second close must not throw.
	 */
	@After
	public void close()
	{
		mdi.close();
	}

	@Test
	public void link()
	{
		// open prints banner lines, so standard output is redirected around the second open and
		// restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		int status;
		try
		{
			// Opening a link that is already open still returns SUCCESS.
			status = mdi.open(0);
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals(mdi.SUCCESS, status);
		assertTrue(captured.toString(), captured.toString().contains("DLL version V1. 2c, compiled "));
		assertTrue(captured.toString(), captured.toString().contains("Firmware: 2-Link stand-in firmware 1.02"));
		assertTrue(captured.toString(), captured.toString().contains("Hardware: V1. 1"));
		// getDLLVersion returns bytes, turned into text with the platform default charset.
		assertEquals("phcaiMrk3MdiJni stand-in 1.0", new String(mdi.getDLLVersion()));

		// Port 4 is refused as a bad parameter, while port 1 fails with ERROR_SELECT_USB instead.
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.open(4));
		assertEquals(mdi.ERROR_SELECT_USB, mdi.open(1));
		// After the failed open, enterMonitor reports ERROR_DRIVER, so a failed open leaves no
		// usable link until a later open succeeds.
		assertEquals(mdi.ERROR_DRIVER, mdi.enterMonitor());
		assertEquals(mdi.SUCCESS, mdi.open(0));
		mdi.close();
		// Once closed, calls report ERROR_DRIVER.
		assertEquals(mdi.ERROR_DRIVER, mdi.enterMonitor());
	}

	@Test
	public void runControl()
	{
		short[] pc = new short[1];
		short[] fostatpc = new short[2];
		short[] dstatus = new short[1];
		short[] registers = new short[mdi.MRK3LINK_NUM_REGS];

		assertEquals(mdi.SUCCESS, mdi.reset());
		assertEquals(mdi.SUCCESS, mdi.run());
		// isHaltedEx returns 0 while the target runs, and bit 0 of the device status is clear.
		assertEquals(0, mdi.isHaltedEx((byte) 0));
		assertEquals(mdi.SUCCESS, mdi.getDeviceStatus(dstatus));
		assertEquals(0, dstatus[0] & 1);
		// trace only succeeds while the target is halted.
		assertNotEquals(mdi.SUCCESS, mdi.trace(fostatpc));

		// stop returns 1 rather than SUCCESS and stores the PC in pc[0], which is 0 because of the
		// reset above.
		assertEquals(1, mdi.stop(pc));
		assertEquals(0, pc[0]);
		assertEquals(1, mdi.isHaltedEx((byte) 0));
		assertEquals(mdi.SUCCESS, mdi.getDeviceStatus(dstatus));
		assertEquals(1, dstatus[0] & 1);
		assertEquals(mdi.SUCCESS, mdi.trace(fostatpc));
		// After the stop, trace fills both words with 2.
		assertArrayEquals(new short[] { 2, 2 }, fostatpc);

		assertEquals(mdi.SUCCESS, mdi.run());
		// abort also halts the target, and the reset that follows puts the PC back to 0.
		assertEquals(mdi.SUCCESS, mdi.abort());
		assertEquals(1, mdi.isHaltedEx((byte) 0));
		assertEquals(mdi.SUCCESS, mdi.reset());
		assertEquals(mdi.SUCCESS, mdi.getRegisters(registers));
		assertEquals(0, registers[mdi.MRK3LINK_REG_PC]);
	}

	@Test
	public void registers()
	{
		short[] registers = new short[mdi.MRK3LINK_NUM_REGS];

		assertEquals(mdi.SUCCESS, mdi.setRegister((short) mdi.MRK3LINK_REG_R3, (short) 0x8123));
		assertEquals(mdi.SUCCESS, mdi.setRegister((short) mdi.MRK3LINK_REG_PSW, (short) 0x0042));
		assertEquals(mdi.SUCCESS, mdi.getRegisters(registers));
		// 0x8123 does not fit a positive short, so the expected value is cast to (short) to match
		// the stored negative value.
		assertEquals((short) 0x8123, registers[mdi.MRK3LINK_REG_R3]);
		assertEquals(0x0042, registers[mdi.MRK3LINK_REG_PSW]);
		// Register index 10 and a 9-element buffer are both refused.
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.setRegister((short) 10, (short) 1));
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.getRegisters(new short[9]));
	}

	@Test
	public void breakpoints()
	{
		short[] registers = new short[mdi.MRK3LINK_NUM_REGS];

		assertEquals(mdi.SUCCESS, mdi.setBreakpoint((short) 0x0300, (short) 1));
		assertEquals(mdi.SUCCESS, mdi.setBreakpoint((short) 0x0120, (short) 1));
		assertEquals(mdi.SUCCESS, mdi.run());
		assertEquals(1, mdi.isHaltedEx((byte) 0));
		assertEquals(mdi.SUCCESS, mdi.getRegisters(registers));
		// With breakpoints at 0x0300 and 0x0120, run halts at 0x0120 first.
		assertEquals(0x0120, registers[mdi.MRK3LINK_REG_PC]);

		// A second argument of 0 removes the breakpoint at 0x0120, so the next run halts at
		// 0x0300.
		assertEquals(mdi.SUCCESS, mdi.setBreakpoint((short) 0x0120, (short) 0));
		assertEquals(mdi.SUCCESS, mdi.run());
		assertEquals(mdi.SUCCESS, mdi.getRegisters(registers));
		assertEquals(0x0300, registers[mdi.MRK3LINK_REG_PC]);

		// clrWatchp removes the remaining breakpoint, so the target keeps running.
		assertEquals(mdi.SUCCESS, mdi.clrWatchp());
		assertEquals(mdi.SUCCESS, mdi.run());
		assertEquals(0, mdi.isHaltedEx((byte) 0));
	}

	@Test
	public void dataMemory()
	{
		short[] data = new short[2];

		// The length is in bytes: 4 bytes are the two words.
		assertEquals(mdi.SUCCESS, mdi.setData((short) 0x0200, (short) 4, new short[] { 0x1234, (short) 0xABCD }));
		assertEquals(mdi.SUCCESS, mdi.getData((short) 0x0200, (short) 4, data));
		assertArrayEquals(new short[] { 0x1234, (short) 0xABCD }, data);

		// An odd byte count writes and reads the low byte of the last word only
		assertEquals(mdi.SUCCESS, mdi.setData((short) 0x0200, (short) 3, new short[] { 0x5566, 0x0077 }));
		assertEquals(mdi.SUCCESS, mdi.getData((short) 0x0200, (short) 4, data));
		// Writing 3 bytes replaces the low byte of word 1 with 0x77 and keeps its high byte 0xAB,
		// giving 0xAB77.
		assertArrayEquals(new short[] { 0x5566, (short) 0xAB77 }, data);
		assertEquals(mdi.SUCCESS, mdi.getData((short) 0x0200, (short) 3, data));
		// Reading 3 bytes returns the last word with a zero high byte, giving 0x0077.
		assertArrayEquals(new short[] { 0x5566, 0x0077 }, data);

		// Width 4 at position 4
		assertEquals(mdi.SUCCESS, mdi.setBitField((short) 0x0200, (short) 4, (short) 4, (short) 0xF));
		assertEquals(mdi.SUCCESS, mdi.getData((short) 0x0200, (short) 2, data));
		// Bits 4 to 7 of 0x5566 (the nibble 6) become 0xF, giving 0x55F6.
		assertEquals(0x55F6, data[0]);

		// Five bytes would span three words while data holds two; both read and write are refused.
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.getData((short) 0x0200, (short) 5, data));
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.setData((short) 0x0200, (short) 5, data));
	}

	@Test
	public void erom()
	{
		short[] words = new short[32];
		short[] page = new short[32];
		for (int i = 0; i < page.length; i++)
		{
			// Each word differs, so a shifted or partial copy would fail the array comparison.
			page[i] = (short) (0x8100 + i);
		}

		assertEquals(mdi.SUCCESS, mdi.programERomWord((short) 0x0010, (short) 0xABCD));
		assertEquals(mdi.SUCCESS, mdi.getERomWords((short) 0x0010, (short) 1, words));
		assertEquals((short) 0xABCD, words[0]);

		assertEquals(mdi.SUCCESS, mdi.programERomPage((short) 0x0040, page));
		assertEquals(mdi.SUCCESS, mdi.getERomWords((short) 0x0040, (short) 32, words));
		assertArrayEquals(page, words);
		// copyPage takes int addresses and copies the whole 32-word page from 0x0040 to 0x0100.
		assertEquals(mdi.SUCCESS, mdi.copyPage(0x0040, 0x0100));
		assertEquals(mdi.SUCCESS, mdi.getERomWords((short) 0x0100, (short) 32, words));
		assertArrayEquals(page, words);
		// A page must be a full 32 words; 31 are refused.
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.programERomPage((short) 0x0040, new short[31]));

		// With 0 as the second argument, both words read back exactly as given.
		assertEquals(mdi.SUCCESS, mdi.programERomBits((short) 0x0200, (short) 0, new short[] { 0x0102, 0x0304 }));
		assertEquals(mdi.SUCCESS, mdi.getERomWords((short) 0x0200, (short) 2, words));
		assertEquals(0x0102, words[0]);
		assertEquals(0x0304, words[1]);

		assertEquals(mdi.SUCCESS, mdi.erase());
		assertEquals(mdi.SUCCESS, mdi.getERomWords((short) 0x0010, (short) 1, words));
		// After erase the word reads 0xFFFF, cast to short because the stored value is negative.
		assertEquals((short) 0xFFFF, words[0]);
	}

	@Test
	public void eeprom()
	{
		byte[] bytes = new byte[3];

		// Bytes come from each word low byte first: 0x2211 gives 0x11, 0x22, and with a count of 3
		// only 0x33 is taken from 0x0033.
		assertEquals(mdi.SUCCESS, mdi.programEEPROM((short) 0x0100, (short) 3, new short[] { 0x2211, 0x0033 }));
		assertEquals(mdi.SUCCESS, mdi.getEEPROM((short) 0x0100, (short) 3, bytes));
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33 }, bytes);

		// Two bytes at 0x0FFF run past the 0x1000 bytes read in signatureAndVersion; the status is
		// a positive target response, not a negative error code.
		int status = mdi.programEEPROM((short) 0x0FFF, (short) 2, new short[] { 0x4455 });
		assertTrue("target response " + status, status > 0);
		assertEquals(status, mdi.getEEPROM((short) 0x0FFF, (short) 2, bytes));
		// Reading 4 bytes into a 3-byte buffer is refused.
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.getEEPROM((short) 0x0100, (short) 4, bytes));
	}

	@Test
	public void ulp()
	{
		int[] ulpWords = new int[1];

		assertEquals(mdi.SUCCESS, mdi.programUlpPage((short) 5, new short[] { (short) 0x8001, 0x0002 }));
		assertEquals(mdi.SUCCESS, mdi.getUlpPages((short) 5, (short) 1, ulpWords));
		// The two shorts form one 32-bit ULP page, low word first: 0x8001 low and 0x0002 high give
		// 0x00028001.
		assertEquals(0x00028001, ulpWords[0]);

		// Bytes 1 and 2 only; a low word of 0x8000 or more leaves the high half as given
		assertEquals(mdi.SUCCESS, mdi.programUlpBytes((short) 5, (short) 0x6, new short[] { (short) 0xAA00, 0 }));
		assertEquals(mdi.SUCCESS, mdi.getUlpPages((short) 5, (short) 1, ulpWords));
		// Mask 0x6 selects bytes 1 and 2 of the value 0x0000AA00, so 0x80 becomes 0xAA and 0x02
		// becomes 0x00, giving 0x0000AA01.
		assertEquals(0x0000AA01, ulpWords[0]);

		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.programUlpPage((short) 5, new short[1]));
		// 65 pages are refused even with a buffer large enough for them.
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.getUlpPages((short) 0, (short) 65, new int[65]));
	}

	@Test
	public void signatureAndVersion()
	{
		short[] before = new short[2];
		short[] after = new short[2];

		assertEquals(mdi.SUCCESS, mdi.programERomWord((short) 0x0020, (short) 0x1111));
		assertEquals(mdi.SUCCESS, mdi.calculateSignature((short) 0, before));
		assertEquals(mdi.SUCCESS, mdi.programERomWord((short) 0x0020, (short) 0x2222));
		assertEquals(mdi.SUCCESS, mdi.calculateSignature((short) 0, after));
		// Changing one EROM word changes the kind 0 signature.
		assertFalse(Arrays.equals(before, after));

		// The signature words hold the CRC-32 of the memory, low word first
		byte[] eeprom = new byte[0x1000];
		CRC32 crc = new CRC32();
		// Reads the whole 0x1000-byte EEPROM, which the kind 1 signature covers.
		assertEquals(mdi.SUCCESS, mdi.getEEPROM((short) 0, (short) eeprom.length, eeprom));
		crc.update(eeprom);
		assertEquals(mdi.SUCCESS, mdi.calculateSignature((short) 1, after));
		// Each word is masked to 16 bits before the high word is shifted, so the sign extension of
		// the shorts cannot corrupt the 32-bit value.
		assertEquals(crc.getValue(), (after[0] & 0xFFFFL) | (after[1] & 0xFFFFL) << 16);
		// Kind 3 returns a positive status rather than SUCCESS.
		assertTrue(mdi.calculateSignature((short) 3, after) > 0);

		int[] version = new int[4];
		assertEquals(mdi.SUCCESS, mdi.getVersion(version));
		assertArrayEquals(new int[] { 3, 0x0003, 0x0102, 0x2012 }, version);
		// getVersion writes four ints; a 3-element array gives ERROR_BUF_OVERFLOW.
		assertEquals(mdi.ERROR_BUF_OVERFLOW, mdi.getVersion(new int[3]));
	}

	@Test
	public void modeCommands()
	{
		short[] parameter = new short[mdi.NUMBER_OF_WORDS];
		short[] dstatus = new short[1];

		// A mode command that succeeds enters the monitor
		assertEquals(mdi.SUCCESS, mdi.run());
		assertEquals(mdi.SUCCESS, mdi.setProtectedMode());
		assertEquals(mdi.SUCCESS, mdi.getDeviceStatus(dstatus));
		// The device status reads 3, with bit 0 set, matching the halt that the mode command
		// causes.
		assertEquals(3, dstatus[0]);
		assertEquals(mdi.SUCCESS, mdi.run());
		assertEquals(mdi.SUCCESS, mdi.setInitMode(parameter));
		// setInitMode halts the target again after the run above.
		assertEquals(1, mdi.isHaltedEx((byte) 0));
		assertEquals(mdi.SUCCESS, mdi.setRetestModeWithParams(parameter));
		assertEquals(mdi.SUCCESS, mdi.setVirginMode(parameter));
		assertEquals(mdi.SUCCESS, mdi.ioTest(parameter));
		assertEquals(mdi.SUCCESS, mdi.SwapUsrCode());

		// Parameter arrays of 7 and 9 words are both refused.
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.setInitMode(new short[7]));
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.setVirginMode(new short[9]));
		// setRetestMode without parameters gives ERROR_INVALID_COMMAND, while
		// setRetestModeWithParams succeeds.
		assertEquals(mdi.ERROR_INVALID_COMMAND, mdi.setRetestMode());
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.setBaudrate((short) 4));
		assertEquals(mdi.SUCCESS, mdi.setBaudrate((short) 3));
	}

	@Test
	public void commandChannel()
	{
		short[] data = new short[1];
		short[] items = new short[2];

		// Write data (command 4): the last word goes in receive mode and its reply is the status
		assertEquals(mdi.SUCCESS, mdi.sendCommand(4, mdi.MODE_SEND));
		// The words after command 4 are the address 0x0400, a byte count of 2, then the value.
		assertEquals(mdi.SUCCESS, mdi.sendData(0x0400, mdi.MODE_SEND));
		assertEquals(mdi.SUCCESS, mdi.sendData(2, mdi.MODE_SEND));
		assertEquals(mdi.SUCCESS, mdi.sendData(0x4321, mdi.MODE_RECEIVE));
		assertEquals(mdi.SUCCESS, mdi.getData((short) 0x0400, (short) 2, data));
		assertEquals(0x4321, data[0]);

		// A command in receive mode leaves the command and its status in the system buffer
		assertEquals(mdi.SUCCESS, mdi.sendCommand(0x4001, mdi.MODE_RECEIVE));
		// The buffer holds two items, the command and its status.
		assertEquals(2, mdi.emuControlSystemBuffer(mdi.EMU_CMD_BUFFER_GET_CNT));
		// emuReadSystemBuffer returns the number of items it copied.
		assertEquals(2, mdi.emuReadSystemBuffer(2, items));
		assertArrayEquals(new short[] { 0x4001, 0 }, items);
		assertEquals(mdi.SUCCESS, mdi.emuControlSystemBuffer(mdi.EMU_CMD_BUFFER_CLEAN));
		// CLEAN empties the buffer, so the count drops back to 0.
		assertEquals(0, mdi.emuControlSystemBuffer(mdi.EMU_CMD_BUFFER_GET_CNT));

		// An unknown command gets a positive reply instead of SUCCESS.
		assertTrue(mdi.sendCommand(0x7777, mdi.MODE_RECEIVE) > 0);
		// Mode 2 is refused with different codes: sendCommand gives ERROR_INVALID_PARAM and
		// sendData gives ERROR_DRIVER.
		assertEquals(mdi.ERROR_INVALID_PARAM, mdi.sendCommand(4, 2));
		assertEquals(mdi.ERROR_DRIVER, mdi.sendData(0, 2));

		int status = mdi.getData((short) 0xFFFF, (short) 2, data);
		assertTrue(status > 0);
		// getLastResponse returns the same positive reply as the failed read at 0xFFFF.
		assertEquals(status, mdi.getLastResponse());

		// An unknown buffer command returns a negative value and sets the error flag, which
		// clrError resets to 0.
		assertTrue(mdi.emuControlSystemBuffer(99) < 0);
		assertNotEquals(0, mdi.hasError());
		mdi.clrError();
		assertEquals(0, mdi.hasError());
	}

	@Test
	public void fileTransfer() throws Exception
	{
		// in.bin is created empty; out.bin is left for upload to create.
		File in = folder.newFile("in.bin");
		File out = new File(folder.getRoot(), "out.bin");
		short[] words = new short[2];
		// Five bytes, an odd count, so the last word holds a single byte.
		Files.write(in.toPath(), new byte[] { 1, 2, 3, (byte) 0x84, 5 });

		assertEquals(mdi.SUCCESS, mdi.download(in.getPath(), 0x1000));
		// Address 0x1000 is in bytes and reads back at EROM word 0x0800; bytes pair low first, so
		// 1,2 give 0x0201 and 3,0x84 give 0x8403.
		assertEquals(mdi.SUCCESS, mdi.getERomWords((short) 0x0800, (short) 2, words));
		assertArrayEquals(new short[] { 0x0201, (short) 0x8403 }, words);
		assertEquals(mdi.SUCCESS, mdi.upload(out.getPath(), 0x1000, 5));
		// Uploading 5 bytes from 0x1000 reproduces the file exactly, including the odd trailing
		// byte.
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
		// Downloading a file that does not exist gives ERROR_FILE_NOT_EXIST.
		assertEquals(mdi.ERROR_FILE_NOT_EXIST, mdi.download(new File(folder.getRoot(), "missing.bin").getPath(), 0));
	}
}
