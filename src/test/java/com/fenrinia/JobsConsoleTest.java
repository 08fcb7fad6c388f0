/*
 * Drives the plugin end to end through the server console. start writes a config.json into a fresh
 * server folder and boots the console, and run feeds it typed lines and returns only the output
 * those lines produced. Each test then checks that output, the JSON files in the plugin's data
 * folder, or JobsAPI. Rewards are read from the "[REWARD]" lines that RewardPayout logs, which
 * rewards reduces to "reason value" strings. stop shuts the console after each test unless the
 * test has already done so.
 */
package com.fenrinia;

import com.fenrinia.api.JobsAPI;
import com.fenrinia.selector.JobType;
import com.fenrinia.util.RewardNotifier;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.console.ServerConsole;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs as a user runs them: the plugin loaded by the stand-in server through its manifest,
 * driven by the server console's typed lines. Each test has its own server folder and players.
 */
class JobsConsoleTest {

    /**
     * Group 1 is the reward reason and group 2 the value printed with two decimals, as in
     * "[REWARD] Mining: Iron → 7.00 value".
     */
    private static final Pattern REWARD = Pattern.compile("\\[REWARD] (.+?) → ([\\d.]+) value");

    @TempDir
    Path dir;

    /**
     * Collects all console output for the test; run slices it by offset.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ServerConsole console;

    /** Starts the server with these config.json keys; the others keep their defaults. */
    private void start(String config) throws Exception {
        // config.json is written before the server starts, so the plugin reads it at load.
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.json"), config);
        console = ServerConsole.start(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Runs the lines and returns what the console printed meanwhile. */
    private String run(String lines) {
        // The length before the lines run marks where their output begins in the decoded text.
        int from = output.toString(StandardCharsets.UTF_8).length();
        for (String line : lines.split("\n")) {
            console.execute(line);
        }
        return output.toString(StandardCharsets.UTF_8).substring(from);
    }

    @AfterEach
    void stop() {
        // console is null if start never ran or if the test stopped the console itself.
        if (console != null) {
            console.stop();
        }
    }

    private Path data() {
        return dir.resolve("mods/FenriNia_FenriNia");
    }

    private static List<String> rewards(String out) {
        return REWARD.matcher(out).results().map(r -> r.group(1) + " " + r.group(2)).toList();
    }

    private static UUID uuidOf(String name) {
        // Throws if no joined player has that name.
        return Universe.get().getPlayers().values().stream()
                .filter(p -> p.getUsername().equals(name)).findFirst().orElseThrow().getUuid();
    }

    private JsonObject json(String file) throws Exception {
        return JsonParser.parseString(Files.readString(data().resolve(file))).getAsJsonObject();
    }

    @Test
    void jobsToggleFlipsAndSavesTheSwitch() throws Exception {
        start("{}");
        String out = run("""
                join Tess ecotale.fenrinia.command.jobs
                /jobstoggle
                perm ecotale.fenrinia.admin
                /jobstoggle
                /jobs""");
        // Tess first lacks the admin permission and is refused. Once she has it, the toggle turns
        // the selector off, /jobs reports it disabled, and config.json now holds false.
        assertTrue(out.contains("[Tess] You don't have permission for this command."));
        assertTrue(out.contains("[Tess] Job selector system DISABLED."));
        assertTrue(out.contains("[Tess] The job selector is not enabled on this server."));
        assertFalse(json("config.json").getAsJsonObject("JobSelector").get("Enabled").getAsBoolean());

        // The console toggles it back on, and the true value is saved.
        assertTrue(run("console /jobstoggle").contains("[console] Job selector system ENABLED."));
        assertTrue(json("config.json").getAsJsonObject("JobSelector").get("Enabled").getAsBoolean());
    }

    @Test
    void jobsReloadRereadsAnEditedConfig() throws Exception {
        start("{}");
        run("join Rex ecotale.fenrinia.command.jobs ecotale.fenrinia.admin");
        // The file is changed after start, so only /jobsreload makes these values take effect; one
        // default job out of two slots gives "Slots: 1 / 2".
        Files.writeString(data().resolve("config.json"), """
                {"JobSelector": {"DefaultMaxJobs": 2, "DefaultJobs": ["mob_kills"]},
                 "MobKills": {"Tiers": {"Normal": {"MinValue": 50.0, "MaxValue": 50.0}}}}""");
        String out = run("""
                /jobsreload
                /jobs
                kill Zombie""");
        assertTrue(out.contains("[Rex] FenriNia config reloaded."));
        assertTrue(out.contains("ui #ActiveCounter.Text = Slots: 1 / 2"));
        // Equal MinValue and MaxValue remove the random part, so the Zombie kill logs exactly
        // 50.00.
        assertEquals(List.of("Mob kill: Zombie 50.00"), rewards(out));
    }

    @Test
    void selectionPersistsAcrossLeaveAndRejoin() throws Exception {
        start("{}");
        String out = run("""
                join Sam ecotale.fenrinia.command.jobs
                /jobs
                click #JobList[1]
                wait 200
                leave""");
        assertTrue(out.contains("ui #JobList[0] #Status.Text = ---"));
        // The selection is saved as one file under selections, holding a JSON array of job ids.
        try (var files = Files.list(data().resolve("selections"))) {
            assertEquals("[\"woodcutting\"]", Files.readString(files.findFirst().orElseThrow()));
        }

        out = run("""
                join Sam
                /jobs""");
        assertTrue(out.contains("ui #JobList[1] #Status.Text = ACTIVE"));
        assertTrue(out.contains("ui #JobList[0] #Status.Text = ---"));
        // After the rejoin, the page and JobsAPI both show the saved choice.
        assertEquals(Set.of(JobType.WOODCUTTING), JobsAPI.getActiveJobs(uuidOf("Sam")));
    }

    @Test
    void woodcuttingPaysForATreeFelledWithAnAxe() throws Exception {
        start("""
                {"JobSelector": {"DefaultJobs": ["woodcutting"]}}""");
        // The axe's Woods spec matches the trunk's Woods gather type. One column of four trunks
        // starts at 0 64 0, and another of three at 50 64 50.
        run("""
                item Weapon_Axe_Crude tool=Woods:2
                blocktype Wood_Oak_Trunk group=Wood gather=Woods
                join Wade
                block 0 64 0 Wood_Oak_Trunk
                block 0 65 0 Wood_Oak_Trunk
                block 0 66 0 Wood_Oak_Trunk
                block 0 67 0 Wood_Oak_Trunk
                block 50 64 50 Wood_Oak_Trunk
                block 50 65 50 Wood_Oak_Trunk
                block 50 66 50 Wood_Oak_Trunk""");
        String out = run("break 0 67 0");
        // Breaking the top trunk with an empty hand is skipped and pays nothing.
        assertTrue(out.contains("skip no tool in hand"));
        assertFalse(out.contains("HUD balance"));

        out = run("""
                hold Weapon_Axe_Crude
                break 0 64 0""");
        // With the top trunk gone, the column at 0 64 0 has 3 blocks left, and all of them are
        // counted.
        assertTrue(out.contains("[WOODCUTTING] Wood_Oak_Trunk (Oak) → 3 blocks"), out);
        assertTrue(out.contains("[Wade] HUD balance: $"));

        out = run("""
                coins on
                break 50 64 50""");
        // After coins on, the payout drops coins in the world instead of crediting the HUD
        // balance.
        assertTrue(out.contains("[world] coins dropped: $"), out);
    }

    @Test
    void farmingPaysForACropPickedUpBesideItsBlock() throws Exception {
        start("""
                {"JobSelector": {"DefaultJobs": ["farming"]},
                 "Farming": {"Crops": {"Wheat": {"MinValue": 3.0, "MaxValue": 3.0}}}}""");
        String out = run("""
                blocktype Plant_Crop_Wheat_Block harvest
                join Fay
                block 0 64 0 Plant_Crop_Wheat_Block
                tp 40 64 40
                pickup Plant_Crop_Wheat_Item
                wait 250
                tp 1 64 1
                pickup Plant_Crop_Wheat_Item
                balance""");
        // The first pickup at 40,64,40 is rejected because no mature wheat block is near. After
        // moving next to the block at 0,64,0, the second pickup pays the fixed 3.00.
        assertTrue(out.contains("L4 REJECTED: no mature Wheat block near player at 40,64,40"));
        assertTrue(out.contains("[Fay] balance: $3.00"), out);
    }

    @Test
    void jobsApiAnswersForAPlayerAndSumsTheSystems() throws Exception {
        start("""
                {"JobSelector": {"DefaultJobs": ["mining", "mob_kills", "crafting"]}}""");
        run("""
                blocktype Ore_Iron_Stone
                join Ada
                block 0 64 0 Ore_Iron_Stone
                break 0 64 0
                kill Skeleton
                craft Bench_WorkBench""");
        UUID ada = uuidOf("Ada");
        assertTrue(JobsAPI.isJobActive(ada, JobType.MINING));
        assertFalse(JobsAPI.isJobActive(ada, JobType.FARMING));
        // One break, one kill and one craft give three rewards, and the systems' counters are
        // summed.
        assertEquals(3, JobsAPI.getTotalRewardsGiven());
        assertEquals(0, JobsAPI.getRewardsBlocked());
        // Values are rolled within the default ranges, so only a lower bound is checked.
        assertTrue(JobsAPI.getTotalValueInjected() >= 2 + 3 + 1);
    }

    @Test
    void mobKillPaysLessForRepeatedKillsOfOneRole() throws Exception {
        start("""
                {"JobSelector": {"DefaultJobs": ["mob_kills"]},
                 "MobKills": {"Tiers": {"Normal": {"MinValue": 10.0, "MaxValue": 10.0}}}}""");
        List<String> paid = rewards(run("""
                join Mo
                kill Skeleton
                kill Skeleton
                kill Skeleton
                kill Skeleton
                kill Skeleton
                kill Skeleton"""));
        // Each of the six kills pays: the first at the full 10.00, the sixth at under half of
        // that.
        assertEquals(6, paid.size());
        assertEquals("Mob kill: Skeleton 10.00", paid.get(0));
        double last = Double.parseDouble(paid.get(5).substring("Mob kill: Skeleton ".length()));
        assertTrue(last < 5.0, paid.toString());
    }

    @Test
    void unmappedRoleIsPaidAtTheDefaultTierAndSavedToTheMappings() throws Exception {
        start("""
                {"JobSelector": {"DefaultJobs": ["mob_kills"]},
                 "MobKills": {"Tiers": {"Normal": {"MinValue": 4.0, "MaxValue": 4.0}}}}""");
        String out = run("""
                join Una
                kill Zombie""");
        // Zombie has no mapping, so it is paid at the default tier and only queued; the file is
        // unchanged until a flush.
        assertEquals(List.of("Mob kill: Zombie 4.00"), rewards(out));
        assertFalse(json("TierMappings.json").getAsJsonObject("Mappings").has("Zombie"));

        run("console /jobsreload");
        // The reload flushes the pending role, and the file now maps Zombie to Normal.
        assertEquals("Normal", json("TierMappings.json").getAsJsonObject("Mappings").get("Zombie").getAsString());

        run("kill Goblin");
        console.stop();
        console = null;
        // Stopping the console flushes as well, saving Goblin; console is cleared so that stop
        // does not run a second time.
        assertEquals("Normal", json("TierMappings.json").getAsJsonObject("Mappings").get("Goblin").getAsString());
    }

    @Test
    void miningPaysTheTierOfTheBrokenOre() throws Exception {
        start("""
                {"JobSelector": {"DefaultJobs": ["mining"]},
                 "Mining": {"Ores": {"Iron": {"MinValue": 7.0, "MaxValue": 7.0}}}}""");
        String out = run("""
                blocktype Ore_Iron_Stone
                blocktype Ore_Tin_Stone
                blocktype Rock_Stone
                join Mia
                block 0 64 0 Ore_Iron_Stone
                block 1 64 0 Ore_Tin_Stone
                block 2 64 0 Rock_Stone
                break 0 64 0
                break 1 64 0
                break 2 64 0
                join Vic fenrinia.vip
                block 3 64 0 Ore_Iron_Stone
                break 3 64 0""");
        // Tin has no Ores entry and Rock_Stone lacks the prefix, so Mia's only pay is 7.00. Vic
        // holds fenrinia.vip and gets 10.50, which is 7.00 × 1.5.
        assertEquals(List.of("Mining: Iron 7.00", "Mining: Iron 10.50"), rewards(out));
    }

    @Test
    void craftingPaysValueTimesQuantityForMappedItemsOnly() throws Exception {
        start("""
                {"JobSelector": {"DefaultJobs": ["crafting"]},
                 "Crafting": {"Tiers": {"Basic": {"MinValue": 2.0, "MaxValue": 2.0}}}}""");
        String out = run("""
                join Cal
                craft Bench_WorkBench 3
                craft Unmapped_Item 2""");
        // Three benches at 2.00 each give 6.00 through the quantity scale; Unmapped_Item has no
        // tier and pays nothing.
        assertEquals(List.of("Crafting: Bench_WorkBench 6.00"), rewards(out));
    }

    @Test
    void inactiveJobsPayNothing() throws Exception {
        start("""
                {"JobSelector": {"DefaultJobs": ["farming"]}}""");
        String out = run("""
                blocktype Ore_Iron_Stone
                join Ivy
                block 0 64 0 Ore_Iron_Stone
                break 0 64 0
                kill Skeleton
                craft Bench_WorkBench""");
        // Only farming is active, so the break, the kill and the craft pay nothing, and the
        // counter stays at zero.
        assertEquals(List.of(), rewards(out));
        assertEquals(0, JobsAPI.getTotalRewardsGiven());
    }

    @Test
    void rewardToastsAreBatchedForTwoSeconds() throws Exception {
        start("""
                {"JobSelector": {"DefaultJobs": ["mob_kills", "crafting"]},
                 "MobKills": {"Tiers": {"Normal": {"MinValue": 2.0, "MaxValue": 2.0}}},
                 "Crafting": {"Tiers": {"Basic": {"MinValue": 1.5, "MaxValue": 1.5}}}}""");
        String out = run("""
                join Tom
                kill Skeleton
                kill Skeleton
                wait 2300
                craft Bench_WorkBench
                wait 2300""");
        // The two kills fall in one window and merge into a single +$4.00 toast. The craft comes
        // after the 2300 ms wait and gets its own toast, which names the item with a space in
        // place of the underscore.
        assertTrue(out.contains("[Tom] toast Success: +$4.00 | 2 rewards"), out);
        assertTrue(out.contains("[Tom] toast Success: +$1.50 | Bench WorkBench"), out);
    }

    @Test
    void rewardsArrivingTogetherStillGetTheirToast() throws Exception {
        start("{}");
        int players = 1000;
        StringBuilder joins = new StringBuilder();
        for (int i = 0; i < players; i++) {
            joins.append("join P").append(i).append('\n');
        }
        run(joins.toString().strip());
        List<PlayerRef> refs = List.copyOf(Universe.get().getPlayers().values());
        // RulesTest.inLockstep runs the toast call for each of the 1000 player indexes.
        RulesTest.inLockstep(players, i -> RewardNotifier.sendRewardToast(refs.get(i), 1.0, "Mining: Iron"));
        String out = run("wait 2300");
        // split with a limit of -1 keeps trailing parts, so the part count minus one is the number
        // of "+$2.00 | 2 rewards" toasts, which must equal the player count.
        assertEquals(players, out.split("toast Success: \\+\\$2\\.00 \\| 2 rewards", -1).length - 1);
    }

    @Test
    void jobSelectorPageOpensWithEveryElementAndARowClickActivatesItsJob() throws Exception {
        start("{}");
        // Without the command permission, /jobs is refused.
        assertTrue(run("join Pia\n/jobs").contains("[Pia] You don't have permission to use this command."));

        // fenrinia.selector.limit.3 gives three slots, one of which is already active.
        String out = run("""
                perm ecotale.fenrinia.command.jobs fenrinia.selector.limit.3
                /jobs""");
        // Every listed element must be set when the page opens, and no error may be printed.
        assertFalse(out.contains("ERROR"), out);
        for (String element : List.of("#Title.Text", "#Subtitle.Text", "#ActiveCounter.Text = Slots: 1 / 3",
                "#ColJob.Text", "#ColReward.Text", "#ColBonuses.Text", "#ColStatus.Text",
                "#JobList[4] #JobName.Text = Crafting", "#JobList[4] #RewardRange.Text = $1.00 - $6.00 / craft",
                "#JobList[4] #BonusSummary.Text", "#JobList[4] #Status.Text = ---", "#VipActive.Visible = true",
                "#VipInactive.Visible = false", "#VipStatus.Text", "#VipSlots.Text = +2 job", "#VipMultiplier.Text",
                "#VipDrop.Text")) {
            assertTrue(out.contains("ui " + element), element);
        }

        out = run("click #JobList[3]");
        assertTrue(out.contains("ui #ActiveCounter.Text = Slots: 2 / 3"));
        assertTrue(out.contains("ui #JobList[3] #Status.Text = ACTIVE"));
        // After the click, only the changed row and the counter are sent; row 0 is not redrawn.
        assertFalse(out.contains("#JobList[0]"));
        assertTrue(run("click #CloseBtn").contains("[Pia] page closed"));
    }
}
