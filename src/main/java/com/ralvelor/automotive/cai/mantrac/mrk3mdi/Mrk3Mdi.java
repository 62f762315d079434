package com.ralvelor.automotive.cai.mantrac.mrk3mdi;

/**
 * Facade over Mrk3Link in which every operation returns an int status. Link messages are printed
 * to standard output through the callback methods.
 */
public class Mrk3Mdi implements Mrk3LinkCallbackInterface
{
	// //////////////////////////////////////////////////////
	// basic definitions
	// //////////////////////////////////////////////////////

	private Mrk3Link mrk3link;

	// ////////////////////////////////////////////////////////////////
	// Constants
	// ////////////////////////////////////////////////////////////////

	// Return codes
	public final int SUCCESS = 0;
	/**
	 * Positive device response codes are also passed through by many methods, so callers may see
	 * values besides these constants.
	 */
	public final int ERROR_INVALID_PARAM = 6;
	public final int ERROR_DRIVER = -130;
	public final int ERROR_OPEN_DEVICE = -131;
	public final int ERROR_INVALID_COMMAND = -132;
	public final int ERROR_BUF_OVERFLOW = -133;
	public final int ERROR_UNEXPECTED_RESPONSE = -134;
	public final int ERROR_SELECT_USB = -135;
	public final int ERROR_FILE_NOT_EXIST = -140;

	// MRK3-Interface internal register indices
	public final int MRK3LINK_REG_PC = 0;
	public final int MRK3LINK_REG_PSW = 1;
	public final int MRK3LINK_REG_R0 = 2;
	public final int MRK3LINK_REG_R1 = 3;
	public final int MRK3LINK_REG_R2 = 4;
	public final int MRK3LINK_REG_R3 = 5;
	public final int MRK3LINK_REG_R4 = 6;
	public final int MRK3LINK_REG_R5 = 7;
	public final int MRK3LINK_REG_R6 = 8;
	public final int MRK3LINK_REG_R7 = 9;
	public final int MRK3LINK_NUM_REGS = 10;

	// System Buffer Command Definition
	public final int EMU_CMD_BUFFER_START = 1; // Start / restart System Buffer
	public final int EMU_CMD_BUFFER_STOP = 2; // Stop System Buffer
	public final int EMU_CMD_BUFFER_CLEAN = 3; // Clean System Buffer (stops
												// System Buffer automatically,
												// too)
	public final int EMU_CMD_BUFFER_GET_CNT = 4; // Get actual number of items in
													// System Buffer

	// MRK3 Buffered commands
	public final int EMU_CMD_BUFFER_READ = 0x10; // Get System Buffer contents
													// -> return value <> 0
													// indicates an error

	// Modes for (un)buffered writing
	public final int MODE_SEND = 1;
	public final int MODE_RECEIVE = 3;

	/**
	 * Fixed parameter word count for the 8-word mode and test commands.
	 */
	public final int NUMBER_OF_WORDS = 8;

	// ////////////////////////////////////////////////////////////////
	// class Mrk3Mdi
	// ////////////////////////////////////////////////////////////////

	@Override
	public void logMessage(String message)
	{
		System.out.println(message);
	}

	@Override
	public void errorMessage(String message)
	{
		System.out.println("\n****** Error: " + message);
	}

	public Mrk3Mdi()
	{
		mrk3link = new Mrk3Link();
	}

	private void ShowDLLInfo()
	{
		int version_number = mrk3link.GetDLLVersion();
		String revision_string = "";
		int revision_number;

		// Convert codepatch number with [a,b,c,...] as identifiers
		revision_number = version_number % 100;
		// Codepatch 0 adds no letter.
		if (revision_number != 0)
		{
			revision_string = Character.toString((char) ('a' + revision_number - 1));
		}
		// Version is encoded as major*10000 + minor*100 + codepatch. 10203 prints "V1. 2c": %2d
		// pads the minor with a space, and codepatch 3 maps to 'c'.
		System.out.printf("DLL version V%d.%2d%s, compiled %s\n", version_number / 10000, (version_number / 100) % 100,
				revision_string, mrk3link.GetCompileDateTime());
	}

	private void ShowFirmwareInfo()
	{
		String firmwareString;
		int emu_hw_version;

		// Get firmware string and print it, plus hardware version, if
		// available
		firmwareString = mrk3link.EMU_GetFirmwareString();
		if (firmwareString.length() != 0)
		{
			System.out.printf("Firmware: %s\n", firmwareString);

			// Get new style firmware info
			emu_hw_version = mrk3link.EMU_GetHWVersion();
			// A hardware version of 0 means none is reported. It is only queried when a firmware
			// string came back.
			if (emu_hw_version != 0)
			{
				System.out.printf("Hardware: V%d.%2d\n", emu_hw_version / 10000, (emu_hw_version / 100) % 100);
			}
		}
		else
		{
			System.out.println("Unable to retrieve firmware info !");
		}
	}

	private void Sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
			// Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
			// interrupt. The wait may then end early.
			Thread.currentThread().interrupt();
		}
	}

	public char[] getDLLVersion()
	{
		return mrk3link.getJniDllVersion();
	}

	/*
	 * Opens the link to the target processor on the given USB port.
	 * 
	 * @param port Input: number of the USB port to use, possible values are
	 * 0, 1, 2 and 3
	 * 
	 * @return SUCCESS on success, ERROR_INVALID_PARAM for an invalid port,
	 * ERROR_SELECT_USB if the port could not be selected, ERROR_OPEN_DEVICE
	 * if the device could not be opened
	 */
	public int open(int port)
	{
		int status = SUCCESS;

		// Only ports 0 to 3 are accepted.
		if (port < 0 || port >= 4)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Close MRK3Link DLL and re-open with selected port
			mrk3link.Close();
			status = mrk3link.SelectUSB(port);
			if (status == 0)
			{
				status = mrk3link.Open(this);
				if (status != 0)
				{
					status = ERROR_OPEN_DEVICE;
				}
				else
				{
					ShowDLLInfo();
					ShowFirmwareInfo();
				}
			}
			else
			{
				status = ERROR_SELECT_USB;
			}
		}

		return status;
	}
	
	public void close()
	{
		mrk3link.CloseEx((byte)2);
	}

	public int enterMonitor()
	{
		int status;

		// Send ENTER MONITOR command to the MRK3 device
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.CPU_EnterMonitor();
		if (status != 0)
			status = ERROR_DRIVER;

		return status;
	}

	public int abort()
	{
		int status, lasterr = 0;

		// Send ABORT command to the MRK3 device
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.CPU_Abort();
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}

		// Check returned last response code
		lasterr = mrk3link.CPU_GetLastResponse();
		// Shared result rule: a failed call with no device response gives
		// ERROR_UNEXPECTED_RESPONSE. Otherwise the device's last response code is returned, and
		// that code is 0 on success.
		if ((status != 0) && (lasterr == 0))
		{
			status = ERROR_UNEXPECTED_RESPONSE;
		}
		else
		{
			status = lasterr;
		}

		return status;
	}

	public int run()
	{
		int status, lasterr = 0;

		// Send GO command to the MRK3 device
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.CPU_Go();
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}

		// Check returned last response code
		lasterr = mrk3link.CPU_GetLastResponse();
		if ((status != 0) && (lasterr == 0))
		{
			status = ERROR_UNEXPECTED_RESPONSE;
		}
		else
		{
			status = lasterr;
		}

		return status;
	}

	public int trace(short[] fostatpc)
	{
		int status = SUCCESS, lasterr = 0, pc = 0;
		
		// Check parameters
		if (fostatpc.length < 2)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Send STEP command to the MRK3 device
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_Step();
			if (status == 0)
			{
				// Get last command id (STEP)
				if (mrk3link.HasError() != 0)
				{
					mrk3link.ClrError();
				}
				lasterr = mrk3link.CPU_GetLastResponse();
				// After a step, response 2 is the expected one. Any other response is returned as
				// the status.
				if (lasterr == 2)
				{
					// Get PC value
					if (mrk3link.HasError() != 0)
					{
						mrk3link.ClrError();
					}
					pc = mrk3link.CPU_GetReg(MRK3LINK_REG_PC);
					if (mrk3link.HasError() != 0)
					{
						mrk3link.ClrError();
					}
					lasterr = mrk3link.CPU_GetLastResponse();

					if (lasterr != 0)
					{
						// Unexpected responses
						status = lasterr;
					}
					else
					{
						status = SUCCESS;
						// On success, fostatpc[0] holds the step response (2) and fostatpc[1]
						// holds the PC.
						fostatpc[0] = 2;
						fostatpc[1] = (short) pc;
					}
				}
				else
				{
					status = lasterr;
				}
			}
			else
			{
				status = mrk3link.CPU_GetLastResponse();
			}
		}

		return status;
	}

	public int getData(short address, short nob, short[] data)
	{
		int status, lasterr = 0;

		// Check parameters
		if (nob > 2 * data.length)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Retrieve data from MRK3 device
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			byte[] read_buffer = new byte[nob];
			status = mrk3link.CPU_GetData(address, nob, read_buffer);
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}

			lasterr = mrk3link.CPU_GetLastResponse();
			if (lasterr == 0)
			{
				if ((status < 0) || (status != nob))
				{
					status = ERROR_UNEXPECTED_RESPONSE;
				}
				else
				{
					// Convert from bytes to word read data
					status = SUCCESS;
					// Bytes arrive low byte first. Bytes 0x34, 0x12 become the word 0x1234. With
					// an odd nob the last word holds only the final byte, so nob = 3 fills data[0]
					// and data[1] = byte 2.
					for (int i = 0; i < nob; i += 2)
					{
						if ((i + 1) < nob)
						{
							short low_byte = (short) (read_buffer[i] & 0xFF);
							short high_byte = (short) (read_buffer[i + 1] << 8);
							data[i / 2] = (short) (high_byte | low_byte);
						}
						else
						// End of buffer and data is odd
						{
							data[i / 2] = (short) (read_buffer[i] & 0xFF);
						}
					}
				}
			}
			else
			{
				status = lasterr;
			}
		}

		return status;
	}

	public int setData(short address, short nob, short[] data)
	{
		int status, commandSet = 4, item;
		short[] itemBuffer = new short[1];

		// check parameters
		if (((2 * data.length) < nob))
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Clean system buffer
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			// System buffer protocol: clean, send the command and its words, restart the buffer,
			// wait 40 ms, then read the reply. The status of this clean step is overwritten by the
			// send that follows.
			status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_CLEAN);

			// Send command
			status = mrk3link.CPU_SendCommand(commandSet, MODE_SEND);
			if (status == 0)
			{
				if (mrk3link.HasError() != 0)
				{
					mrk3link.ClrError();
				}
				status = mrk3link.CPU_SendData(address);
				if (status == 0)
				{
					if (mrk3link.HasError() != 0)
					{
						mrk3link.ClrError();
					}
					status = mrk3link.CPU_SendData(nob);
					if (status == 0)
					{
						// Send all words
						for (int i = 0; i < data.length; i++)
						{
							if (mrk3link.HasError() != 0)
							{
								mrk3link.ClrError();
							}
							status = mrk3link.CPU_SendData(data[i]);
							if (status != 0)
							{
								return ERROR_DRIVER;
							}
						}

						// ensure commands are processed completely before
						// checking buffer status
						status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_START);
						if (status == 0)
						{
							Sleep(40);

							// Get number of items in System Buffer
							item = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_GET_CNT);
							// Exactly one reply item is expected: the device's status word, which
							// is returned as is. More than one item is treated as a driver error.
							if (item > 1)
							{
								return ERROR_DRIVER;
							}
							else
							{
								// Read back EMU_CMD_BUFFER_READ command response
								status = mrk3link.EMU_ReadSystemBuffer(item, itemBuffer);
								if (status == 1)
								{
									status = itemBuffer[0];
								}
								else
								{
									status = ERROR_DRIVER;
								}
							}
						}
						else
						{
							status = ERROR_DRIVER;
						}
					}
					else
					{
						status = ERROR_DRIVER;
					}
				}
				else
				{
					status = ERROR_DRIVER;
				}
			}
			else
			{
				status = ERROR_DRIVER;
			}
		}
		return status;
	}

	public int getRegisters(short[] registers)
	{
		int status, lasterr = 0;

		// Check parameters
		if (registers.length < MRK3LINK_NUM_REGS)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			Mrk3Registers registerData = new Mrk3Registers();

			// Retrieve data from MRK3 device
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			// The call returns the number of registers read. Anything but MRK3LINK_NUM_REGS (10)
			// is an unexpected response.
			status = mrk3link.CPU_GetRegsAll(registerData);
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}

			lasterr = mrk3link.CPU_GetLastResponse();
			if (lasterr == 0)
			{
				if (status == MRK3LINK_NUM_REGS)
				{
					registers[MRK3LINK_REG_PC] = registerData.PC;
					registers[MRK3LINK_REG_PSW] = registerData.PSW;
					registers[MRK3LINK_REG_R0] = registerData.R0;
					registers[MRK3LINK_REG_R1] = registerData.R1;
					registers[MRK3LINK_REG_R2] = registerData.R2;
					registers[MRK3LINK_REG_R3] = registerData.R3;
					registers[MRK3LINK_REG_R4] = registerData.R4;
					registers[MRK3LINK_REG_R5] = registerData.R5;
					registers[MRK3LINK_REG_R6] = registerData.R6;
					registers[MRK3LINK_REG_R7] = registerData.R7;

					status = SUCCESS;
				}
				else
				{
					status = ERROR_UNEXPECTED_RESPONSE;
				}
			}
			else
			{
				status = lasterr;
			}
		}

		return status;
	}

	public int setRegister(short index, short value)
	{
		int status, lasterr = 0;

		// Check parameters
		if (index >= MRK3LINK_NUM_REGS)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Write register to MRK3 device
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_SetReg(index, value);
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}

			lasterr = mrk3link.CPU_GetLastResponse();
			if ((status != 0) && (lasterr == 0))
			{
				status = ERROR_UNEXPECTED_RESPONSE;
			}
			else
			{
				status = lasterr;
			}
		}

		return status;
	}

	public int setBreakpoint(short address, short flags)
	{
		int status, lasterr = 0;

		// Write breakpoint data to the MRK3 device
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.CPU_WriteBP(address, flags);
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}

		lasterr = mrk3link.CPU_GetLastResponse();
		if ((status != 0) && (lasterr == 0))
		{
			status = ERROR_UNEXPECTED_RESPONSE;
		}
		else
		{
			status = lasterr;
		}

		return status;
	}

	public int programERomWord(short wordaddress, short data)
	{
		final int NUMBER_OF_BYTES = 2;
		byte[] buffer = new byte[NUMBER_OF_BYTES];
		int status, lasterr = 0;

		// convert data
		buffer[0] = (byte) (data);
		buffer[1] = (byte) (data >> 8);

		// Write EROM word to the MRK3 device
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		// Word address to byte address: word 0x100 is byte 0x200. The word is written low byte
		// first, so 0xABCD goes out as 0xCD, 0xAB.
		status = mrk3link.CPU_ProgEROM(wordaddress * NUMBER_OF_BYTES, NUMBER_OF_BYTES, buffer);
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}

		// Check returned last response code
		lasterr = mrk3link.CPU_GetLastResponse();
		if (lasterr == 0)
		{
			if (status == NUMBER_OF_BYTES)
			{
				status = SUCCESS;
			}
			else
			{
				status = ERROR_UNEXPECTED_RESPONSE;
			}
		}
		else
		{
			status = lasterr;
		}

		return status;
	}

	public int programERomPage(short pageaddress, short[] data)
	{
		final int NUMBER_OF_BYTES = 64;
		byte[] writeBuffer = new byte[NUMBER_OF_BYTES];
		int status, lasterr = 0;

		// Check parameters
		if (data.length != NUMBER_OF_BYTES / 2)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// convert data
			for (int i = 0; i < (NUMBER_OF_BYTES / 2); i++)
			{
				writeBuffer[i * 2] = (byte) (data[i]);
				writeBuffer[(i * 2) + 1] = (byte) (data[i] >> 8);
			}

			// Write EROM page to the MRK3 device
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			// The word address is doubled to a byte address. Masking with 0xFFE0 then drops the
			// low five bits and everything above bit 15. Example: word 0x13 becomes byte 0x26,
			// which is masked to 0x20.
			status = mrk3link.CPU_ProgEROM((((pageaddress * 2) & 0xFFE0)), NUMBER_OF_BYTES, writeBuffer);
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}

			// Check returned last response code
			lasterr = mrk3link.CPU_GetLastResponse();
			if (lasterr == 0)
			{
				if (status == NUMBER_OF_BYTES)
				{
					status = SUCCESS;
				}
				else
				{
					status = ERROR_UNEXPECTED_RESPONSE;
				}
			}
			else
			{
				status = lasterr;
			}
		}

		return status;
	}

	public int programEEPROM(short address, short nob, short[] data)
	{
		byte bdata[] = new byte[nob];
		int i, j, status, lasterr = 0;

		// convert data
		for (i = 0; i < nob; i++)
		{
			j = i / 2;
			if ((i & 1) == 0)
			{
				bdata[i] = (byte) (data[j]);
			}
			else
			{
				bdata[i] = (byte) (data[j] >> 8);
			}
		}

		// Program EEPROM to the MRK3 device
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.CPU_ProgEEPROM(address, nob, bdata);
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}

		// Check returned last response code
		lasterr = mrk3link.CPU_GetLastResponse();
		if (lasterr == 0)
		{
			if (status == nob)
			{
				status = SUCCESS;
			}
			else
			{
				status = ERROR_UNEXPECTED_RESPONSE;
			}
		}
		else
		{
			status = lasterr;
		}

		return status;
	}

	public int programUlpPage(short pageaddress, short[] data)
	{
		final int NUMBER_OF_WORDS = 1;
		int buffer[] = new int[NUMBER_OF_WORDS];
		int status, lasterr = 0;

		// Check parameters
		if (data.length != 2)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Build one 32-bit word from 2 high-low words
			buffer[0] = (data[0] & 0xFFFF) | (data[1] << 16);

			// Write ULP page to the MRK3 device
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_ProgULP(pageaddress, NUMBER_OF_WORDS, buffer);
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}

			// Check returned last response code
			lasterr = mrk3link.CPU_GetLastResponse();
			if (lasterr == 0)
			{
				if (status == NUMBER_OF_WORDS)
				{
					status = SUCCESS;
				}
				else
				{
					status = ERROR_UNEXPECTED_RESPONSE;
				}
			}
			else
			{
				status = lasterr;
			}
		}

		return status;
	}

	public int programUlpBytes(short pageaddress, short bytemask, short[] data)
	{
		int status, lasterr = 0;

		// Check parameters
		if (data.length != 2)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Build one 32-bit word from 2 high-low words
			int buffer =  ((data[0] & 0xFFFF) | (data[1] << 16));

			// Write ULP bytes to the MRK3 device
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_ProgUlpBytes(pageaddress, bytemask, buffer);
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}

			// Check returned last response code
			lasterr = mrk3link.CPU_GetLastResponse();
			if (lasterr == 0)
			{
				// Any nonnegative driver return counts as success here, unlike the other writers,
				// which compare against a byte or word count.
				if (status >= 0)
				{
					status = SUCCESS;
				}
				else
				{
					status = ERROR_UNEXPECTED_RESPONSE;
				}
			}
			else
			{
				status = lasterr;
			}
		}

		return status;
	}

	public int getUlpPages(short pageaddress, short nop, int[] data)
	{
		int status, lasterr = 0;

		// Check parameters
		if (nop > 64 || nop > data.length)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Read ULP from MRK3
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_GetULP(pageaddress, nop, data);
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}

			// Check returned last response code
			lasterr = mrk3link.CPU_GetLastResponse();
			if (lasterr == 0)
			{
				if (status == nop)
				{
					status = SUCCESS;
				}
				else
				{
					status = ERROR_UNEXPECTED_RESPONSE;
				}
			}
			else
			{
				status = lasterr;
			}
		}

		return status;
	}

	public int getEEPROM(short address, short nob, byte[] data)
	{
		int status, lasterr = 0;

		// Check parameters
		if (data.length < nob)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Read EEPROM from MRK3
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_GetEEPROM(address, nob, data);
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}

			// Check returned last response code
			lasterr = mrk3link.CPU_GetLastResponse();
			if (lasterr == 0)
			{
				if (status == nob)
				{
					status = SUCCESS;
				}
				else
				{
					status = ERROR_UNEXPECTED_RESPONSE;
				}
			}
			else
			{
				status = lasterr;
			}
		}

		return status;
	}

	public int getERomWords(short address, short now, short[] data)
	{
		int status, lasterr = 0;

		// Check parameters
		if (data.length < now)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Retrieve data from MRK3 device
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			byte[] read_buffer = new byte[now * 2];
			// Word count and word address are both doubled for the byte-based call. Reading 4
			// words at word 0x10 requests 8 bytes from byte 0x20.
			status = mrk3link.CPU_GetEROM((address * 2), (now * 2), read_buffer);
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}

			lasterr = mrk3link.CPU_GetLastResponse();
			if (lasterr == 0)
			{
				if ((status < 0) || (status != (now * 2)))
				{
					status = ERROR_UNEXPECTED_RESPONSE;
				}
				else
				{
					// Convert from bytes to word read data
					status = SUCCESS;
					for (int i = 0; i < now; i++)
					{
						short low_byte = (short) (read_buffer[2 * i] & 0xFF);
						short high_byte = (short) (read_buffer[(2 * i) + 1] << 8);
						data[i] = (short) (low_byte | high_byte);
					}
				}
			}
			else
			{
				status = lasterr;
			}
		}

		return status;
	}

	public int reset()
	{
		int status, lasterr = 0;

		// Send RESET command to the MRK3 device
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.CPU_Reset();
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}

		// Check returned last response code
		lasterr = mrk3link.CPU_GetLastResponse();
		if ((status != 0) && (lasterr == 0))
		{
			status = ERROR_UNEXPECTED_RESPONSE;
		}
		else
		{
			status = lasterr;
		}

		return status;
	}

	public int setProtectedMode()
	{
		int status, item;
		short[] itemBuffer;

		// Clear system buffer
		status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_CLEAN);
		if (status == 0)
		{
			// Clear the last command id
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			final int commandProtect = 0x10;
			status = mrk3link.CPU_SendCommand(commandProtect, MODE_RECEIVE);
			if (status == 0)
			{
				// Ensure commands are processed completely before
				// checking buffer status
				status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_START);
				if (status == 0)
				{
					// Wait a while for writes completed
					Sleep(40);

					// Get number of items in System Buffer
					item = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_GET_CNT);
					if (item > 3)
					{
						return ERROR_DRIVER;
					}
					else
					{
						// Read back EMU_CMD_BUFFER_READ command response
						itemBuffer = new short[item];
						status = mrk3link.EMU_ReadSystemBuffer(item, itemBuffer);
						// A reply counts only when it has exactly two items and the first echoes
						// the command id. The second item is the device's result. A result of 0 is
						// followed by CPU_EnterMonitor, and if that fails the caller gets
						// ERROR_DRIVER instead of 0.
						if ((status == 2) && (itemBuffer[0] == commandProtect))
						{
							int enter_status = 0;
							if (itemBuffer[1] == 0)
							{
								enter_status = mrk3link.CPU_EnterMonitor();
							}
							if (enter_status == 0)
							{
								status = itemBuffer[1];
							}
							else
							{
								status = ERROR_DRIVER;
							}
						}
						else
						{
							status = ERROR_DRIVER;
						}
					}
				}
				else
				{
					status = ERROR_DRIVER;
				}
			}
			else
			{
				status = ERROR_DRIVER;
			}
		}
		else
		{
			status = ERROR_DRIVER;
		}

		return status;
	}

	public int setInitMode(short[] parameter)
	{
		int status, item;
		short[] itemBuffer;

		// Check parameters
		if (parameter.length != NUMBER_OF_WORDS)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Clear system buffer
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_CLEAN);

			// Send command
			final int commandInit = 0x11;
			status = mrk3link.CPU_SendCommand(commandInit, MODE_SEND);
			if (status == 0)
			{
				// Send all words
				for (int i = 0; i < NUMBER_OF_WORDS; i++)
				{
					if (mrk3link.HasError() != 0)
					{
						mrk3link.ClrError();
					}
					status = mrk3link.CPU_SendData(parameter[i]);
					if (status != 0)
					{
						return ERROR_DRIVER;
					}
				}

				// Ensure commands are processed completely before
				// checking buffer status
				status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_START);
				if (status == 0)
				{
					// Wait a while for writes completed
					Sleep(40);

					// Get number of items in System Buffer
					item = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_GET_CNT);
					if (item > 1)
					{
						return ERROR_DRIVER;
					}
					else
					{
						// Read back EMU_CMD_BUFFER_READ command response
						itemBuffer = new short[item];
						status = mrk3link.EMU_ReadSystemBuffer(item, itemBuffer);
						if (status == 1)
						{
							// A device result of 0 is followed by CPU_EnterMonitor. A nonzero
							// result is returned unchanged and skips that step.
							int enter_status = 0;
							if (itemBuffer[0] == 0)
							{
								enter_status = mrk3link.CPU_EnterMonitor();
							}
							if (enter_status == 0)
							{
								status = itemBuffer[0];
							}
							else
							{
								status = ERROR_DRIVER;
							}
						}
						else
						{
							status = ERROR_DRIVER;
						}
					}
				}
				else
				{
					status = ERROR_DRIVER;
				}
			}
			else
			{
				status = ERROR_DRIVER;
			}
		}

		return status;
	}

	public int erase()
	{
		int status, lasterr = 0;

		// Send ERASE command to the MRK3 device
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.CPU_Erase();
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}

		// Check returned last response code
		lasterr = mrk3link.CPU_GetLastResponse();
		if ((status != 0) && (lasterr == 0))
		{
			status = ERROR_UNEXPECTED_RESPONSE;
		}
		else
		{
			status = lasterr;
		}

		return status;
	}

	public int calculateSignature(short memoryinstance, short[] signature)
	{
		int status, lasterr = 0;

		// Check parameters
		if (signature.length < 2)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Get signature bytes from MRK3 device
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			byte localSignature[] = new byte[4];
			status = mrk3link.CPU_CalcSign(memoryinstance, 4, localSignature);
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}

			// Check returned last response code
			lasterr = mrk3link.CPU_GetLastResponse();
			if (lasterr == 0)
			{
				if (status == 4)
				{
					// convert bytes to words
					status = SUCCESS;
					// The four signature bytes pack into two words, low byte first. Bytes 0x78,
					// 0x56, 0x34, 0x12 give signature[0] = 0x5678 and signature[1] = 0x1234.
					signature[0] = (short) ((localSignature[0] & 0xFF) | (localSignature[1] << 8));
					signature[1] = (short) ((localSignature[2] & 0xFF) | (localSignature[3] << 8));
				}
				else
				{
					status = ERROR_UNEXPECTED_RESPONSE;
				}
			}
			else
			{
				status = lasterr;
			}
		}

		return status;
	}

	public int getVersion(int[] data)
	{
		int status = SUCCESS, version_length = 0;

		// Get version word count from MRK3 device
		if ((mrk3link.HasError() != 0))
		{
			mrk3link.ClrError();
		}
		// The first call passes an empty array only to learn how many version words exist. A
		// negative count means the driver failed.
		version_length = mrk3link.CPU_GetVersion(new int[0]);
		if (version_length < 0)
		{
			return ERROR_DRIVER;
		}// End of if

		// Check if buffer is big enough
		if (data.length < version_length + 1)
		{
			return ERROR_BUF_OVERFLOW;
		}// End of if
		else
		{
			// Get version words from MRK3 device
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}// End of if
			int[] version_info = new int[version_length];
			status = mrk3link.CPU_GetVersion(version_info);
			if (status == version_length)
			{
				status = SUCCESS;
				// Result layout is { count, word0, word1, ... }.
				data[0] = version_length;
				for (int i = 0; i < version_length; i++)
				{
					data[i + 1] = version_info[i];
				}// End of for
			}// End of if
			else
			{
				status = ERROR_DRIVER;
			}// End of if-else
		}// End of if-else

		return status;
	}

	public int setRetestMode()
	{
		// Always fails; setRetestModeWithParams is the working form.
		return ERROR_INVALID_COMMAND;
	}

	public int setRetestModeWithParams(short[] parameter)
	{
		int status, item;
		short[] itemBuffer;

		// Check parameters
		if (parameter.length != NUMBER_OF_WORDS)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Clear system buffer
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_CLEAN);

			// Send command
			final int commandRetest = 0x15;
			status = mrk3link.CPU_SendCommand(commandRetest, MODE_SEND);
			if (status == 0)
			{
				// Send all words
				for (int i = 0; i < NUMBER_OF_WORDS; i++)
				{
					if (mrk3link.HasError() != 0)
					{
						mrk3link.ClrError();
					}
					status = mrk3link.CPU_SendData(parameter[i]);
					if (status != 0)
					{
						return ERROR_DRIVER;
					}
				}

				// Ensure commands are processed completely before
				// checking buffer status
				status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_START);
				if (status == 0)
				{
					// Wait a while for writes completed
					Sleep(40);

					// Get number of items in System Buffer
					item = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_GET_CNT);
					if (item > 1)
					{
						return ERROR_DRIVER;
					}
					else
					{
						// Read back EMU_CMD_BUFFER_READ command response
						itemBuffer = new short[item];
						status = mrk3link.EMU_ReadSystemBuffer(item, itemBuffer);
						if (status == 1)
						{
							int enter_status = 0;
							if (itemBuffer[0] == 0)
							{
								enter_status = mrk3link.CPU_EnterMonitor();
							}
							if (enter_status == 0)
							{
								status = itemBuffer[0];
							}
							else
							{
								status = ERROR_DRIVER;
							}
						}
						else
						{
							status = ERROR_DRIVER;
						}
					}
				}
				else
				{
					status = ERROR_DRIVER;
				}
			}
			else
			{
				status = ERROR_DRIVER;
			}
		}

		return status;
	} // End of setRetestModeWithParams

	public int stop(short[] brinfopc)
	{
		int status, lasterr = 0;

		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.CPU_Halt();
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}

		// Check returned last response code
		lasterr = mrk3link.CPU_GetLastResponse();
		// Response 1 is expected after a halt. On success the method returns 1, not SUCCESS, and
		// brinfopc must have at least one element to receive the PC.
		if ((status == 0) && (lasterr == 1))
		{
			status = lasterr;
			// Get PC value
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			brinfopc[0] = (short) mrk3link.CPU_GetReg(MRK3LINK_REG_PC);
		}
		else
		{
			status = ERROR_UNEXPECTED_RESPONSE;
		}

		return status;
	}

	public int setBaudrate(short speed)
	{
		int status = SUCCESS;

		// Check parameters
		if (speed > 3)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Baudrate is not set here, only pending errors are cleared
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
		}

		return status;
	}

	public int getDeviceStatus(short[] dstatus)
	{
		int status;

		// Get device status
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.CPU_GetStatus((byte) 0);
		// A nonnegative driver value is the device status, copied into dstatus[0]. dstatus needs
		// at least one element.
		if (status >= 0)
		{
			dstatus[0] = (short) status;
			status = SUCCESS;
		}
		else
		{
			status = ERROR_DRIVER;
		}

		return status;
	}

	public int programERomBits(short wordaddress, short parameter, short[] data)
	{
		int status, item;
		short[] itemBuffer;

		// Clear system buffer
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_CLEAN);

		// Send command
		final int commandProgEromBits = 0x16;
		status = mrk3link.CPU_SendCommand(commandProgEromBits, MODE_SEND);
		if (status == 0)
		{
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_SendData(wordaddress);
			if (status != 0)
			{
				return ERROR_DRIVER;
			}

			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_SendData(parameter);
			if (status != 0)
			{
				return ERROR_DRIVER;
			}

			// Send all data words
			for (int i = 0; i < data.length; i++)
			{
				if (mrk3link.HasError() != 0)
				{
					mrk3link.ClrError();
				}
				status = mrk3link.CPU_SendData(data[i]);
				if (status != 0)
				{
					return ERROR_DRIVER;
				}
			}

			// Ensure commands are processed completely before
			// checking buffer status
			status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_START);
			if (status == 0)
			{
				// Wait a while for writes completed
				Sleep(40);

				// Get number of items in System Buffer
				item = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_GET_CNT);
				// The single reply item is the device status, returned unchanged. No monitor entry
				// follows, unlike the mode commands.
				if (item > 1)
				{
					return ERROR_DRIVER;
				}
				else
				{
					// Read back EMU_CMD_BUFFER_READ command response
					itemBuffer = new short[item];
					status = mrk3link.EMU_ReadSystemBuffer(item, itemBuffer);
					if (status == 1)
					{
						status = itemBuffer[0];
					}
					else
					{
						status = ERROR_DRIVER;
					}
				}
			}
			else
			{
				status = ERROR_DRIVER;
			}
		}
		else
		{
			status = ERROR_DRIVER;
		}

		return status;
	} // End of programERomBits

	public int ioTest(short[] parameter)
	{
		int status, item;
		short[] itemBuffer;

		// Check parameters
		if (parameter.length != NUMBER_OF_WORDS)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Clear system buffer
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_CLEAN);

			// Send command
			final int commandIo = 0x17;
			status = mrk3link.CPU_SendCommand(commandIo, MODE_SEND);
			if (status == 0)
			{
				// Send all words
				for (int i = 0; i < NUMBER_OF_WORDS; i++)
				{
					if (mrk3link.HasError() != 0)
					{
						mrk3link.ClrError();
					}
					status = mrk3link.CPU_SendData(parameter[i]);
					if (status != 0)
					{
						return ERROR_DRIVER;
					}
				}

				// Ensure commands are processed completely before
				// checking buffer status
				status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_START);
				if (status == 0)
				{
					// Wait a while for writes completed
					Sleep(40);

					// Get number of items in System Buffer
					item = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_GET_CNT);
					if (item > 1)
					{
						return ERROR_DRIVER;
					}
					else
					{
						// Read back EMU_CMD_BUFFER_READ command response
						itemBuffer = new short[item];
						status = mrk3link.EMU_ReadSystemBuffer(item, itemBuffer);
						if (status == 1)
						{
							status = itemBuffer[0];
						}
						else
						{
							status = ERROR_DRIVER;
						}
					}
				}
				else
				{
					status = ERROR_DRIVER;
				}
			}
			else
			{
				status = ERROR_DRIVER;
			}
		}

		return status;
	}

	public int setVirginMode(short[] parameter)
	{
		int status, item;
		short[] itemBuffer;

		// Check parameter(s)
		if (parameter.length != NUMBER_OF_WORDS)
		{
			status = ERROR_INVALID_PARAM;
		}
		else
		{
			// Clear system buffer
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_CLEAN);

			// Send command
			final int commandSetVirgin = 0x4007;
			status = mrk3link.CPU_SendCommand(commandSetVirgin, MODE_SEND);
			if (status == 0)
			{
				// Send all words
				for (int i = 0; i < NUMBER_OF_WORDS; i++)
				{
					if (mrk3link.HasError() != 0)
					{
						mrk3link.ClrError();
					}
					status = mrk3link.CPU_SendData(parameter[i]);
					if (status != 0)
					{
						return ERROR_DRIVER;
					}
				}

				// Ensure commands are processed completely before
				// checking buffer status
				status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_START);
				if (status == 0)
				{
					// Wait a while for writes completed
					Sleep(40);

					// Get number of items in System Buffer
					item = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_GET_CNT);
					if (item > 1)
					{
						return ERROR_DRIVER;
					}
					else
					{
						// Read back EMU_CMD_BUFFER_READ command response
						itemBuffer = new short[item];
						status = mrk3link.EMU_ReadSystemBuffer(item, itemBuffer);
						if (status == 1)
						{
							int enter_status = 0;
							if (itemBuffer[0] == 0)
							{
								enter_status = mrk3link.CPU_EnterMonitor();
							}
							if (enter_status == 0)
							{
								status = itemBuffer[0];
							}
							else
							{
								status = ERROR_DRIVER;
							}
						}
						else
						{
							status = ERROR_DRIVER;
						}
					}
				}
				else
				{
					status = ERROR_DRIVER;
				}
			}
			else
			{
				status = ERROR_DRIVER;
			}
		}

		return status;
	}

	public int clrWatchp()
	{
		int status;

		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		status = mrk3link.CPU_ClrWatchp();

		if (status != 0)
		{
			status = ERROR_DRIVER;
		}

		return status;
	}
	
	public int SwapUsrCode()
	{
		int cmd    = 0x4001;
		int status;
		
		// SwapUsrCode is command 0x4001 sent in receive mode, so the result is the device's second
		// reply item.
		status = this.sendCommand(cmd, MODE_RECEIVE);
		
		return status;
	}
	
	public int sendCommand(int cmd, int mode)
	{
		int status;
		
		if (mode == MODE_SEND)
		{
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_SendCommand(cmd, mode);
			if(status != 0)
			{
				status = ERROR_DRIVER;
			}
		}
	    else if (mode == MODE_RECEIVE) 
	    {
	    	int item;
	        short[] itemBuffer;
	    	status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_CLEAN);
	    	if (status == 0)
	    	{

	    		if (mrk3link.HasError() != 0)
	    		{
	    			mrk3link.ClrError();
	    		}
	    		status = mrk3link.CPU_SendCommand(cmd, mode);
	    		if (status == 0)
	    		{
	    			// Ensure commands are processed completely before
	    			// checking buffer status
	    			status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_START);
	    			if (status == 0)
	    			{
	    				// Wait a while for writes completed
	    				Sleep(40);

	    				// Get number of items in System Buffer
	    				item = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_GET_CNT);
	    				if (item > 3)
	    				{
	    					return ERROR_DRIVER;
	    				}
	    				else
	    				{
	    					// Read back EMU_CMD_BUFFER_READ command response
	    					itemBuffer = new short[item];
	    					status = mrk3link.EMU_ReadSystemBuffer(item, itemBuffer);
	    					// In receive mode the device answers with two items: the echoed
	    					// command id, then the result. Up to three items pass the count check,
	    					// but any count other than two makes the read fail this test.
	    					if ((status == 2) && (itemBuffer[0] == cmd))
	    					{
	    						status = itemBuffer[1];
	    					}
	    					else
	    					{
	    						status =  ERROR_DRIVER;
	    					}
	    				}
	    			}
	    			else
	    			{
	    				status = ERROR_DRIVER;
	    			}
	    		}
	    		else
	    		{
	    			status = ERROR_DRIVER;
	    		}
	    	}
	    	else
	    	{
	    		status = ERROR_DRIVER;
	    	}
	    }
	    else
	    {
	    	// Invalid parameter
			status = ERROR_INVALID_PARAM;
	    }
		
		return status;
	}
	
	public int sendData(int dataword, int mode)
	{
		int status;
		
		if (mode == MODE_SEND)
		{
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_SendData(dataword);
			if(status != 0)
			{
				status = ERROR_DRIVER;
			}
		}
		else if(mode == MODE_RECEIVE)
		{
			if (mrk3link.HasError() != 0)
			{
				mrk3link.ClrError();
			}
			status = mrk3link.CPU_SendData(dataword);
			if(status == 0)
			{
				status = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_START);
				if (status == 0)
				{
					// Wait a while for writes completed
					Sleep(40);

					// Get number of items in System Buffer
					int item;
					short[] itemBuffer;
					item = mrk3link.EMU_ControlSystemBuffer(EMU_CMD_BUFFER_GET_CNT);
					if (item > 1)
					{
						return ERROR_DRIVER;
					}
					else
					{
						// Read back EMU_CMD_BUFFER_READ command response
						itemBuffer = new short[item];
						status = mrk3link.EMU_ReadSystemBuffer(item, itemBuffer);
						if (status == 1)
						{
							status =  itemBuffer[0];
						}
						else
						{
							status = ERROR_DRIVER;
						}
					}
				}
				else
				{
					status = ERROR_DRIVER;
				}
			}
			else
			{
				status = ERROR_DRIVER;
			}
		}
		else
		{
			// An unknown mode gives ERROR_DRIVER here, while sendCommand returns
			// ERROR_INVALID_PARAM for the same case.
			status = ERROR_DRIVER;
		}
		
		return status;
	}

	public int getLastResponse()
	{
		int status;
		
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		// Returns the raw device response code, not one of this class's error constants.
		status = mrk3link.CPU_GetLastResponse();
		return status;
	}

	public int hasError()
	{
		int status;

		status = mrk3link.HasError();
		return status;
	}

	public void clrError()
	{
		mrk3link.ClrError();
	}
	
	public int isHaltedEx(byte SuppressErrorOut)
	{
		int status;
		
		if (mrk3link.HasError() != 0)
		{
			mrk3link.ClrError();
		}
		// Returns the driver value unchanged, after clearing any pending link error.
		status = mrk3link.CPU_IsHaltedEx(SuppressErrorOut);
		return status;
	}

	public int emuControlSystemBuffer(int cmd)
	{
		int status;
      
		// Pass-through to the system buffer; cmd takes one of the EMU_CMD_BUFFER_* values.
		status = mrk3link.EMU_ControlSystemBuffer(cmd);
		return status;
	}

	public int emuReadSystemBuffer(int NumItems, short[] buffer)
	{
		int status;
		
		status = mrk3link.EMU_ReadSystemBuffer(NumItems, buffer);
		return status;
	}

	public int copyPage(int src, int dest)
	{
		final int cmd = 0x19;
		int status;
		
		status = sendCommand(cmd, MODE_SEND);
		if (status != 0)
		{
			return status;
		}
		
		status = sendData (src, MODE_SEND);
		if (status != 0)
		{
            return status;
        }   		
        // Order is command 0x19, source, then destination. Only the destination is sent in receive
        // mode, so its reply is the result.
        status = sendData (dest, MODE_RECEIVE);		
		
		return status;
	}

	public int setBitField(short address, short width, short pos, short data)
	{
		final int cmd = 0x18;
		int status;
		// Position goes in bits 0-3 and width in bits 4-7. Both are cut to four bits, so width 3
		// at pos 5 gives 0x35.
		int parameter = (pos & 0xf);    // Range 0-15
        parameter |= ((width << 4) & 0xF0);
		
		status = sendCommand(cmd, MODE_SEND);
		if (status != 0)
		{
			return status;
		}
		
		status = sendData(address, MODE_SEND);
        if (status != 0)
        {
            return status;
        }   		
        status = sendData (parameter, MODE_SEND);
        if (status != 0)
        {
            return status;
        }   		
        // The final data word is sent in receive mode so that the device's single reply item
        // becomes the result.
        status = sendData(data, MODE_RECEIVE);		
		
		return status;
	}

	public int upload(String filename, int address, int numOfBytes)
	{
		return mrk3link.upload(filename, address, numOfBytes);
	}

	public int download(String filename, int address)
	{
		return mrk3link.download(filename, address);
	}

}
