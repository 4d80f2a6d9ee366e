package net.peldenex.Eliza;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A psychotherapist that answers each line by the rules of a script: see eliza-script.txt.
public class Eliza {

    // A pattern of a keyword, with its reply templates, used in turn.
    private static class Rule {
        String[] words;
        boolean memory;
        List<String> replies = new ArrayList<>();
        int next = 0;
    }

    // The rank of each keyword, and its patterns in order.
    Map<String, Integer> ranks = new HashMap<>();
    Map<String, List<Rule>> keys = new HashMap<>();

    // Words turned round in what a * matched, such as my to your.
    Map<String, String> pronouns = new HashMap<>();

    // Replies for a line with no keyword and nothing saved, used in turn.
    List<String> defaults = new ArrayList<>();
    int nextDefault = 0;

    // Replies that memory patterns saved for later.
    Mem mem = new Mem();

    // Reads the script from the file system when fromFile is set, relative to the working
    // directory, else from the classpath.
    public Eliza(boolean fromFile, String script) {
        List<String> lines;
        try {
            lines = fromFile ? Files.readAllLines(Path.of(script), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(Eliza.class.getResourceAsStream("/" + script),
                    StandardCharsets.UTF_8)).lines().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        List<Rule> rules = null;
        Rule rule = null;
        for (String line : lines) {
            String[] part = line.trim().split(" ", 2);
            String rest = part.length > 1 ? part[1] : "";
            String[] args = rest.split(" ");
            switch (part[0]) {
                case "default" -> defaults.add(rest);
                case "pronoun" -> pronouns.put(args[0], args[1]);
                case "key" -> {
                    rules = new ArrayList<>();
                    for (int i = 1; i < args.length; i++) {
                        ranks.put(args[i], Integer.parseInt(args[0]));
                        keys.put(args[i], rules);
                    }
                }
                case "pattern", "memory" -> {
                    rule = new Rule();
                    rule.words = args;
                    rule.memory = part[0].equals("memory");
                    rules.add(rule);
                }
                case "reply" -> rule.replies.add(rest);
            }
        }
    }

    // Answers a line by the patterns of its highest-ranked keyword, else from memory or a default.
    public String processInput(String input) {
        String[] words = input.toLowerCase().replaceAll("[^\\p{L}\\p{N}']+", " ").trim().split(" ");
        String key = null;
        for (String word : words)
            if (ranks.containsKey(word) && (key == null || ranks.get(word) > ranks.get(key))) key = word;

        if (key != null) {
            for (Rule rule : keys.get(key)) {
                List<String> slots = new ArrayList<>();
                if (!match(rule.words, 0, words, 0, slots)) continue;
                String reply = rule.replies.get(rule.next++ % rule.replies.size());
                for (int i = 0; i < slots.size(); i++)
                    reply = reply.replace("(" + (i + 1) + ")", swap(slots.get(i)));
                if (!rule.memory) return reply;
                mem.save(reply);
            }
        }

        String saved = mem.get();
        return saved != null ? saved : defaults.get(nextDefault++ % defaults.size());
    }

    // Matches pattern words from p on against line words from w on; each * takes the shortest
    // run of words that lets the rest match, and adds it to the slots.
    private boolean match(String[] pattern, int p, String[] words, int w, List<String> slots) {
        if (p == pattern.length) return w == words.length;
        if (!pattern[p].equals("*"))
            return w < words.length && pattern[p].equals(words[w]) && match(pattern, p + 1, words, w + 1, slots);

        for (int end = w; end <= words.length; end++) {
            slots.add(String.join(" ", List.of(words).subList(w, end)));
            if (match(pattern, p + 1, words, end, slots)) return true;
            slots.remove(slots.size() - 1);
        }
        return false;
    }

    // Turns round the pronouns of the words a * matched.
    private String swap(String slot) {
        String[] words = slot.split(" ");
        for (int i = 0; i < words.length; i++) words[i] = pronouns.getOrDefault(words[i], words[i]);
        return String.join(" ", words);
    }

}
