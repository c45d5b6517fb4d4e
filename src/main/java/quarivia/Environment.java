/*
 * Gathers two start-up helpers: one refuses to run where no display is available, and the other
 * gives the calling thread the class loader that loaded these classes.
 */
package quarivia;

import java.awt.GraphicsEnvironment;

/** What the program needs of the machine it runs on, and the set-up of its threads. */
public class Environment {

    /** The phone is a window: it needs a display. */
    static void checkSupport() {
        if (GraphicsEnvironment.isHeadless()) throw new UnsupportedOperationException("no display");
    }

    /** Gives a new thread the program's class loader. */
    static void initThread() {
        Thread.currentThread().setContextClassLoader(Environment.class.getClassLoader());
    }
}
