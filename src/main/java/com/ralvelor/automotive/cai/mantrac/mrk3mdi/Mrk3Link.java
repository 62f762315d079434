/*
 * Java side of a JNI binding to the phcaiMrk3MdiJni library, where every method except logMessage,
 * errorMessage and the no-argument Open is native. The class also serves as the callback object
 * the library is given: the static block loads the library at class initialization, and Open()
 * passes this instance as the callback. Results come back as int or byte codes, or through arrays
 * and objects passed in, as Main does with Mrk3LinkHwStatus and CPU_GetVersion.
 */
package com.ralvelor.automotive.cai.mantrac.mrk3mdi;

public class Mrk3Link implements Mrk3LinkCallbackInterface {
    static {
        // Runs once when the class is initialized; if the library cannot be found, initialization
        // fails and no instance can be made.
        System.loadLibrary("phcaiMrk3MdiJni");
    }

    /**
     * Callback method required by Mrk3LinkCallbackInterface; each message goes straight to
     * standard output.
     */
    public void logMessage(String s) {
        System.out.println(s);
    }
    /**
     * Prefixes a blank line and an asterisk banner so errors stand out among log lines.
     */
    public void errorMessage(String s) {
        System.out.println("\n****** Error: " + s);
    }

    // generic
    public native char[] getJniDllVersion();
    
    /**
     * Native methods are bound by their Java names and parameter types, so renaming, moving or
     * changing the signature of one breaks its binding to the library.
     */
    public native int upload(String filePath, int address, int numOfBytes);
    public native int download(String filePath, int address);
    
    public native void Close();
    public native void CloseEx(byte nCloseMode);
    public native void ClrError();
    public native String  GetCompileDateTime();
    public native int  GetDLLVersion();
    public native int  HasError();
    public native byte  IsOpen();
    public native int  Open(Mrk3LinkCallbackInterface callback);
    /**
     * Overload that registers this instance as the callback object for the native Open.
     */
    public int Open() {
        return Open(this);
    }
    public native byte  SelectUSB(int nBusId);
    public native void SetLogFile(String szFileName);
    public native int  CPU_Abort();
    public native int  CPU_CalcSign(int Addr, int nNumBytes,
            byte[] tResult);
    public native int  CPU_ClrWatchp();
    public native int  CPU_CopyPage(int SrcAddr, int DstAddr);
    public native int  CPU_EnterMonitor();
    public native int  CPU_Erase();
    public native int  CPU_GetData(int Addr, 
            int nNumBytes, byte[] D);
    public native int  CPU_GetEEPROM(int Addr, 
            int nNumBytes, byte[] D);
    public native int  CPU_GetEROM(int Addr, 
            int nNumBytes, byte[] D);
    public native int  CPU_GetLastResponse();
    public native int  CPU_GetReg(int nRegID);
    public native int  CPU_GetRegsAll(Mrk3Registers R);
    public native int  CPU_GetStatus(byte nBusID);
    public native int  CPU_GetULP(int Addr, 
            int nNumWords, int[] ULP);
    /**
     * Main calls this first with an empty array and then with 64 slots, and treats the return
     * value as the number of version items.
     */
    public native int  CPU_GetVersion(int[] tVersions);
    public native int  CPU_Go();
    public native int  CPU_Halt();
    public native int  CPU_IoTest(int nVal);
    public native int  CPU_IsHalted();
    public native int  CPU_IsHaltedEx(byte nCPUID);
    public native int  CPU_IsProtected();
    public native int  CPU_PowerOnReset();
    public native int  CPU_ProgEEPROM(int Addr, 
            int nNumBytes, byte[] D);
    public native int  CPU_ProgEROM(int Addr, int nNumBytes,
            byte[] D);
    public native int  CPU_ProgPfBits(int Addr,
            int nNumBytes, int nNumBits, byte[] tBitmap);
    public native int  CPU_ProgULP(int Addr, int nNumWords,
            int[] ULP);
    public native int  CPU_ProgUlpBytes(int Address,
            int ByteCount, int DataByte);
    public native int  CPU_Protect();
    public native int  CPU_Reset();
    public native int  CPU_SendCommand(int Addr, int Code);
    public native int  CPU_SendData(int D);
    public native int  CPU_SetBaud(int nBaud);
    public native int  CPU_SetBitField(int Addr, int nNumWords,
            int nNumBits, int nValue);
    public native int  CPU_SetData(int Addr, int nNumBytes,
            byte[] D);
    public native int  CPU_SetReg(int nRegID, int nRegData);
    public native int  CPU_Step();
    public native int  CPU_Unprotect(String szCode);
    public native int  CPU_WriteBP(int Addr, int nConfig);
    /**
     * The reply comes back through a String array because a Java String cannot be changed in
     * place.
     */
    public native int  EMU_ExecCommand(String szCmd, String[] szReply);
    public native int  EMU_ControlSystemBuffer(int nMode);
    public native int  EMU_ControlUserBuffer(int nMode);
    public native int  EMU_GetCaps();
    public native String  EMU_GetFirmwareString();
    /**
     * Main reads the status fields only after this returns 0.
     */
    public native int  EMU_GetHWStatus(Mrk3LinkHwStatus tStatus);
    public native int  EMU_GetHWVersion();
    public native int  EMU_GetSN();
    public native int  EMU_ReadConfigMem(byte[] buf, int size,
            int offset);
    public native int  EMU_ReadSystemBuffer(int nOffset, short[] tBuffer);
    public native int  EMU_ReadUserBuffer(int nOffset, short[] tBuffer);
    public native int  EMU_SetUSBAddr(int nAddr);
    public native int  EMU_SwitchInterface(byte bInterface);
    public native int  EMU_SwitchPower(byte nState);
    public native int  EMU_SwitchPowerEx(byte nState);
    public native int  EMU_WriteConfigMem(byte[] buf,
            int nNumBytes, int Offset);

}
