/*
 * Runs the chat program end to end as separate JVMs: a radio process serving two socket paths,
 * then a console on each path, driven through standard input and checked through merged output.
 * start returns an index that await and type use to reach that process's output buffer and input
 * stream; stop kills every process still running after each test.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Two consoles on the stand-in radio (stubs/), each in its own JVM as users start them
public class ChatTest {
    private final List<Process> processes = new ArrayList<>();
    private final List<StringBuffer> outputs = new ArrayList<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reuses this JVM's java binary and class path so the child can load the same classes, and
     * merges stderr so await also sees stack traces.
     */
    private int start(String... args) throws IOException {
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A StringBuffer, since the reader thread appends to it while await reads it from the test
        // thread.
        var output = new StringBuffer();
        var reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                int c;
                while ((c = in.read()) >= 0) {
                    output.append((char) c);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        reader.setDaemon(true);
        reader.start();
        processes.add(process);
        outputs.add(output);
        return processes.size() - 1;
    }

    private void await(int process, String text) throws InterruptedException {
        var output = outputs.get(process);
        // Polls every 50 ms for up to 30 seconds, then fails with the whole output so far in the
        // message.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!output.toString().contains(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("waiting for \"" + text + "\" in:\n" + output, output.toString().contains(text));
    }

    private void type(int process, String line) throws IOException {
        var in = processes.get(process).getOutputStream();
        in.write((line + "\n").getBytes());
        in.flush();
    }

    @After
    public void stop() {
        processes.forEach(Process::destroyForcibly);
    }

    @Test
    public void lineSentEncryptedIsPrintedByTheOtherConsole() throws Exception {
        var a = folder.getRoot() + "/a";
        var b = folder.getRoot() + "/b";
        int radio = start("radio.XBeeRadio", a, b);
        // The radio prints this after binding b's socket, the last path, so both ports exist
        // before either console looks for them.
        await(radio, " on " + b);

        int bob = start("com.Test", b);
        await(bob, "Enter a number");
        int alice = start("com.Test", a);
        await(alice, "0: 0013A20040000002 - b");

        // 100 characters make 112 bytes of ciphertext: two chunks
        var line = "attack at dawn ".repeat(7).substring(0, 100);
        type(alice, "0");
        type(alice, line);
        await(bob, line);

        type(alice, "leave");
        assertTrue(processes.get(alice).waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, processes.get(alice).exitValue());
    }
}
