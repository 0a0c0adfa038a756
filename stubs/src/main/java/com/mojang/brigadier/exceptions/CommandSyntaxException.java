// Stand-in for brigadier's CommandSyntaxException: input that does not parse as a command the source may run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message + " at position " + cursor + ": " + input, null, false, false);
        this.input = input;
    }

    public String getInput() {
        return input;
    }

}
