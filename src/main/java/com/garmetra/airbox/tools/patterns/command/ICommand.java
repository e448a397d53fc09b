package com.garmetra.airbox.tools.patterns.command;

/**
 * A command that BaseCommandInvoker queues and runs. The invoker finds a queued command by comparing
 * it with a command name through equals, so implementations are equal to their own command name.
 */
public interface ICommand {
    Object getCommandName();

    void execute();
}
