/*
 * Base of every command. onMessageCreate filters each incoming message and calls the subclass's
 * triggered, then action, at most once per event. It ignores the bot's own messages and classes
 * without @Command. It then lets the annotation's trigger list decide whether a mention, a private
 * message, or any message is enough.
 */
package com.ixdeza.discordbot.cmd;

import java.util.Arrays;
import java.util.Collection;

import org.javacord.api.event.message.MessageCreateEvent;
import org.javacord.api.listener.message.MessageCreateListener;

/**
 * Extended CommandListener
 */
public abstract class CommandListener implements MessageCreateListener {

    public abstract boolean triggered(MessageCreateEvent event);

    public abstract void action(MessageCreateEvent event);

    @Override
    public void onMessageCreate(MessageCreateEvent event) {
        //Avoid bot feedback loop
        if (event.getMessageAuthor().getIdAsString().equals(event.getApi().getYourself().getIdAsString())) {
            return;
        }
        // getClass() is the concrete subclass, so the annotation is read from the command itself,
        // or inherited from an annotated superclass.
        Command commandAnnotation = getClass().getAnnotation(Command.class);
        if (commandAnnotation == null) {
            return;
        }
        // An empty triggers array means every message is tested with triggered.
        Collection<Command.Trigger> triggers = Arrays.asList(commandAnnotation.triggers());
        //Trigger even on all messages
        if (triggers.isEmpty() && triggered(event)) {
            action(event);
            return;
        }
        // The mention and private-message checks are independent. If triggered returns false for a
        // mention, the private-message branch may call triggered again for the same event.
        if (triggers.contains(Command.Trigger.MENTION) && event.getMessage().getMentionedUsers().contains(event.getApi().getYourself())) {
            if (triggered(event)) {
                action(event);
                return;
            }
        }
        if (triggers.contains(Command.Trigger.PRIVATE_MESSAGE) && event.isPrivateMessage()) {
            if (triggered(event)) {
                action(event);
                return;
            }
        }
    }
}
