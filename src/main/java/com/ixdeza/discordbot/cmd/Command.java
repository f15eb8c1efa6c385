package com.ixdeza.discordbot.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark a class as a CommandListener
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Command {

    /**
     * Event that triggers this command
     *
     * @return
     */
    Trigger[] triggers();

    /**
     * Array of string that represent the help of the command. MUST NOT CONTAIN
     * \n (multiline should be separated by array entries)
     *
     * @return
     */
    String[] help() default {};

    /**
     * Section in wich the command will be listed
     *
     * @return
     */
    String helpSection() default "Others";

    /**
     * An empty triggers array makes the listener consider every message. Otherwise a message must
     * match one listed trigger before triggered() is asked.
     */
    public static enum Trigger {
        MENTION,
        PRIVATE_MESSAGE
    }
}
