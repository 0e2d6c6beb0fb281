/*
 * Daemon thread that runs Global.pipe between the given streams, so it never keeps the JVM alive.
 * An IOException is rethrown as a script runtime exception, which ends the thread.
 */
package unnamed;

import external.sdk.pendo.io.il.mozilla.javascript.tools.shell.Global;
import external.sdk.pendo.io.mozilla.javascript.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShellStreamThread extends Thread {

    public boolean interactive;
    public InputStream input;
    public OutputStream output;

    public ShellStreamThread(boolean interactive, InputStream input, OutputStream output) {
        // setDaemon must happen before start, which is why it is done in the constructor.
        setDaemon(true);
        this.interactive = interactive;
        this.input = input;
        this.output = output;
    }

    @Override
    public void run() {
        try {
            Global.pipe(interactive,input,output);
        }
        catch (IOException e) {
            throw Context.throwAsScriptRuntimeEx(e);
        }
    }
}
