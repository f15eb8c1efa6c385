/*
 * Answers help requests with an embed built from Main.HELPS. The first call builds the embed and
 * caches it in the static HELP field; later calls resend that same builder. Any entries added to
 * HELPS after the first request therefore never appear. The help icon is read from the classpath
 * once, when the class is initialised.
 */
package com.ixdeza.discordbot.cmd;

import com.ixdeza.discordbot.Main;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.javacord.api.entity.message.embed.EmbedBuilder;
import org.javacord.api.event.message.MessageCreateEvent;

@Command(triggers = {Command.Trigger.MENTION, Command.Trigger.PRIVATE_MESSAGE}, helpSection = "General", help = "**help** : Show this help")
public class HelpCommand extends CommandListener {

    // Null until the first action call, then holds the cached embed for the life of the process.
    public static EmbedBuilder HELP = null;

    //RegExp that detect if someone want help
    private static final Pattern PATTERN = Pattern.compile("(help|usage|guide|aide)", Pattern.CASE_INSENSITIVE);

    //Help asset
    private static final String HELP_ASSET = "https://cdn.discordapp.com/app-assets/APPLICATION_ID/ASSET_ID.png";

    //Image to use as help
    private static BufferedImage HELP_ICON;

    static {
        try {
            // A read failure is only logged, leaving HELP_ICON null for the embed author.
            HELP_ICON = ImageIO.read(HelpCommand.class.getResource("/discordbot/help.png"));
        } catch (IOException ex) {
            Logger.getLogger(HelpCommand.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Check if someone is asking for help
     *
     * @param event
     * @return
     */
    @Override
    public boolean triggered(MessageCreateEvent event) {
        // find matches anywhere in the text without case, so "Helpful" or "AIDE" also trigger.
        return PATTERN.matcher(event.getMessageContent()).find();
    }

    /**
     * Send the help embed in the channel
     *
     * @param event
     */
    @Override
    public void action(MessageCreateEvent event) {
        //Build help message once
        if (HELP == null) {
            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setAuthor("HELP", "", HELP_ICON);
            embedBuilder.setColor(new Color(31, 74, 143));
            // Example: "General" holds AboutCommand and HelpCommand in that sorted order, each
            // with one line. This yields "- **about**: Get information about me\n- **help** : Show
            // this help". Every line gets "- ", and newlines go only between lines, never at the
            // end.
            for (Map.Entry<String, Map<String, String[]>> entry : Main.HELPS.entrySet()) {
                String section = entry.getKey();
                Map<String, String[]> commands = entry.getValue();
                StringBuilder sb = new StringBuilder();
                Iterator<String[]> helpLinesIterator = commands.values().iterator();
                while (helpLinesIterator.hasNext()) {
                    String[] helpLines = helpLinesIterator.next();
                    Iterator<String> it = Arrays.asList(helpLines).iterator();
                    while (it.hasNext()) {
                        sb.append("- ");
                        sb.append(it.next());
                        if (it.hasNext()) {
                            sb.append("\n");
                        }
                    }
                    if (helpLinesIterator.hasNext()) {
                        sb.append("\n");
                    }
                }
                // One field per section, in the alphabetical order of the HELPS keys.
                embedBuilder.addField(section, sb.toString());
            }
            HELP = embedBuilder;
        }
        event.getChannel().sendMessage(HELP);
    }
}
