// Part of the stand-ins: what the console server and the Discord stand-in print, kept so a caller
// (a test, or a person reading along) can wait for a line.
package stubs;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class Output {

    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    /** where await() goes on looking */
    private int cursor;

    public Output(PrintStream out) {
        this.out = out;
    }

    public synchronized void print(String line) {
        lines.add(line);
        if (out != null) out.println(line);
        notifyAll();
    }

    public synchronized List<String> lines() {
        return List.copyOf(lines);
    }

    /** the first line after the last one awaited that contains the text, waiting up to 20 s */
    public synchronized String await(String text) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            for (int i = cursor; i < lines.size(); i++)
                if (lines.get(i).contains(text)) {
                    cursor = i + 1;
                    return lines.get(i);
                }
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw new AssertionError("no line with '" + text + "' came; the last lines:\n  "
                                                    + String.join("\n  ", lines.subList(Math.max(0, lines.size() - 25), lines.size())));
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted");
            }
        }
    }

    /** whether a line after the last one awaited contains the text */
    public synchronized boolean seen(String text) {
        for (int i = cursor; i < lines.size(); i++)
            if (lines.get(i).contains(text)) return true;
        return false;
    }
}
