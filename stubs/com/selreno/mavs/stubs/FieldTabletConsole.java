// The start command's entry point: reads typed commands from standard input and prints the tablet's screen
// after each (see README). Run through JUnitCore by stubs/start-tablet.sh; its name keeps it out of `mvn test`.
package com.selreno.mavs.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldTabletConsole {
    @Test
    public void console() throws Exception {
        FieldTablet tablet = FieldTablet.prepare();
        System.out.println("Supabase stand-in: " + SupabaseStandIn.shared().url() + " (stored objects in " + SupabaseStandIn.shared().storageDir() + ")");
        System.out.println("Field package: " + tablet.packageRoot());
        System.out.println(tablet.launch().screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            try {
                System.out.println(tablet.run(line));
            } catch (Throwable e) {
                System.out.println("ERROR: " + e);
            }
            System.out.flush();
            if (line.trim().equals("quit")) break;
        }
        System.out.println("Requests the Supabase stand-in served:");
        SupabaseStandIn.shared().requestLog().forEach(System.out::println);
    }
}
