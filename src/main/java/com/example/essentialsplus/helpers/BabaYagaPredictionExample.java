/*
 * Reads standard input one line at a time and dispatches on the first word. "route" replaces the
 * route, "rules" builds new rules, and "reset" clears the prediction. Any other line is a reading
 * of world, soul, astral, time and a flag, passed to observe. The prediction, route and rules
 * carry over between lines, so each reading uses the latest route and rules sent.
 */
package com.example.essentialsplus.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Does a caller's part: reads route, rules, reset and shop readings from standard input, one per
 * line, feeds them to one BabaYagaPrediction and prints what it answers.
 */
final class BabaYagaPredictionExample {
    public static void main(String[] args) throws IOException {
        BabaYagaPrediction prediction = new BabaYagaPrediction();
        List<Integer> route = new ArrayList<>();
        // Stays null until a rules line arrives, so earlier readings pass null rules.
        BabaYagaPrediction.Rules rules = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            // A blank line trims to "", and splitting that gives the array [""], so this skips it.
            if (words[0].isEmpty()) continue;
            if (words[0].equals("route")) {
                // A new list replaces the old route rather than extending it; "route" with no
                // numbers gives an empty route.
                route = new ArrayList<>();
                for (int i = 1; i < words.length; i++) route.add(Integer.parseInt(words[i]));
            } else if (words[0].equals("rules")) {
                // Boolean.parseBoolean yields false for anything but "true" in any case; missing
                // words throw ArrayIndexOutOfBoundsException and end main.
                rules = new BabaYagaPrediction.Rules(Boolean.parseBoolean(words[1]),
                        Boolean.parseBoolean(words[2]), Boolean.parseBoolean(words[3]),
                        Integer.parseInt(words[4]), Integer.parseInt(words[5]));
            } else if (words[0].equals("reset")) {
                System.out.println("reset: tracking was active=" + prediction.reset());
            } else {
                int world = Integer.parseInt(words[0]);
                int soul = Integer.parseInt(words[1]);
                int astral = Integer.parseInt(words[2]);
                BabaYagaPrediction.Result result = prediction.observe(world, soul, astral,
                        Long.parseLong(words[3]), route, rules, Boolean.parseBoolean(words[4]));
                StringBuilder out = new StringBuilder("world " + world + " soul=" + soul
                        + " astral=" + astral + ": " + result.reason);
                // Predicted values and the match are printed only when a soul prediction exists.
                if (result.predictedSoul != null) {
                    out.append(", predicted soul=").append(result.predictedSoul)
                            .append(" astral=").append(result.predictedAstral)
                            .append(" matched=").append(result.matched);
                }
                BabaYagaPrediction.Plan plan = result.plan;
                out.append(plan == null ? "; no plan" : "; plan world " + plan.world
                        + " steps=" + plan.steps + " stage=" + plan.stage);
                System.out.println(out);
            }
        }
    }
}
