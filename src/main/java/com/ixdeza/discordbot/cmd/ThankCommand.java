package com.ixdeza.discordbot.cmd;

import java.util.regex.Pattern;

import org.javacord.api.event.message.MessageCreateEvent;

/**
 * No help lines, so it is absent from the help embed but still reacts.
 */
@Command(triggers = {Command.Trigger.MENTION, Command.Trigger.PRIVATE_MESSAGE})
public class ThankCommand extends BotCommandListener {

    //RegExp to detect the if someone want to thank the bot
    private static final Pattern PATTERN = Pattern.compile("(thanks?|thx|merci)", Pattern.CASE_INSENSITIVE);

    //Random reactions to add
    public static final String[] REACTIONS = new String[]{
        "😊",
        "❤",
        "👍",
        "😼"
    };

    /**
     * Detect that someone try to thank the bot
     *
     * @param event
     * @return
     */
    @Override
    public boolean triggered(MessageCreateEvent event) {
        // "thanks?" covers both "thank" and "thanks", anywhere in the message.
        return PATTERN.matcher(event.getMessageContent()).find();
    }

    /**
     * Add a reaction to the message
     *
     * @param event
     */
    @Override
    public void action(MessageCreateEvent event) {
        // A reaction is picked at random on each call, so repeated thanks may get different emoji.
        event.getMessage().addReaction(getRandomFromArray(REACTIONS));
    }

}
