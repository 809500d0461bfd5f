package com.example.essentialsplus.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class BabaYagaPredictionTest {
    // Worlds 1..40 in travel order, so a world's index on the route is the world minus one.
    private static final List<Integer> ROUTE = new ArrayList<>();
    static {
        for (int world = 1; world <= 40; world++) ROUTE.add(world);
    }
    // Good level 201 for both stocks.
    private static final BabaYagaPrediction.Rules RULES =
            new BabaYagaPrediction.Rules(false, true, true, 50, 50);

    private static BabaYagaPrediction.Result see(BabaYagaPrediction p, int world, int soul,
                                                 int astral, long at) {
        return p.observe(world, soul, astral, at, ROUTE, RULES, true);
    }

    // Depleted at world 1 (100) and world 3 (106) at time 0: slope 3 per world, plan to world 9.
    private static BabaYagaPrediction tracking() {
        BabaYagaPrediction p = new BabaYagaPrediction();
        see(p, 1, 100, 100, 0);
        see(p, 3, 106, 106, 0);
        return p;
    }

    // A first depleted reading at world 1, then the reading at world 3 where it sends you.
    private static BabaYagaPrediction.Result secondReading(int soul1, int astral1, int soul3,
                                                           int astral3) {
        BabaYagaPrediction p = new BabaYagaPrediction();
        see(p, 1, soul1, astral1, 0);
        return see(p, 3, soul3, astral3, 0);
    }

    private static void assertPlan(BabaYagaPrediction.Result result, String reason, int world,
                                   int steps, String stage) {
        assertEquals(reason, result.reason);
        assertEquals(world, result.plan.world);
        assertEquals(steps, result.plan.steps);
        assertEquals(stage, result.plan.stage);
    }

    @Test
    public void startsTrackingOnlyOnADepletedShop() {
        BabaYagaPrediction p = new BabaYagaPrediction();
        BabaYagaPrediction.Result result = p.observe(1, 100, 100, 0, ROUTE, RULES, false);
        assertNull(result.reason);
        assertNull(result.plan);

        // Nothing was kept, so world 5 is a first reading, not a visit to another world.
        result = see(p, 5, 100, 100, 0);
        assertPlan(result, "first_depleted_shop", 7, 2, "sample");
        assertFalse(result.plan.hasTrend);
    }

    @Test
    public void plansFromATrendAlongTheRoute() {
        BabaYagaPrediction p = new BabaYagaPrediction();
        see(p, 1, 100, 100, 0);
        assertPlan(see(p, 3, 106, 106, 0), "adaptive_probe", 9, 6, "probe");
        // Three samples, span 8: budget 16 steps, the good level is 26 away.
        BabaYagaPrediction.Result result = see(p, 9, 124, 124, 0);
        assertTrue(result.matched);
        assertPlan(result, "validated_extend_probe", 25, 16, "probe");
        // Span 24: budget 32; good (201) is 10 away, full (250) 26.
        assertPlan(see(p, 25, 172, 172, 0), "validated_jump_to_good", 35, 10, "target");

        BabaYagaPrediction.Rules reverse = new BabaYagaPrediction.Rules(true, true, true, 50, 50);
        BabaYagaPrediction q = new BabaYagaPrediction();
        assertEquals(3, q.observe(5, 100, 100, 0, ROUTE, reverse, true).plan.world);
        // Six steps back from world 3 are clamped at the route's start.
        assertPlan(q.observe(3, 106, 106, 0, ROUTE, reverse, true), "adaptive_probe", 1, 2,
                "probe");
    }

    @Test
    public void checksThePredictionOnArrival() {
        // 106 + 3 * 6 = 124, plus 18000 ms of restock: soul +3, astral +2. Readings off by
        // exactly TOLERANCE still match.
        BabaYagaPrediction.Result result = see(tracking(), 9, 122, 131, 18000);
        assertEquals(Integer.valueOf(127), result.predictedSoul);
        assertEquals(Integer.valueOf(126), result.predictedAstral);
        assertTrue(result.matched);

        result = see(tracking(), 9, 133, 126, 18000);
        assertFalse(result.matched);
        assertPlan(result, "prediction_mismatch", 10, 1, "sample");

        result = see(tracking(), 8, 124, 124, 0);
        assertNull(result.predictedSoul);
        assertPlan(result, "different_world_visited", 9, 1, "sample");
    }

    @Test
    public void stopsAndResets() {
        BabaYagaPrediction.Rules soulOnly = new BabaYagaPrediction.Rules(false, true, false, 50, 50);
        BabaYagaPrediction p = new BabaYagaPrediction();
        assertNull(p.observe(1, 250, 0, 0, ROUTE, soulOnly, true).reason);
        p.observe(1, 100, 0, 0, ROUTE, soulOnly, true);
        BabaYagaPrediction.Result result = p.observe(3, 201, 0, 0, ROUTE, soulOnly, true);
        assertEquals("good_stock", result.reason);
        assertNull(p.getPlan());

        p = tracking();
        assertEquals("no_eligible_target", see(p, 50, 100, 100, 0).reason);
        assertNull(p.getPlan());
        List<Integer> oneWorld = Arrays.asList(1);
        assertEquals("no_eligible_target",
                p.observe(1, 100, 100, 0, oneWorld, RULES, true).reason);

        p = new BabaYagaPrediction();
        List<Integer> shortRoute = Arrays.asList(1, 2, 3);
        see(p, 1, 100, 100, 0);
        assertEquals("route_or_settings_changed",
                p.observe(3, 106, 106, 0, shortRoute, RULES, false).reason);
        p.observe(1, 100, 100, 0, shortRoute, RULES, true);
        BabaYagaPrediction.Rules other = new BabaYagaPrediction.Rules(false, true, true, 60, 50);
        assertEquals("route_or_settings_changed",
                p.observe(3, 106, 106, 0, shortRoute, other, false).reason);

        p = tracking();
        assertTrue(p.reset());
        assertNull(p.getPlan());
        assertFalse(p.reset());
    }

    @Test
    public void restartsAtTheRouteEndAndOnStaleReadings() {
        BabaYagaPrediction p = new BabaYagaPrediction();
        assertPlan(see(p, 40, 100, 100, 0), "first_depleted_shop", 1, 1, "sample");
        assertPlan(see(p, 1, 100, 100, 0), "route_boundary", 3, 2, "sample");
        assertPlan(see(p, 3, 106, 106, 120001), "measurements_stale", 5, 2, "sample");
    }

    @Test
    public void inspectsTheZeroBoundary() {
        // Slope -10: (50 - TOLERANCE) / 10 rounds up to 5 steps, within the budget of 6.
        assertPlan(secondReading(70, 70, 50, 50), "inspect_zero_boundary", 8, 5, "boundary");

        assertPlan(secondReading(5, 100, 5, 100), "inspect_after_zero", 4, 1, "sample");
    }

    @Test
    public void fitsOnlyContinuousStock() {
        assertPlan(secondReading(240, 100, 250, 106), "stock_discontinuity", 4, 1, "sample");

        // All soul capped fits a flat line; astral reaches good in 2 steps, but with two samples
        // that is a probe, not a jump.
        assertPlan(secondReading(250, 190, 250, 196), "adaptive_probe", 5, 2, "probe");

        assertEquals("stock_discontinuity", secondReading(100, 100, 152, 106).reason);
    }

    @Test
    public void holdsThresholdsWithinRange() {
        BabaYagaPrediction.Rules rules = new BabaYagaPrediction.Rules(false, true, true, 0, 300);
        assertEquals(250, rules.goodSoul());
        assertEquals(1, rules.goodAstral());
    }
}
