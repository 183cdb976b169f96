package uk.co.beldanor.lib;

import java.util.concurrent.Executor;

/**
 * Runs an AsyncTask's background work at once on the calling thread; onPostExecute follows when
 * the main looper idles.
 */
public class RunAtOnce implements Executor {

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
