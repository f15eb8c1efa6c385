/*
 * Checks that AboutCommand, given a private message "about" whose author is the bot itself, never
 * asks the event for its channel.
 */
package com.ixdeza.discordbot.cmd;

import org.javacord.api.event.message.MessageCreateEvent;
import org.junit.jupiter.api.Test;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class CommandListenerTest {

    @Test
    void ignoresOwnMessage() {
        MessageCreateEvent event = mock(MessageCreateEvent.class, RETURNS_DEEP_STUBS);
        // Both ids are "1", so the author matches the bot's own user; RETURNS_DEEP_STUBS lets
        // these chained getters be stubbed directly.
        when(event.getMessageAuthor().getIdAsString()).thenReturn("1");
        when(event.getApi().getYourself().getIdAsString()).thenReturn("1");
        when(event.isPrivateMessage()).thenReturn(true);
        when(event.getMessageContent()).thenReturn("about");
        new AboutCommand().onMessageCreate(event);
        verify(event, never()).getChannel();
    }
}
