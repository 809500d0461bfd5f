/*
 * Predicts how two stock levels, soul and astral, change from world to world along a fixed route,
 * and plans how many worlds ahead to hop next. Each observe call turns a visit into a Sample and
 * scores the previous Plan's projection against what was seen. It then restarts sampling, stops,
 * or fits a least-squares line of stock against route position over the recent samples. Before
 * fitting, stock values are brought up to the present by adding one unit per 6000 ms for soul and
 * 9000 ms for astral, capped at 250. The fitted slopes give a requested step count, which create
 * turns into a target world and a new Plan.
 */
package com.example.essentialsplus.helpers;

import java.util.ArrayList;
import java.util.List;

final class BabaYagaPrediction {
    static final int MODEL_VERSION = 2;
    /**
     * TOLERANCE has three uses: the allowed gap between predicted and seen stock, the level
     * treated as zero, and the largest fit residual still credible.
     */
    static final int TOLERANCE = 5;

    private static final int MAX_SAMPLES = 5;
    private static final long MAX_SAMPLE_AGE_MILLIS = 2 * 60 * 1000L;
    private static final int MAX_HOP_STEPS = 32;
    private static final int INITIAL_PROBE_STEPS = 6;
    private static final int MAX_SLOPE_PER_WORLD = 25;
    /**
     * Sentinel for a step count that cannot be computed; boundedCeil caps real counts one lower,
     * so the two never collide.
     */
    private static final int UNKNOWN = Integer.MAX_VALUE - 1;

    /**
     * Samples since the last restart, in visit order; index 0 is the base that spans are measured
     * from.
     */
    private final List<Sample> samples = new ArrayList<>();
    /**
     * route and rules come from the latest observe call and survive reset, which clears only
     * samples and plan.
     */
    private List<Integer> route = new ArrayList<>();
    private Rules rules;
    private Plan plan;
    /**
     * Pre-incremented in create, so plan ids start at 1 and keep rising across resets.
     */
    private long nextId;

    Plan getPlan() { return plan; }

    /**
     * The return value tells observe whether tracking was under way, so good_stock is reported
     * only then.
     */
    boolean reset() {
        boolean active = !samples.isEmpty();
        samples.clear();
        plan = null;
        return active;
    }

    boolean matchesRoute(List<Integer> travelRoute, Rules currentRules) {
        // An empty sample list matches anything, and the short-circuit keeps rules, still null
        // before the first observe, from being read.
        return samples.isEmpty() || route.equals(travelRoute) && rules.sameAs(currentRules);
    }

    /**
     * Route checks come first so old samples never mix with a new route or new rules. The
     * prediction is scored before any reset, and only then is the branch chosen that restarts,
     * stops or extends the fit.
     */
    Result observe(int world, int soul, int astral, long now, List<Integer> travelRoute,
                   Rules currentRules, boolean depleted) {
        Plan checked = plan;
        String reason = null;
        if (!matchesRoute(travelRoute, currentRules)) {
            reset();
            checked = null;
            reason = "route_or_settings_changed";
        }

        route = new ArrayList<>(travelRoute);
        rules = currentRules;
        Sample previous = samples.isEmpty() ? null : samples.get(samples.size() - 1);
        // distance is signed in travel direction, so moving backwards or staying put gives zero or
        // less, which later forces a restart.
        int travelSteps = previous == null ? 0 : distance(previous.world, world);
        // Position adds up route steps; for example, previous at position 3 and two worlds further
        // on gives 5.
        Sample current = new Sample(world, soul, astral, now,
                previous == null ? 0 : previous.position + travelSteps);

        Integer predictedSoul = null;
        Integer predictedAstral = null;
        Boolean predictionMatched = null;
        // Only a trended plan aimed at this very world is scored, and an untracked stock always
        // counts as matched.
        if (checked != null && checked.hasTrend && checked.world == world) {
            predictedSoul = checked.soulAt(now);
            predictedAstral = checked.astralAt(now);
            predictionMatched = (!rules.trackSoul || Math.abs(soul - predictedSoul) <= TOLERANCE)
                    && (!rules.trackAstral || Math.abs(astral - predictedAstral) <= TOLERANCE);
        }

        // Stops when every tracked stock is already at or above its good level.
        if (!(rules.trackSoul && soul < rules.goodSoul()
                || rules.trackAstral && astral < rules.goodAstral())) {
            boolean active = reset();
            return new Result(null, checked, predictedSoul, predictedAstral, predictionMatched,
                    active ? "good_stock" : reason);
        }

        // create looks the world up with indexOf and steps along the route, so it needs a route of
        // at least two worlds that contains this one.
        if (travelRoute.size() < 2 || !travelRoute.contains(world)
                || !rules.trackSoul && !rules.trackAstral) {
            reset();
            return new Result(null, checked, predictedSoul, predictedAstral, predictionMatched,
                    "no_eligible_target");
        }

        String observationReason;
        // The first sample is kept only at a depleted shop; otherwise nothing is stored, and the
        // next call again finds no previous sample.
        if (previous == null) {
            if (!depleted) {
                return new Result(null, checked, predictedSoul, predictedAstral, predictionMatched,
                        reason);
            }
            plan = restart(current, 2);
            observationReason = "first_depleted_shop";
        } else if (checked == null || checked.world != world || Boolean.FALSE.equals(predictionMatched)) {
            plan = restart(current, 1);
            observationReason = Boolean.FALSE.equals(predictionMatched)
                    ? "prediction_mismatch" : "different_world_visited";
        } else if (checked.wrapsRoute || travelSteps <= 0 || now - previous.at > MAX_SAMPLE_AGE_MILLIS) {
            plan = restart(current, 2);
            observationReason = checked.wrapsRoute ? "route_boundary" : "measurements_stale";
        } else {
            samples.add(current);
            // Drops the oldest samples until at most five remain and none is older than two
            // minutes, but always keeps at least the newest.
            while (samples.size() > MAX_SAMPLES
                    || samples.size() > 1 && now - samples.get(0).at > MAX_SAMPLE_AGE_MILLIS) {
                samples.remove(0);
            }

            // Both stocks are fitted, but only the tracked ones are tested for credibility.
            Trend soulTrend = fit(true, now);
            Trend astralTrend = fit(false, now);
            if (rules.trackSoul && !soulTrend.credible || rules.trackAstral && !astralTrend.credible) {
                plan = restart(current, 1);
                observationReason = "stock_discontinuity";
            } else if (nearZero(current, soulTrend.slope, astralTrend.slope)) {
                plan = restart(current, 1);
                observationReason = "inspect_after_zero";
            } else {
                int observedSpan = current.position - samples.get(0).position;
                int measurementBudget = measurementBudget(observedSpan, soulTrend, astralTrend);
                int stepsToGood = goodSteps(current, soulTrend.slope, astralTrend.slope);
                int stepsToZero = zeroSteps(current, soulTrend.slope, astralTrend.slope);
                // The hop is the smallest of three limits: how far the measurements justify, how
                // far until good, and how far until a tracked stock would reach zero.
                int requestedSteps = Math.min(measurementBudget, Math.min(stepsToGood, stepsToZero));
                String stage;
                // Example: budget 16, stepsToGood 12 and stepsToZero UNKNOWN give 12 steps. With
                // three or more samples the stage is full if fullSteps is at most 12, else target.
                // With two samples it stays probe.
                if (stepsToZero <= requestedSteps) {
                    stage = "boundary";
                } else if (samples.size() >= 3 && stepsToGood <= requestedSteps) {
                    int fullSteps = fullSteps(current, soulTrend.slope, astralTrend.slope);
                    stage = fullSteps <= requestedSteps ? "full" : "target";
                } else {
                    stage = "probe";
                }

                plan = create(current, requestedSteps, stage, soulTrend.slope, astralTrend.slope,
                        true, soulTrend.noise, astralTrend.noise, measurementBudget);
                // A probe reads as adaptive_probe on the first trended hop (two samples) and
                // validated_extend_probe after that.
                observationReason = "boundary".equals(stage) ? "inspect_zero_boundary"
                        : "target".equals(stage) || "full".equals(stage)
                        ? "validated_jump_to_good"
                        : samples.size() == 2 ? "adaptive_probe" : "validated_extend_probe";
            }
        }
        return new Result(plan, checked, predictedSoul, predictedAstral,
                predictionMatched, observationReason);
    }

    /**
     * Rebases the sample at position 0 and returns a trendless plan, so the next visit is not
     * scored and is judged only on wrap, direction and age.
     */
    private Plan restart(Sample current, int requestedSteps) {
        samples.clear();
        current = new Sample(current.world, current.soul, current.astral, current.at, 0);
        samples.add(current);
        return create(current, requestedSteps, "sample", 0.0, 0.0, false, 0.0, 0.0,
                requestedSteps);
    }

    /**
     * Limits the requested steps to the worlds left before the route end in travel direction. At
     * the last world it takes one step that wraps to the other end. For example, a 5-world route
     * travelled forward from index 4 gives boundedDistance 0, steps 1, and floorMod(5, 5) = 0, the
     * first world. A wrap drops the trend, and a trended plan cut short is relabelled probe.
     */
    private Plan create(Sample origin, int requestedSteps, String stage, double soulSlope,
                        double astralSlope, boolean hasTrend, double soulNoise,
                        double astralNoise, int measurementBudget) {
        int currentIndex = route.indexOf(origin.world);
        int direction = rules.reverse ? -1 : 1;
        int boundedDistance = rules.reverse ? currentIndex : route.size() - currentIndex - 1;
        boolean wrapsRoute = boundedDistance == 0;
        // The outer Math.max keeps every plan at least one step long.
        int steps = Math.max(1, Math.min(requestedSteps, Math.max(1, boundedDistance)));
        if (wrapsRoute) {
            stage = "sample";
            hasTrend = false;
        } else if (steps < requestedSteps && hasTrend) {
            stage = "probe";
        }
        int worldIndex = Math.floorMod(currentIndex + direction * steps, route.size());
        int world = route.get(worldIndex);
        // stepsToFull and stepsToGood are computed from the origin, and sampleSpan is measured
        // from the oldest kept sample.
        return new Plan(++nextId, origin, world, steps, stage, soulSlope, astralSlope,
                hasTrend, rules, route.size(),
                fullSteps(origin, soulSlope, astralSlope),
                goodSteps(origin, soulSlope, astralSlope), wrapsRoute,
                samples.size(), origin.position - samples.get(0).position,
                soulNoise, astralNoise, measurementBudget);
    }

    /**
     * An untracked stock counts as 0 steps, and an UNKNOWN for any tracked stock wins through max.
     */
    private int fullSteps(Sample origin, double soulSlope, double astralSlope) {
        int soul = rules.trackSoul ? stepsToReach(origin.soul, soulSlope, 250) : 0;
        int astral = rules.trackAstral ? stepsToReach(origin.astral, astralSlope, 250) : 0;
        return Math.max(soul, astral);
    }

    /**
     * The slowest tracked stock decides; e.g. soul 200, slope 3 and good level 231 give ceil(31 /
     * 3) = 11 steps.
     */
    private int goodSteps(Sample origin, double soulSlope, double astralSlope) {
        int soul = rules.trackSoul
                ? stepsToReach(origin.soul, soulSlope, rules.goodSoul()) : 0;
        int astral = rules.trackAstral
                ? stepsToReach(origin.astral, astralSlope, rules.goodAstral()) : 0;
        int steps = Math.max(soul, astral);
        if (steps == UNKNOWN) return UNKNOWN;
        // The rounded projection has to reach the good level as well, otherwise the horizon is unknown.
        return rules.trackSoul && project(origin.soul, soulSlope, steps, 0L, 6000L) < rules.goodSoul()
                || rules.trackAstral && project(origin.astral, astralSlope, steps, 0L, 9000L) < rules.goodAstral()
                ? UNKNOWN : steps;
    }

    /**
     * Counts steps until the first tracked falling stock drops to TOLERANCE; e.g. astral 45 with
     * slope -4 gives ceil(40 / 4) = 10. Stocks that are untracked or not falling by more than 1e-6
     * per step give UNKNOWN, and min picks the earliest.
     */
    private int zeroSteps(Sample origin, double soulSlope, double astralSlope) {
        int soul = rules.trackSoul && soulSlope < -1e-6
                ? boundedCeil((origin.soul - TOLERANCE) / -soulSlope) : UNKNOWN;
        int astral = rules.trackAstral && astralSlope < -1e-6
                ? boundedCeil((origin.astral - TOLERANCE) / -astralSlope)
                : UNKNOWN;
        return Math.min(soul, astral);
    }

    /**
     * The first trended hop gets a fixed probe. After that the hop may reach up to twice the span
     * already measured, less when the fit is noisy, and never more than MAX_HOP_STEPS. Example:
     * span 8 and noise 2 give floor(40 / 2) = 20, so min(32, 16, 20) = 16.
     */
    private int measurementBudget(int observedSpan, Trend soulTrend, Trend astralTrend) {
        if (samples.size() == 2) return INITIAL_PROBE_STEPS;
        double noise = Math.max(rules.trackSoul ? soulTrend.noise : 0.0,
                rules.trackAstral ? astralTrend.noise : 0.0);
        // Noise is floored at 1, so a perfect fit cannot blow up the quotient.
        int noiseNormalized = (int) Math.floor(TOLERANCE * observedSpan / Math.max(1.0, noise));
        int budget = Math.min(MAX_HOP_STEPS, Math.min(observedSpan * 2, noiseNormalized));
        return Math.max(1, budget);
    }

    private boolean nearZero(Sample origin, double soulSlope, double astralSlope) {
        return rules.trackSoul && origin.soul <= TOLERANCE && soulSlope <= 0.0
                || rules.trackAstral && origin.astral <= TOLERANCE && astralSlope <= 0.0;
    }

    /**
     * Example: travelling in reverse from route index 4 to index 2 gives (2 - 4) * -1 = 2.
     */
    private int distance(int source, int target) {
        return (route.indexOf(target) - route.indexOf(source))
                * (rules.reverse ? -1 : 1);
    }

    /**
     * Capped samples are counted from raw readings, while the fit uses the time-adjusted values.
     */
    private Trend fit(boolean soul, long now) {
        long restockMillis = soul ? 6000L : 9000L;
        double meanX = 0.0;
        double meanY = 0.0;
        int capped = 0;
        for (Sample sample : samples) {
            meanX += sample.position;
            meanY += replenished(sample, soul, now, restockMillis);
            if ((soul ? sample.soul : sample.astral) >= 250) capped++;
        }
        // Every sample at 250 means a flat, credible trend; a mix of capped and uncapped samples
        // is rejected because the ceiling bends the line.
        if (capped == samples.size()) return new Trend(0.0, 0.0, true);
        if (capped > 0) return new Trend(0.0, 0.0, false);
        meanX /= samples.size();
        meanY /= samples.size();

        double sxx = 0.0;
        double sxy = 0.0;
        for (Sample sample : samples) {
            double dx = sample.position - meanX;
            double y = replenished(sample, soul, now, restockMillis);
            sxx += dx * dx;
            sxy += dx * (y - meanY);
        }
        // sxx is zero when all positions are equal, as with a single sample; the slope is then 0
        // and the credibility test below fails.
        double slope = sxx == 0.0 ? 0.0 : sxy / sxx;
        // The noise reported is the largest absolute residual, not an average.
        double residual = 0.0;
        for (Sample sample : samples) {
            double predicted = meanY + slope * (sample.position - meanX);
            residual = Math.max(residual,
                    Math.abs(replenished(sample, soul, now, restockMillis) - predicted));
        }
        boolean credible = sxx > 0.0
                && Math.abs(slope) <= MAX_SLOPE_PER_WORLD
                && residual <= TOLERANCE;
        return new Trend(slope, residual, credible);
    }

    /**
     * Example: soul 100 seen 30 s ago becomes 100 + 30000 / 6000 = 105.
     */
    private static double replenished(Sample sample, boolean soul, long now, long restockMillis) {
        int observed = soul ? sample.soul : sample.astral;
        double elapsed = Math.max(0L, now - sample.at) / (double) restockMillis;
        return Math.min(250.0, observed + elapsed);
    }

    /**
     * A stock already at its target needs 0 steps; one that is flat or falling never reaches it
     * and gives UNKNOWN.
     */
    private static int stepsToReach(int current, double slope, int target) {
        if (current >= target) return 0;
        if (slope > 1e-6) return boundedCeil((target - current) / slope);
        return UNKNOWN;
    }

    // Capped one below UNKNOWN so a computed step count never reads as unknown.
    private static int boundedCeil(double value) {
        return (int) Math.min(UNKNOWN - 1, Math.ceil(value - 1e-6));
    }

    /**
     * The trend projection is clamped before restock time is added, so a projection below zero
     * restarts from 0. Example: base 240, slope 4 and 3 steps give 252, clamped to 250, and
     * elapsed time cannot lift it further.
     */
    private static int project(int base, double slope, int steps, long elapsedMillis,
                               long restockMillis) {
        double predicted = Math.max(0.0, Math.min(250.0, base + slope * steps));
        predicted += Math.max(0L, elapsedMillis) / (double) restockMillis;
        return (int) Math.round(Math.max(0.0, Math.min(250.0, predicted)));
    }

    /**
     * position counts route steps in travel direction from the first sample after the last
     * restart.
     */
    static final class Sample {
        final int world;
        final int soul;
        final int astral;
        final long at;
        final int position;

        Sample(int world, int soul, int astral, long at, int position) {
            this.world = world;
            this.soul = soul;
            this.astral = astral;
            this.at = at;
            this.position = position;
        }
    }

    static final class Rules {
        final boolean reverse;
        final boolean trackSoul;
        final boolean trackAstral;
        final int soulThreshold;
        final int astralThreshold;

        Rules(boolean reverse, boolean trackSoul, boolean trackAstral,
              int soulThreshold, int astralThreshold) {
            this.reverse = reverse;
            this.trackSoul = trackSoul;
            this.trackAstral = trackAstral;
            // Thresholds are clamped to 1..250, so a good level of 251 minus the threshold always
            // lies in 1..250; threshold 20 gives 231.
            this.soulThreshold = Math.max(1, Math.min(250, soulThreshold));
            this.astralThreshold = Math.max(1, Math.min(250, astralThreshold));
        }

        int goodSoul() { return 251 - soulThreshold; }
        int goodAstral() { return 251 - astralThreshold; }

        /**
         * Compares every field; when this fails, observe drops all samples.
         */
        boolean sameAs(Rules other) {
            return reverse == other.reverse && trackSoul == other.trackSoul
                    && trackAstral == other.trackAstral
                    && soulThreshold == other.soulThreshold
                    && astralThreshold == other.astralThreshold;
        }
    }

    /**
     * world is the hop target and steps the hop count; eligibleWorlds holds the route size, and
     * hopBudget the measurement budget.
     */
    static final class Plan {
        final long id;
        final Sample origin;
        final int world;
        final int steps;
        final String stage;
        final double soulSlope;
        final double astralSlope;
        final boolean hasTrend;
        final boolean assumesReset = false;
        final Rules rules;
        final int eligibleWorlds;
        final int stepsToFull;
        final int stepsToGood;
        final boolean wrapsRoute;
        final int sampleCount;
        final int sampleSpan;
        final double soulNoise;
        final double astralNoise;
        final int hopBudget;

        Plan(long id, Sample origin, int world, int steps, String stage,
             double soulSlope, double astralSlope, boolean hasTrend, Rules rules,
             int eligibleWorlds, int stepsToFull, int stepsToGood, boolean wrapsRoute,
             int sampleCount, int sampleSpan, double soulNoise, double astralNoise,
             int hopBudget) {
            this.id = id;
            this.origin = origin;
            this.world = world;
            this.steps = steps;
            this.stage = stage;
            this.soulSlope = soulSlope;
            this.astralSlope = astralSlope;
            this.hasTrend = hasTrend;
            this.rules = rules;
            this.eligibleWorlds = eligibleWorlds;
            this.stepsToFull = stepsToFull;
            this.stepsToGood = stepsToGood;
            this.wrapsRoute = wrapsRoute;
            this.sampleCount = sampleCount;
            this.sampleSpan = sampleSpan;
            this.soulNoise = soulNoise;
            this.astralNoise = astralNoise;
            this.hopBudget = hopBudget;
        }

        /**
         * Returns -1 without a trend, which observe avoids by checking hasTrend first; time since
         * the origin sample adds restock on top of the trend.
         */
        int soulAt(long arrivedAt) {
            return hasTrend ? project(origin.soul, soulSlope, steps,
                    arrivedAt - origin.at, 6000L) : -1;
        }

        int astralAt(long arrivedAt) {
            return hasTrend ? project(origin.astral, astralSlope, steps,
                    arrivedAt - origin.at, 9000L) : -1;
        }
    }

    /**
     * noise is the largest absolute residual of the fit.
     */
    private static final class Trend {
        final double slope;
        final double noise;
        final boolean credible;

        Trend(double slope, double noise, boolean credible) {
            this.slope = slope;
            this.noise = noise;
            this.credible = credible;
        }
    }

    /**
     * plan is null when no hop is planned. checked is the plan in force before the call, or null
     * after a route or rules change. The prediction fields are null unless checked was scored, and
     * reason can be null.
     */
    static final class Result {
        final Plan plan;
        final Plan checked;
        final Integer predictedSoul;
        final Integer predictedAstral;
        final Boolean matched;
        final String reason;

        Result(Plan plan, Plan checked, Integer predictedSoul, Integer predictedAstral,
               Boolean matched, String reason) {
            this.plan = plan;
            this.checked = checked;
            this.predictedSoul = predictedSoul;
            this.predictedAstral = predictedAstral;
            this.matched = matched;
            this.reason = reason;
        }
    }
}
