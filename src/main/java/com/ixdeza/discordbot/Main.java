/*
 * Starts the bot and registers its commands. It reads a token from a file and logs in, waiting for
 * the login to finish. It then finds every subclass of CommandListener in the package that carries
 * @Command, registers one instance of each as a message listener, and records its help lines in
 * HELPS for HelpCommand to render. Finally it logs an invite link built from the permission
 * bitmask and adds a shutdown hook that disconnects.
 */
package com.ixdeza.discordbot;

import com.ixdeza.discordbot.cmd.Command;
import com.ixdeza.discordbot.cmd.CommandListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.javacord.api.DiscordApi;
import org.javacord.api.DiscordApiBuilder;
import org.javacord.api.entity.permission.Permissions;
import org.reflections.Reflections;

public class Main {

    /**
     * Not final, because a valid -dp value replaces it before the invite link is built.
     */
    private static int DISCORD_PERMISSIONS = 3669056;

    private static DiscordApi api;
    /**
     * Maps section name to a map of command class simple name to help lines. Both levels are
     * TreeMaps, so sections and commands within a section come out in alphabetical order, which is
     * the order HelpCommand prints. The map is filled only by the loading loop in main.
     */
    public static final Map<String, Map<String, String[]>> HELPS = new TreeMap<>();

    public static void main(String[] args) throws ParseException {
        Options options = new Options();
        options.addOption("dk", "discord-key", true, "Path to the file containing the discord key (default to discordkey)");
        options.addOption("dp", "discord-permissions", true, String.format("Discord permissions (default to %d)", DISCORD_PERMISSIONS));
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = parser.parse(options, args);
        // An unparsable -dp value ends the process with status 1 before any login attempt.
        if (cmd.hasOption("dp")) {
            try {
                DISCORD_PERMISSIONS = Integer.parseInt(cmd.getOptionValue("dp"));
            } catch (NumberFormatException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Error reading permissions " + cmd.getOptionValue("dp"), ex);
                System.exit(1);
            }
        }
        String discordkey = null;
        try {
            // With no -dp/-dk options, this reads "discordkey" from the working directory. trim
            // drops a trailing newline that would otherwise break the token.
            discordkey = new String(Files.readAllBytes(Paths.get(cmd.getOptionValue("dk", "discordkey"))), StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Error loading discord key", ex);
            System.exit(1);
        }
        Logger.getLogger(Main.class.getName()).info("Login ...");
        // join blocks until login completes; a failed login surfaces as an exception thrown out of
        // main.
        api = new DiscordApiBuilder().setToken(discordkey).login().join();
        Logger.getLogger(Main.class.getName()).info("Loading commands ...");
        int count = 0;
        // The abstract BotCommandListener is skipped here. Neither it nor CommandListener carries
        // @Command, so the annotation lookup returns null. Through @Inherited, a subclass of an
        // annotated command would be registered too.
        for (Class<? extends CommandListener> t : new Reflections("com.ixdeza.discordbot").getSubTypesOf(CommandListener.class)) {
            try {
                Command annotation = t.getAnnotation(Command.class);
                if (annotation == null) {
                    continue;
                }
                // Registration happens before the help check, so commands with an empty help array
                // still react to messages but are not listed.
                api.addMessageCreateListener(t.newInstance());
                if (annotation.help().length == 0) {
                    continue;
                }
                if (!HELPS.containsKey(annotation.helpSection())) {
                    HELPS.put(annotation.helpSection(), new TreeMap<>());
                }
                HELPS.get(annotation.helpSection()).put(t.getSimpleName(), annotation.help());
                // Only commands with help lines are counted. Of the commands here, About and Help
                // give a count of 2, while Quit and Thank are registered but not counted.
                ++count;
            } catch (InstantiationException | IllegalAccessException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "{0} command(s) loaded", count);
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "You can invite the bot by using the following url: {0}", api.createBotInvite(Permissions.fromBitmask(DISCORD_PERMISSIONS)));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                Logger.getLogger(Main.class.getName()).info("Disconecting ...");
                Main.api.disconnect();
                Logger.getLogger(Main.class.getName()).info("Disconected");
            }
        });
    }
}
