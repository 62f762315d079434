package com.ralvelor.automotive.cai.mantrac.mrk3mdi;

/**
 * Holder passed to CPU_GetRegsAll. Register values above 0x7FFF read as negative shorts.
 */
public class Mrk3Registers {
    public short PC; // Program counter    
    public short PSW; // Program status word
    public short R0;  // General-purpose registers
    public short R1;
    public short R2;
    public short R3;
    public short R4;
    public short R5;
    public short R6;
    public short R7;
}
