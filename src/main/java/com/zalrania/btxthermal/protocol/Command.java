/*
 * Base of sent and received frames, holding the numeric command type.
 */
package com.zalrania.btxthermal.protocol;

public class Command {
    public static final String TAG = "Command";
    public int type;

    public Command() {

    }
}
