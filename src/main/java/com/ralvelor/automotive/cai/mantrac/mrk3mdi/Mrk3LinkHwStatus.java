package com.ralvelor.automotive.cai.mantrac.mrk3mdi;

/**
 * Holder filled by EMU_GetHWStatus. Java bytes and shorts are signed, so raw values above 127 or
 * 32767 print as negative numbers.
 */
public class Mrk3LinkHwStatus {
    public short VTarget; // ADC value at SOC pad for target board (MRKex)
    public byte SDA;  // Status of SDA line to monitor on Mrk4 interface (MRKex)
    public byte SCL;  // Status of SCL line to monitor on Mrk4 interface (MRKex)
    public byte SDAout; // Status of SDA line to enforce on Mrk4 interface (MRKex)
    public byte Wakeout; // Reset/wake-up signal on Mrk4 interface (MRKex)
    public byte FPGA; // Indicates state of the FPGA board (test if board 
                      // programming successful) (MRKex)
    public byte TargetPowerOn; // Indicates state of the 5V target board power 
                               // switch (MRKex)
}
