/*
 * Tests the plugin's rules for decoding tier configs, job-slot selection, tree scanning and three
 * economy guards: income smoothing, anti-farm penalties and an hourly cap. JUnit's default
 * per-method lifecycle builds new outer and nested instances for every test. Instance fields such
 * as the selection, the fake world, the smoother or the anti-farm system therefore start empty
 * each time, even though all tests share one player UUID. The inLockstep helper drives two threads
 * through the same rounds, so a test can check that concurrent calls on one player all take
 * effect.
 */
package com.fenrinia;

import static com.fenrinia.selector.JobType.*;
import static com.fenrinia.selector.ToggleResult.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fenrinia.config.TierConfig;
import com.fenrinia.security.AntiFarmSystem;
import com.fenrinia.security.EconomyCap;
import com.fenrinia.security.IncomeSmoother;
import com.fenrinia.selector.JobType;
import com.fenrinia.selector.PlayerJobSelection;
import com.fenrinia.systems.TreeScanner;
import com.fenrinia.systems.TreeScanner.TreeScanResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RulesTest {

    /**
     * Shared by every test; this is harmless only because each test builds its own system objects
     * around it.
     */
    private static final UUID PLAYER = UUID.randomUUID();

    /**
     * Runs each round on two threads at once, released together by spinning, so that both enter
     * the code under test within nanoseconds. After ten seconds the rounds run unaligned.
     */
    static void inLockstep(int rounds, IntConsumer round) throws Exception {
        // Counts arrivals from both threads over all rounds. In round i a thread waits until
        // 2*(i+1) arrivals, meaning both have reached round i: 2 in round 0, 4 in round 1, and so
        // on.
        AtomicInteger arrived = new AtomicInteger();
        // Once this deadline passes, the spin loop exits at once, so a stalled partner thread
        // slows the test but cannot hang it.
        long deadline = System.nanoTime() + 10_000_000_000L;
        Callable<Void> task = () -> {
            for (int i = 0; i < rounds; i++) {
                arrived.incrementAndGet();
                while (arrived.get() < 2 * (i + 1) && System.nanoTime() < deadline) {
                    Thread.onSpinWait();
                }
                round.accept(i);
            }
            return null;
        };
        // Exactly two threads, so both copies of the task run at the same time; with one thread
        // the first copy would spin alone until the deadline.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // invokeAll waits for both tasks, and get rethrows any assertion failure or exception
            // from a round wrapped in an ExecutionException, which fails the test.
            for (Future<Void> done : pool.invokeAll(List.of(task, task))) {
                done.get();
            }
        } finally {
            // This runs in finally so the pool's threads are released even when get throws.
            pool.shutdown();
        }
    }

    /** TierConfig: legacy coin migration, encoding and validation. */
    @Nested
    class TierConfigRules {
        /**
         * Parses the JSON text and runs it through TierConfig.CODEC, so every rule below is seen
         * as it comes out of decoding.
         */
        private TierConfig decode(String json) {
            return TierConfig.CODEC.decode(JsonParser.parseString(json));
        }

        /**
         * The rows fit these scales for legacy coins: gold ×1000, pebble ×1, IRON ×10, Mithril
         * ×100000. The type is matched whatever its case. A missing MaxCoins takes the MinCoins
         * value (IRON 7 gives 70..70), and a missing MinCoins gives 0. In the last row, explicit
         * MinValue/MaxValue win over the legacy coin keys.
         */
        @ParameterizedTest
        @CsvSource(delimiter = '|', textBlock = """
            {"CoinType":"gold","MinCoins":2,"MaxCoins":5} | 2000 | 5000
            {"CoinType":"pebble","MinCoins":3,"MaxCoins":4} | 3 | 4
            {"CoinType":"IRON","MinCoins":7} | 70 | 70
            {"CoinType":"Mithril","MaxCoins":2} | 0 | 200000
            {"MinCoins":2,"MaxCoins":5,"MinValue":3,"MaxValue":4} | 3 | 4
            """)
        void legacyCoinsMigrateToValueRange(String json, double min, double max) {
            TierConfig tier = decode(json);
            assertEquals(min, tier.getMinValue());
            assertEquals(max, tier.getMaxValue());
        }

        @Test
        void encodeWritesMigratedValuesWithoutLegacyKeys() {
            JsonObject out = TierConfig.CODEC.encode(
                    decode("{\"CoinType\":\"gold\",\"MinCoins\":2,\"MaxCoins\":5,\"DropChance\":40}"))
                    .getAsJsonObject();
            // Only the new keys are written back, so re-encoding a migrated config drops CoinType,
            // MinCoins and MaxCoins for good.
            assertEquals(Set.of("MinValue", "MaxValue", "DropChance"), out.keySet());
            assertEquals(2000.0, out.get("MinValue").getAsDouble());
            assertEquals(5000.0, out.get("MaxValue").getAsDouble());
            assertEquals(40, out.get("DropChance").getAsInt());
        }

        /**
         * Each row's message is the first rule that fails. The first row breaks three rules but
         * only the negative minimum is reported. The second row reports max below min ahead of its
         * bad DropChance. The third row shows the limit check is a strict comparison on the
         * double, since exceeding by 0.5 already fails. DropChance is allowed from 0 to 100
         * inclusive.
         */
        @ParameterizedTest
        @CsvSource(delimiter = '|', textBlock = """
            {"MinValue":-5,"MaxValue":20000000,"DropChance":300} | MinValue cannot be negative
            {"MinValue":5,"MaxValue":2,"DropChance":300} | MaxValue (2.0) cannot be less than MinValue (5.0)
            {"MaxValue":10000000.5,"DropChance":300} | MaxValue exceeds safety limit (10,000,000)
            {"DropChance":101} | DropChance must be 0-100, got: 101
            {"DropChance":-1} | DropChance must be 0-100, got: -1
            """)
        void validateReportsFirstFailingRule(String json, String message) {
            assertEquals(message, decode(json).validate());
        }

        /**
         * Migration is applied during decoding, not lazily in getters. With gold coins 2..5, the
         * range is 2000..5000, whose midpoint 3500 times a 50% drop chance gives 1750.
         */
        @Test
        void legacyCoinsCountBeforeAnyGetterRuns() {
            String gold = "{\"CoinType\":\"gold\",\"MinCoins\":2,\"MaxCoins\":5,\"DropChance\":50}";
            assertEquals(1750.0, decode(gold).getExpectedValue());
            double rolled = decode(gold).rollValue(new Random(1));
            // The roll is checked as half-open, from 2000 inclusive to 5000 exclusive.
            assertTrue(rolled >= 2000 && rolled < 5000, String.valueOf(rolled));
            // Lowercase "mithril" with 200 coins migrates to 20,000,000, so validate sees the
            // migrated value and reports the limit.
            assertEquals("MaxValue exceeds safety limit (10,000,000)",
                    decode("{\"CoinType\":\"mithril\",\"MinCoins\":200}").validate());
        }

        @Test
        void validateAcceptsBoundaryValues() {
            // All bounds are inclusive. validate returns null when nothing fails, and isValid
            // agrees.
            assertNull(decode("{\"MinValue\":0,\"MaxValue\":10000000,\"DropChance\":0}").validate());
            assertTrue(decode("{\"MinValue\":7,\"MaxValue\":7,\"DropChance\":100}").isValid());
        }
    }

    /** PlayerJobSelection: toggling, slot limits and config-key persistence. */
    @Nested
    class PlayerJobSelectionRules {
        private final PlayerJobSelection sel = new PlayerJobSelection(PLAYER);
        private final Set<JobType> all = EnumSet.allOf(JobType.class);

        /**
         * Toggles each job with a limit of 10 so nothing is swapped out, then marks the selection
         * clean so isDirty reflects only the test's own step.
         */
        private void activate(JobType... jobs) {
            for (JobType job : jobs) {
                sel.toggle(job, 10, all);
            }
            sel.markClean();
        }

        @Test
        void toggleActivatesIntoFreeSlot() {
            assertEquals(ACTIVATED, sel.toggle(MINING, 2, all));
            assertTrue(sel.isActive(MINING));
            assertTrue(sel.isDirty());
            assertNull(sel.getLastSwappedOut());
        }

        @Test
        void toggleOfActiveJobIsAlreadyActiveEvenWhenFull() {
            activate(MINING);
            // With the limit at 1 and the job already active, toggle neither swaps nor deactivates
            // it, and the selection stays clean.
            assertEquals(ALREADY_ACTIVE, sel.toggle(MINING, 1, all));
            assertEquals(Set.of(MINING), sel.getActiveJobs());
            assertFalse(sel.isDirty());
        }

        @Test
        void unavailableJobIsRefusedEvenWhenActive() {
            activate(MINING);
            // Availability is checked before anything else. MINING is active but missing from the
            // available set, so it is refused and yet left in place.
            assertEquals(NOT_AVAILABLE, sel.toggle(MINING, 5, EnumSet.of(FARMING)));
            assertEquals(Set.of(MINING), sel.getActiveJobs());
            assertFalse(sel.isDirty());
        }

        @Test
        void toggleWhenFullSwapsOutOldest() {
            activate(MINING, FARMING);
            // At the limit, the job activated earliest (MINING) is the one swapped out.
            // getActiveJobs keeps activation order, as the copied list shows.
            assertEquals(SWAPPED, sel.toggle(CRAFTING, 2, all));
            assertEquals(MINING, sel.getLastSwappedOut());
            assertEquals(List.of(FARMING, CRAFTING), List.copyOf(sel.getActiveJobs()));
            assertTrue(sel.isDirty());
        }

        @Test
        void enforceSlotLimitRemovesOldestFirst() {
            activate(MINING, FARMING, CRAFTING, WOODCUTTING);
            // Removes the surplus in activation order and returns the removed jobs.
            assertEquals(List.of(MINING, FARMING), sel.enforceSlotLimit(2));
            assertEquals(List.of(CRAFTING, WOODCUTTING), List.copyOf(sel.getActiveJobs()));
            assertTrue(sel.isDirty());
        }

        @Test
        void enforceSlotLimitThatFitsStaysClean() {
            activate(MINING, FARMING);
            // Nothing needs removing, so the result is an empty list and the dirty flag stays off.
            assertEquals(List.of(), sel.enforceSlotLimit(2));
            assertEquals(2, sel.activeCount());
            assertFalse(sel.isDirty());
        }

        @Test
        void configKeysRoundTripDropsUnknownKeys() {
            // Unknown "fishing" and null are dropped, "MINING" is matched without regard to case,
            // and the repeated "farming" counts once. The output keeps first-appearance order and
            // uses lowercase keys.
            PlayerJobSelection restored = PlayerJobSelection.fromConfigKeys(PLAYER,
                    Arrays.asList("farming", "fishing", null, "MINING", "farming"));
            assertEquals(List.of("farming", "mining"), restored.toConfigKeyList());
            assertFalse(restored.isDirty());
            assertEquals(List.of("farming", "mining"),
                    PlayerJobSelection.fromConfigKeys(PLAYER, restored.toConfigKeyList()).toConfigKeyList());
            // A null key list gives an empty selection rather than an error.
            assertEquals(0, PlayerJobSelection.fromConfigKeys(PLAYER, null).activeCount());
        }
    }

    /** JobType: config-key lookup and fallback display names. */
    @Nested
    class JobTypeRules {
        @Test
        void fromConfigKeyIgnoresCase() {
            assertEquals(MOB_KILLS, JobType.fromConfigKey("Mob_KILLS"));
        }

        @Test
        void fromConfigKeyRejectsUnknownAndNull() {
            assertNull(JobType.fromConfigKey("fishing"));
            assertNull(JobType.fromConfigKey(null));
        }

        @Test
        void defaultDisplayNameTitleCasesWords() {
            // Underscore-separated words are title-cased and joined with a space, so MOB_KILLS
            // becomes "Mob Kills".
            assertEquals("Mob Kills", MOB_KILLS.defaultDisplayName());
            assertEquals("Mining", MINING.defaultDisplayName());
        }
    }

    /** TreeScanner: connected same-group search, block cap and tree shape. */
    @Nested
    class TreeScannerRules {
        private static final BlockType OAK = new BlockType("Oak_Log", "Oak", null);
        /**
         * Fake world keyed by "x,y,z" strings; positions never put read back as null.
         */
        private final Map<String, BlockType> world = new HashMap<>();

        private void put(BlockType type, int x, int y, int z) {
            world.put(x + "," + y + "," + z, type);
        }

        private void column(int height) {
            for (int y = 0; y < height; y++) {
                put(OAK, 0, y, 0);
            }
        }

        private TreeScanResult scan(int maxBlocks) {
            // The matcher counts a block as part of the tree when its id starts with the group
            // name plus "_". So "Oak_Log" matches "Oak" and "Birch_Log" does not.
            return new TreeScanner((x, y, z) -> world.get(x + "," + y + "," + z), maxBlocks)
                    .scan(0, 0, 0, "Oak", (id, group) -> id.startsWith(group + "_"));
        }

        @Test
        void countsOnlyConnectedSameGroupBlocks() {
            column(4);
            // A different group at (1,0,0) blocks the path, so the oak at (2,0,0), reachable only
            // through it, is left out.
            put(new BlockType("Birch_Log", "Birch", null), 1, 0, 0);
            put(OAK, 2, 0, 0);
            // Touches the column only diagonally, and the oak at y=6 sits above a gap at y=4 and
            // y=5. The count of 4 shows the search follows neither.
            put(OAK, 1, 1, 1);
            put(OAK, 0, 6, 0);
            TreeScanResult result = scan(100);
            assertEquals(4, result.getBlockCount());
        }

        @Test
        void stopsAtMaxBlocks() {
            column(10);
            // A 10-block column with a cap of 3: both the count and the returned positions stop at
            // 3.
            TreeScanResult result = scan(3);
            assertEquals(3, result.getBlockCount());
            assertEquals(3, result.getScannedPositions().length);
        }

        @Test
        void columnHasHeightButNoSpreadOrBonus() {
            column(5);
            TreeScanResult result = scan(100);
            assertEquals(5, result.getHeight());
            assertEquals(0, result.getSpreadX() + result.getSpreadZ());
            assertEquals(0f, result.getComplexityBonus());
        }

        @Test
        void wideTreeEarnsBonusFromSpreadOverHeight() {
            // Height 4 from y=0..3. The row from x=-2 to 2 gives an x spread of 4, and the blocks
            // at z=1 and z=2 give a z spread of 2.
            column(4);
            for (int x = -2; x <= 2; x++) {
                put(OAK, x, 3, 0);
            }
            put(OAK, 0, 3, 1);
            put(OAK, 0, 3, 2);
            TreeScanResult result = scan(100);
            assertEquals(4, result.getHeight());
            assertEquals(4, result.getSpreadX());
            assertEquals(2, result.getSpreadZ());
            assertEquals(0.225f, result.getComplexityBonus(), 1e-6f);
        }

        @Test
        void complexityBonusIsCappedAtHalf() {
            // A flat 7×7 layer has height 1 and spreads of 6 and 6, which would give a large
            // bonus; it comes out as 0.5 exactly.
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    put(OAK, x, 0, z);
                }
            }
            assertEquals(0.5f, scan(100).getComplexityBonus());
        }
    }

    /** IncomeSmoother: damping by recent income within the floor. */
    @Nested
    class IncomeSmootherRules {
        private final IncomeSmoother smoother = new IncomeSmoother();

        @Test
        void noOrNonPositiveIncomeKeepsFullRate() {
            // Judging by the floor and disabled tests, the third argument is the multiplier floor
            // and the fourth turns the smoother on.
            smoother.configure(1000, 30, 0.1f, true);
            assertEquals(1.0f, smoother.getMultiplier(PLAYER));
            // Zero and negative amounts do not lower the multiplier, and a player with no record
            // gets 1.0.
            smoother.recordIncome(PLAYER, 0);
            smoother.recordIncome(PLAYER, -500);
            assertEquals(1.0f, smoother.getMultiplier(PLAYER));
        }

        @Test
        void multiplierFallsAsIncomeGrows() {
            smoother.configure(1000, 30, 0.1f, true);
            // Income adds up per player: 500 gives 0.8, and a further 500 (1000 in total) gives
            // 0.5. Another player is unaffected.
            smoother.recordIncome(PLAYER, 500);
            assertEquals(0.8f, smoother.getMultiplier(PLAYER), 1e-6f);
            smoother.recordIncome(PLAYER, 500);
            assertEquals(0.5f, smoother.getMultiplier(PLAYER), 1e-6f);
            assertEquals(1.0f, smoother.getMultiplier(UUID.randomUUID()));
        }

        @Test
        void multiplierNeverDropsBelowFloor() {
            smoother.configure(1000, 30, 0.1f, true);
            // A huge income is clamped to the floor exactly.
            smoother.recordIncome(PLAYER, 1_000_000);
            assertEquals(0.1f, smoother.getMultiplier(PLAYER));
        }

        @Test
        void disabledSmootherKeepsFullRate() {
            smoother.configure(1000, 30, 0.1f, false);
            smoother.recordIncome(PLAYER, 1_000_000);
            assertEquals(1.0f, smoother.getMultiplier(PLAYER));
        }
    }

    /** AntiFarmSystem: repetition and variety penalties within the floor. */
    @Nested
    class AntiFarmSystemRules {
        private final AntiFarmSystem antiFarm = new AntiFarmSystem();

        private float kill(String mob) {
            return antiFarm.recordKillAndGetMultiplier(PLAYER, mob);
        }

        @Test
        void variedKillsKeepFullReward() {
            // In the tests, the first argument acts as the kill threshold, the third as the floor,
            // the fifth switches the variety penalty and the sixth the whole system. Twelve
            // distinct mobs keep full reward.
            antiFarm.configure(5, 0.5f, 0.05f, 10, true, true);
            for (int i = 0; i < 12; i++) {
                assertEquals(1.0f, kill("mob" + i));
            }
        }

        @Test
        void repeatedKillsDecayPastThreshold() {
            // The variety penalty is off here. The expected values fit 1/(1 + 0.5 × kills past the
            // threshold of 5): the 6th kill gives 1/1.5 and the 7th gives 1/2.
            antiFarm.configure(5, 0.5f, 0.05f, 10, false, true);
            for (int i = 0; i < 5; i++) {
                assertEquals(1.0f, kill("zombie"));
            }
            assertEquals(1 / 1.5f, kill("zombie"), 1e-6f);
            // Peeking returns the current multiplier without recording a kill. The 7th kill still
            // gives 0.5, not a lower value.
            assertEquals(1 / 1.5f, antiFarm.peekMultiplier(PLAYER, "zombie"), 1e-6f);
            assertEquals(0.5f, kill("zombie"), 1e-6f);
        }

        @Test
        void singleTypeKillsAlsoLoseVariety() {
            antiFarm.configure(5, 0.5f, 0.05f, 10, true, true);
            for (int i = 0; i < 4; i++) {
                assertEquals(1.0f, kill("zombie"));
            }
            // The 5th kill is not yet past the repetition threshold, but variety already applies:
            // 0.5 + 0.5/5 = 0.6.
            assertEquals(0.6f, kill("zombie"), 1e-6f);
            kill("zombie");
            // The 7th kill combines repetition 1/(1 + 0.5 × 2) = 0.5 with a variety factor of 0.5
            // + 0.5/7.
            assertEquals(0.5f * (0.5f + 0.5f / 7), kill("zombie"), 1e-6f);
        }

        @Test
        void multiplierNeverDropsBelowFloor() {
            // Threshold 1 with rate 10 would drive the multiplier near zero within a few kills, so
            // every later kill is held at the floor of 0.2.
            antiFarm.configure(1, 10f, 0.2f, 10, true, true);
            for (int i = 0; i < 30; i++) {
                assertTrue(kill("zombie") >= 0.2f);
            }
            assertEquals(0.2f, kill("zombie"));
        }

        @Test
        void concurrentKillsAndPeeksOfOnePlayerAreAllCounted() throws Exception {
            // Threshold 1, rate 1, floor 0, variety off. 20,000 rounds on two threads make 40,000
            // kills, so the final peek must be 1/(1 + 39,999). A lost update under concurrent
            // kills and peeks would leave a larger value.
            antiFarm.configure(1, 1f, 0f, 10, false, true);
            inLockstep(20_000, i -> {
                kill("zombie");
                antiFarm.peekMultiplier(PLAYER, "zombie");
            });
            assertEquals(1f / (1f + (40_000 - 1)), antiFarm.peekMultiplier(PLAYER, "zombie"));
        }

        @Test
        void disabledSystemAlwaysGivesFullReward() {
            // Only the last argument is false, so even harsh penalty settings give full reward.
            antiFarm.configure(1, 10f, 0.2f, 10, true, false);
            for (int i = 0; i < 20; i++) {
                assertEquals(1.0f, kill("zombie"));
            }
            assertEquals(1.0f, antiFarm.peekMultiplier(PLAYER, "zombie"));
        }
    }

    /** EconomyCap: hourly injection budget. */
    @Nested
    class EconomyCapRules {
        private final EconomyCap cap = new EconomyCap();

        @Test
        void refusesPastCapWithoutCountingRefusedAmount() {
            cap.configure(100, true);
            assertTrue(cap.tryInject(60));
            // 60 + 50 would pass 100, so the call is refused and the 50 is not counted. That is
            // why the following 40 still fits, reaching exactly 100, which is allowed. After that,
            // even 0.01 is refused.
            assertFalse(cap.tryInject(50));
            assertTrue(cap.tryInject(40));
            assertFalse(cap.tryInject(0.01));
        }

        @Test
        void disabledCapAlwaysAllows() {
            // A disabled cap ignores its limit of 1 and lets any amount through, however often it
            // is called.
            cap.configure(1, false);
            assertTrue(cap.tryInject(1_000_000));
            assertTrue(cap.tryInject(1_000_000));
        }
    }
}
