// Stand-in for brigadier's CommandContext: the source and input a command runs with.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final CommandNode<S> node;

    public CommandContext(S source, String input, CommandNode<S> node) {
        this.source = source;
        this.input = input;
        this.node = node;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    /**
     * The command is read from the node at each call, unlike brigadier, which stores the parsed
     * command.
     */
    public Command<S> getCommand() {
        return node.getCommand();
    }
}
