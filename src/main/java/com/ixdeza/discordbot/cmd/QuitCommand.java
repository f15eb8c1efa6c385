package com.ixdeza.discordbot.cmd;

import java.util.regex.Pattern;

import org.javacord.api.event.message.MessageCreateEvent;

/**
 * No help lines, so it works but is hidden from the help and not counted at startup.
 */
@Command(triggers = {Command.Trigger.PRIVATE_MESSAGE, Command.Trigger.MENTION})
public class QuitCommand extends BotCommandListener {

    //RegExp to detect that some wants the bot to leave (start playing in real life ?)
    private static final Pattern PATTERN = Pattern.compile("(barre[ \\t]+toi|casse[ \\t]+toi|au[ \\t]+revoir|bye|sayonara)", Pattern.CASE_INSENSITIVE);
    
    //Possible quit text
    public static final String[] TEXT_BYE = new String[]{
        "Bye",
        "Sayonara"
    };

    /**
     * Detect that the bot's owner want to tell the bot to get the fuck out
     *
     * @param event
     * @return
     */
    @Override
    public boolean triggered(MessageCreateEvent event) {
        // Only the bot owner or a team member can trigger it. Anyone else sending "bye" is
        // ignored.
        return (event.getMessageAuthor().isBotOwner() || event.getMessageAuthor().isTeamMember()) && PATTERN.matcher(event.getMessageContent()).find();
    }

    /**
     * Send a ridiculous quit message then disconnect from the server
     *
     * @param event
     */
    @Override
    public void action(MessageCreateEvent event) {
        // join() waits until the farewell is sent, so disconnect() does not cut it off.
        event.getChannel().sendMessage(getRandomFromArray(TEXT_BYE)).join();
        event.getApi().disconnect();
    }
}
