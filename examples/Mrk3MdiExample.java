import com.ralvelor.automotive.cai.mantrac.mrk3mdi.Mrk3Mdi;

/**
 * Short example of the Mrk3Mdi library: opens the link on port 0, writes and reads data memory and
 * EROM, reads the registers and closes. Every call returns an int status, 0 for success.
 */
public class Mrk3MdiExample
{
	public static void main(String[] args)
	{
		Mrk3Mdi mdi = new Mrk3Mdi();
		int status;
		short[] read = new short[2];
		short[] registers = new short[mdi.MRK3LINK_NUM_REGS];

		status = mdi.open(0);
		System.out.println("open: " + status);
		if (status != mdi.SUCCESS)
		{
			return;
		}
		System.out.println("enterMonitor: " + mdi.enterMonitor());

		System.out.println("setData: " + mdi.setData((short) 0x0100, (short) 4, new short[] { 0x1234, 0x5678 }));
		status = mdi.getData((short) 0x0100, (short) 4, read);
		System.out.printf("getData: %d, 0x%04X 0x%04X\n", status, read[0], read[1]);

		System.out.println("programERomWord: " + mdi.programERomWord((short) 0x0040, (short) 0xBEEF));
		status = mdi.getERomWords((short) 0x0040, (short) 1, read);
		System.out.printf("getERomWords: %d, 0x%04X\n", status, read[0]);

		status = mdi.getRegisters(registers);
		System.out.printf("getRegisters: %d, PC 0x%04X, PSW 0x%04X, R0 0x%04X\n", status,
				registers[mdi.MRK3LINK_REG_PC], registers[mdi.MRK3LINK_REG_PSW], registers[mdi.MRK3LINK_REG_R0]);

		mdi.close();
		System.out.println("closed");
	}
}
