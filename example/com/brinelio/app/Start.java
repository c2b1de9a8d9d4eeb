package com.brinelio.app;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches the app under Robolectric and runs the commands given, in order,
 * printing each answer that the bridge sends back to the page. A command is a page call
 * (Plugin method {json options}) or one of the device's:
 *   grant PERMISSION | answer granted|denied | providers gps,network|none | fix LAT LNG ACCURACY
 *   screens ACTION,ACTION|none | pick TREE_ID | cancel
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Splits the commands on spaces outside JSON objects and strings. */
    static List<String> words(String commands) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : (commands + " ").toCharArray()) {
            if (Character.isWhitespace(c) && depth == 0 && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
                continue;
            }
            if (c == '"' && (word.length() == 0 || word.charAt(word.length() - 1) != '\\')) {
                quoted = !quoted;
            } else if (!quoted && (c == '{' || c == '}')) {
                depth += c == '{' ? 1 : -1;
            }
            word.append(c);
        }
        return words;
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("started; bridge " + (host.activity.getBridge() != null));
        List<String> words = words(System.getProperty("start.commands", ""));
        for (int i = 0; i < words.size(); ) {
            int first = i;
            String word = words.get(i++);
            List<JSObject> answers;
            switch (word) {
                case "grant": answers = host.grant(words.get(i++)); break;
                case "answer": answers = host.answer(words.get(i++).equals("granted")); break;
                case "providers": answers = host.providers(Arrays.asList(words.get(i++).split(","))); break;
                case "fix":
                    answers = host.fix(Double.parseDouble(words.get(i++)), Double.parseDouble(words.get(i++)),
                        Float.parseFloat(words.get(i++)));
                    break;
                case "screens": answers = host.screens(Arrays.asList(words.get(i++).split(","))); break;
                case "pick": answers = host.pick(words.get(i++)); break;
                case "cancel": answers = host.pick(null); break;
                default: answers = host.call(word, words.get(i++), words.get(i++));
            }
            System.out.println("> " + String.join(" ", words.subList(first, i)));
            answers.forEach(answer -> System.out.println("< " + answer));
        }
    }
}
