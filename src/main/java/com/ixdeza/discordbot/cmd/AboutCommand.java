package com.ixdeza.discordbot.cmd;

import java.util.regex.Pattern;

import org.javacord.api.event.message.MessageCreateEvent;

/**
 * Listed under "General" in the help embed. Reacts only when mentioned or in a private message.
 */
@Command(triggers = {Command.Trigger.MENTION, Command.Trigger.PRIVATE_MESSAGE}, helpSection = "General", help = {"**about**: Get information about me"})
public class AboutCommand extends CommandListener {

    //RegExp to detect that some wants to about information about the bot
    private static final Pattern PATTERN = Pattern.compile("(about|a[ \\t]+propos|à[ \\t]+propos)", Pattern.CASE_INSENSITIVE);
    //About message
    public static final String TEXT_ABOUT = "Hi, i'm a modular bot for discord.\nYou can get more information with the command *help* (in a private channel or by mentioning me).\nMy (not open) sources are available at https://scm.forge.example/scm/git/discordbot\n";

    /**
     * Check if the bot was triggered with this regex
     *
     * @param event
     * @return
     */
    @Override
    public boolean triggered(MessageCreateEvent event) {
        // find() matches anywhere in the message, case-insensitively, so a word merely containing
        // "about" also triggers.
        return PATTERN.matcher(event.getMessageContent()).find();
    }

    /**
     * Send the TEXT_ABOUT in the channel
     *
     * @param event
     */
    @Override
    public void action(MessageCreateEvent event) {
        // Sent without waiting for completion.
        event.getChannel().sendMessage(TEXT_ABOUT);
    }
}
