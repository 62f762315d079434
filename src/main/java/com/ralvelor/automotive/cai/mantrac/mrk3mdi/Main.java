/*
 * Runs a console check of the native link: it prints the JNI and library versions, then only if
 * Open returns 0 prints 2-Link identity data, enters monitor mode, reads hardware status and CPU
 * version items, and closes the link. Close is reached only after a successful Open, while "done"
 * is printed either way.
 */
package com.ralvelor.automotive.cai.mantrac.mrk3mdi;

public class Main {
    public static void main(String[] args) {
        // Creating the instance runs Mrk3Link's static initializer, which loads the native
        // library, so a missing library stops the program here.
        Mrk3Link  mrk3link = new Mrk3Link();
        
        // The native call returns a char array, which is wrapped in a String so its text is
        // printed rather than the array's identity.
        System.out.println(  "JNI DLL version: " + (new String(mrk3link.getJniDllVersion())));
        System.out.println("MRK3Link.dll version: " + mrk3link.GetDLLVersion());
        System.out.println( "  compiled at " + mrk3link.GetCompileDateTime());
        if (mrk3link.Open() == 0) {
            System.out.println("2-Link firmware: " + mrk3link.EMU_GetFirmwareString());
            System.out.println("2-Link HW version: " + mrk3link.EMU_GetHWVersion());
            System.out.println("2-Link serial number: " + mrk3link.EMU_GetSN());
            System.out.println("Capabilities of 2-Link: " + mrk3link.EMU_GetCaps());
            // call some PCP command to test the CPU
            if (mrk3link.CPU_EnterMonitor() == 0) {
                Mrk3LinkHwStatus hwStatus = new Mrk3LinkHwStatus();
                int ret = mrk3link.EMU_GetHWStatus(hwStatus);
                if (ret == 0) {
                    System.out.println("VTarget: " + hwStatus.VTarget);    
                    System.out.println("SDA: " + hwStatus.SDA);    
                    System.out.println("SCL: " + hwStatus.SCL);    
                    System.out.println("SDAout: " + hwStatus.SDAout);    
                    System.out.println("Wakeout: " + hwStatus.Wakeout);    
                    System.out.println("FPGA: " + hwStatus.FPGA);    
                    System.out.println("TargetPowerOn: " + hwStatus.TargetPowerOn);    
                }
                
                // call CPU_GetVersion twice to get variable number of integer values
                int[] cpu_version = new int[0];
                // With a zero-length array the return value is taken as the expected item count;
                // the call with 64 slots must report the same count before any item is printed.
                int expectVersionItems = mrk3link.CPU_GetVersion(cpu_version);
                cpu_version = new int[64];  // preallocate 64 elements in array
                int versionItems = mrk3link.CPU_GetVersion(cpu_version); 
                if (versionItems == expectVersionItems) {
                    for (int i=0; i<versionItems; i++) {
                        System.out.println("Version item " + i + ": " + cpu_version[i]);
                    }
                }
                else
                    System.out.println("inconsistent result of CPU_GetVersion, expected " + expectVersionItems + ", got " +  versionItems );
            }
            
            mrk3link.Close();
        }
        System.out.println("done");
        
    }
}
