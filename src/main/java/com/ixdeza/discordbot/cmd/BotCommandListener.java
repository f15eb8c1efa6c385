/*
 * Adds shared helpers for commands: case-insensitive substring tests against the message content
 * and a random pick from an array. QuitCommand and ThankCommand use the pick to choose a reply or
 * a reaction.
 */
package com.ixdeza.discordbot.cmd;

import java.util.Random;

import org.javacord.api.event.message.MessageCreateEvent;

public abstract class BotCommandListener extends CommandListener {

    public boolean contain(MessageCreateEvent event, String text) {
        return event.getMessageContent().toLowerCase().contains(text.toLowerCase());
    }

    public boolean contain(MessageCreateEvent event, String[] texts) {
        String message = event.getMessageContent().toLowerCase();
        for (String text : texts) {
            if (message.contains(text.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty array makes nextInt(0) throw. A fresh Random is created on each call.
     */
    public static <T> T getRandomFromArray(T[] array) {
        return array[new Random().nextInt(array.length)];
    }
}
