package ru.zenmerel.cardashboard.io;

import com.github.pires.obd.commands.ObdCommand;

/**
 * A command queued in ObdGatewayService, with the id the queue gave it and its state. A new job
 * is NEW.
 */
public class ObdCommandJob {
    private Long id;
    private ObdCommand command;
    private ObdCommandJobState state;

    public ObdCommandJob(ObdCommand command) {
        this.command = command;
        state = ObdCommandJobState.NEW;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ObdCommand getCommand() {
        return command;
    }

    public ObdCommandJobState getState() {
        return state;
    }

    public void setState(ObdCommandJobState state) {
        this.state = state;
    }

    public enum ObdCommandJobState {
        NEW,
        RUNNING,
        FINISHED,
        EXECUTION_ERROR,
        BROKEN_PIPE,
        QUEUE_ERROR,
        NOT_SUPPORTED
    }
}
