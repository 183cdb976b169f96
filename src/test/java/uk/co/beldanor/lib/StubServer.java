package uk.co.beldanor.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import uk.co.beldanor.lib.app.AmberApp;

/**
 * Runs the stub booking server of stubs/server on a free port of this machine and points the
 * app's server address setting at it.
 */
public class StubServer {

    private final Process mProcess;

    public StubServer() throws IOException {
        String java = System.getProperty("java.home") + "/bin/java";
        mProcess = new ProcessBuilder(java, "stubs/server/BookingServer.java", "0").start();
        String line = new BufferedReader(new InputStreamReader(mProcess.getInputStream())).readLine();
        AmberApp.getSettings().setServerUrl(line.substring(line.indexOf("http://")));
    }

    public void stop() {
        mProcess.destroy();
    }
}
