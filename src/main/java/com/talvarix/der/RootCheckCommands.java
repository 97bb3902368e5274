/*
 * Names a shell command whose argument array SimpleStringDecoder decodes when the enum
 * initializes, for ShellCommandRunner to execute.
 */
package com.talvarix.der;

public enum  RootCheckCommands
{
    check_su_binary(new String[] {
            SimpleStringDecoder.decode(
                    "1F1B340A33555847282E5A2E1A442C590D4F")
            ,
            SimpleStringDecoder.decode("431D")
    });

    RootCheckCommands(String[] commands)
    {
        this.commands = commands;
    }
    String[] commands;
}
