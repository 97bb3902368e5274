/*
 * Runs a command's argument array as a process and gathers its standard output line by line.
 */
package com.talvarix.der;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

class ShellCommandRunner {
    private static String TAG = "com.talvarix.b.a.c";

    public ArrayList<String> runCommand(RootCheckCommands command)
    {
        ArrayList<String> res = new ArrayList<String>();
        Process p = null;
        try {
            // Returns null, not an empty list, when the process cannot start.
            p = Runtime.getRuntime().exec(command.commands);
        } catch (Exception e) {
            return null;
        }

        BufferedReader in =
                new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line=null;
        try {
            // Standard error is not read; a read error is printed and the lines gathered so far
            // are returned.
            line = in.readLine();

            while ((line) != null) {
                res.add(line);
                line = in.readLine();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Destroying the process in finally ends it whether reading finished or failed.
            p.destroy();
        }

        return  res;
    }

}
