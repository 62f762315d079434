/*
 * Runs Main.main with standard output captured in a buffer, then checks that the report holds each
 * expected line and ends with the line done.
 */
package com.ralvelor.automotive.cai.mantrac.mrk3mdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainTest {
    @Test
    public void reportsTheEmulatorAndEndsWithDone() {
        // Kept so the finally block can restore it even if main throws; otherwise later tests
        // would print into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(captured, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String report = captured.toString();
        // The regex \R matches any line break, so the report splits the same way with \n or \r\n
        // endings.
        List<String> lines = Arrays.asList(report.split("\\R"));
        for (String line : new String[] { "2-Link firmware: 2-Link stand-in firmware 1.02", "2-Link serial number: 4711",
                "VTarget: 620", "SDA: 1", "SCL: 1", "FPGA: 1", "TargetPowerOn: 1", "Version item 0: 3",
                "Version item 2: 8210" }) {
            // contains compares whole lines, so each expected text must stand as a line by itself.
            assertTrue(line + " missing in:\n" + report, lines.contains(line));
        }
        // split drops trailing empty strings, so a final newline after done still leaves done as
        // the last element.
        assertEquals("done", lines.get(lines.size() - 1));
    }
}
