package org.lorderex.waitforme;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the built plug-in jar in the stand-in server, in a temp folder, and reads its console
 * output in order: each await moves past the line it finds.
 */
final class StandIn implements AutoCloseable {

    static final Path BUNDLED_CONFIG = Path.of("src/main/resources/config.yml");

    final Path folder;
    /** What the server printed up to the end of its start, plug-in enabling included. */
    final String startup;
    private final Process process;
    private final PrintWriter console;
    private final List<String> output = new ArrayList<>();
    private int cursor;

    /**
     * settings are "dotted.key: value" lines that replace those keys in the bundled config.yml;
     * stubJars are stand-in plug-ins (luckperms, placeholderapi) to load beside it.
     */
    StandIn(List<String> settings, String... stubJars) throws IOException {
        this(List.of(), settings, stubJars);
    }

    /** jvmOptions go to the stand-in server's java command, such as a default locale. */
    StandIn(List<String> jvmOptions, List<String> settings, String... stubJars) throws IOException {
        folder = Files.createTempDirectory("waitforme-it");
        Path plugins = Files.createDirectories(folder.resolve("plugins/WaitForMe"));
        File[] jars = new File("target").listFiles((dir, name) -> name.startsWith("WaitForMe-") && name.endsWith(".jar"));
        Files.copy(jars[0].toPath(), plugins.resolveSibling(jars[0].getName()));
        for (String stub : stubJars) {
            Files.copy(Path.of("stubs", stub, "target", stub + ".jar"), plugins.resolveSibling(stub + ".jar"));
        }
        if (!settings.isEmpty()) {
            writeConfig(settings);
        }
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(jvmOptions);
        command.addAll(List.of("-jar", new File("stubs/paper-server/target/paper-server.jar").getAbsolutePath()));
        process = new ProcessBuilder(command)
                .directory(folder.toFile())
                .redirectErrorStream(true)
                .start();
        console = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    synchronized (output) {
                        output.add(line);
                        output.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        startup = await("[Server] Done");
    }

    void writeConfig(List<String> settings) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(BUNDLED_CONFIG));
        for (String setting : settings) {
            String[] keyValue = setting.split(": ", 2);
            int at = -1;
            for (String part : keyValue[0].split("\\.")) {
                do {
                    at++;
                } while (!lines.get(at).strip().startsWith(part + ":"));
            }
            String line = lines.get(at);
            lines.set(at, line.substring(0, line.indexOf(':') + 1) + " " + keyValue[1]);
        }
        Files.write(folder.resolve("plugins/WaitForMe/config.yml"), lines);
    }

    StandIn send(String... lines) {
        for (String line : lines) {
            console.println(line);
        }
        return this;
    }

    /**
     * Connects the players one by one, each held but the last, whose arrival unlocks the server;
     * returns once all have joined, in whatever order.
     */
    StandIn unlockWith(String... names) {
        for (int i = 0; i < names.length - 1; i++) {
            send("connect " + names[i]).await("[" + names[i] + "] dialog: ");
        }
        send("connect " + names[names.length - 1]);
        for (String ignored : names) {
            await(" joined");
        }
        return this;
    }

    /**
     * Everything printed from the last match up to and including the first line that contains
     * text; fails after ten seconds without one.
     */
    String await(String text) {
        StringBuilder passed = new StringBuilder();
        long deadline = System.currentTimeMillis() + 10_000;
        synchronized (output) {
            while (true) {
                while (cursor < output.size()) {
                    String line = output.get(cursor++);
                    passed.append(line).append('\n');
                    if (line.contains(text)) {
                        return passed.toString();
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("No line with '" + text + "' in:\n" + String.join("\n", output));
                }
                try {
                    output.wait(left);
                } catch (InterruptedException ex) {
                    throw new AssertionError(ex);
                }
            }
        }
    }

    /**
     * Lets work on other threads settle, then everything printed up to the console's answer.
     */
    String settle() throws InterruptedException {
        Thread.sleep(400);
        return send("worlds").await("world: ");
    }

    int stop() throws InterruptedException {
        send("stop");
        process.waitFor(20, TimeUnit.SECONDS);
        return process.exitValue();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
