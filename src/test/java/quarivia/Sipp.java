package quarivia;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A sip-tester (sipp) peer on 127.0.0.1 running one of the scenarios in src/test/resources/sipp. */
class Sipp {

    final Process process;
    final int port;
    final File log;

    /**
     * Binding port 0 lets the system choose an unused port; the socket is closed again at once and
     * only the number is handed on for sipp to bind.
     */
    static int freeUdpPort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts sipp with the scenario; target is the phone's host:port for a caller, null for a server. */
    Sipp(String scenario, String target, String... extra) throws Exception {
        port = freeUdpPort();
        File dir = new File("target/sipp");
        dir.mkdirs();
        // The port in the log name keeps the logs of several runs of one scenario apart.
        log = new File(dir, scenario + "-" + port + ".log");
        List<String> cmd = new ArrayList<>(Arrays.asList("sipp", "-sf", new File("src/test/resources/sipp/" + scenario).getAbsolutePath(),
                "-i", "127.0.0.1", "-p", Integer.toString(port), "-mp", Integer.toString(freeUdpPort()), "-m", "1",
                "-timeout", "30s", "-timeout_error", "-nostdin"));
        // A caller scenario needs the phone's host:port as sipp's last argument; a server scenario
        // takes none and waits to be called.
        if (target != null) cmd.add(target);
        cmd.addAll(Arrays.asList(extra));
        process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // Gives sipp time to bind its ports before the test points the phone at them.
        Thread.sleep(300);
    }

    /** sipp's exit code: 0 when its call went as the scenario says. */
    int result() throws Exception {
        // The 30 s wait matches sipp's own -timeout; a process still running after it is killed.
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
        return process.exitValue();
    }
}
