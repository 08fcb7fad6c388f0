/*
 * Holds one reward tier: a value range and a percentage drop chance, read and written through
 * CODEC. Configs that give a coin type and coin counts instead are decoded into transient fields,
 * and each getter that touches the range first runs migrateIfNeeded, which converts them into
 * minValue and maxValue once. Callers then use rollValue for a random amount, getExpectedValue for
 * the chance-weighted average, and validate to reject out-of-range settings.
 */
package com.fenrinia.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

public class TierConfig {

    /**
     * Multiplier per coin type, used only by migrateIfNeeded.
     */
    private static final Map<String, Long> COIN_TYPE_VALUES = Map.of(
        "COPPER", 1L,
        "IRON", 10L,
        "COBALT", 100L,
        "GOLD", 1000L,
        "MITHRIL", 100000L,
        "ADAMANTITE", 10000L
    );

    /**
     * The range is encoded through getMinValue and getMaxValue, so a coin-based tier is written
     * back with its converted values, while the three coin keys have getters returning null.
     */
    public static final BuilderCodec<TierConfig> CODEC = BuilderCodec.builder(TierConfig.class, TierConfig::new)
            .append(new KeyedCodec<>("MinValue", Codec.DOUBLE),
                    (tier, value, data) -> tier.minValue = value,
                    (tier, data) -> tier.getMinValue()).add()
            .append(new KeyedCodec<>("MaxValue", Codec.DOUBLE),
                    (tier, value, data) -> tier.maxValue = value,
                    (tier, data) -> tier.getMaxValue()).add()
            .append(new KeyedCodec<>("DropChance", Codec.INTEGER),
                    (tier, value, data) -> tier.dropChance = value,
                    (tier, data) -> tier.dropChance).add()
            // Legacy fields for backwards compatibility
            .append(new KeyedCodec<>("CoinType", Codec.STRING),
                    (tier, value, data) -> tier.legacyCoinType = value,
                    (tier, data) -> null).add()
            .append(new KeyedCodec<>("MinCoins", Codec.INTEGER),
                    (tier, value, data) -> tier.legacyMinCoins = value,
                    (tier, data) -> null).add()
            .append(new KeyedCodec<>("MaxCoins", Codec.INTEGER),
                    (tier, value, data) -> tier.legacyMaxCoins = value,
                    (tier, data) -> null).add()
            .build();

    private double minValue = 1.0;
    private double maxValue = 1.0;
    private int dropChance = 100;

    private transient String legacyCoinType = null;
    private transient Integer legacyMinCoins = null;
    private transient Integer legacyMaxCoins = null;
    /**
     * Set on first conversion so the coin fields are applied once, and later getter calls return
     * the stored range as is.
     */
    private transient boolean migrated = false;

    public TierConfig() {
    }

    /**
     * Clamps minValue to 0 and dropChance to 0–100; maxValue is raised to at least the given
     * minValue argument.
     */
    public TierConfig(double minValue, double maxValue, int chance) {
        this.minValue = Math.max(0, minValue);
        this.maxValue = Math.max(minValue, maxValue);
        this.dropChance = Math.max(0, Math.min(100, chance));
    }

    public double getMinValue() {
        migrateIfNeeded();
        return minValue;
    }

    public double getMaxValue() {
        migrateIfNeeded();
        return maxValue;
    }

    public int getDropChance() {
        return dropChance;
    }

    // Converts legacy coin-based fields into a value range once
    private void migrateIfNeeded() {
        // Tiers without a coin type keep their decoded range untouched.
        if (migrated || legacyCoinType == null) {
            return;
        }
        migrated = true;
        // Lookup is case-insensitive and an unrecognised coin type uses multiplier 1. Example:
        // CoinType "iron", MinCoins 3, MaxCoins 5 gives 30.0 to 50.0; with MaxCoins missing, both
        // bounds become 30.0.
        Long coinValue = COIN_TYPE_VALUES.get(legacyCoinType.toUpperCase());
        if (coinValue == null) coinValue = 1L;

        int min = legacyMinCoins != null ? legacyMinCoins : 0;
        int max = legacyMaxCoins != null ? legacyMaxCoins : min;

        this.minValue = (double) min * coinValue;
        this.maxValue = (double) max * coinValue;
    }


    /**
     * Example: range 2.0 to 6.0 with DropChance 50 gives (2.0 + 6.0) / 2 × 0.5 = 2.0.
     */
    public double getExpectedValue() {
        migrateIfNeeded();
        double avgValue = (minValue + maxValue) / 2.0;
        double chanceMultiplier = dropChance / 100.0;
        return avgValue * chanceMultiplier;
    }


    public double rollValue(Random random) {
        migrateIfNeeded();
        // A zero-width or inverted range returns minValue without consuming a random number.
        if (minValue >= maxValue) {
            return minValue;
        }
        // nextDouble is in [0, 1), so the result lies in [minValue, maxValue), e.g. 10.0 to 20.0
        // with a draw of 0.25 gives 12.5.
        return minValue + (random.nextDouble() * (maxValue - minValue));
    }


    /**
     * Checks run in order and the first failing rule's message is returned; null means every rule
     * passed.
     */
    @Nullable
    public String validate() {
        migrateIfNeeded();
        if (minValue < 0) {
            return "MinValue cannot be negative";
        }
        if (maxValue < minValue) {
            return "MaxValue (" + maxValue + ") cannot be less than MinValue (" + minValue + ")";
        }
        if (maxValue > 10_000_000) {
            return "MaxValue exceeds safety limit (10,000,000)";
        }
        if (dropChance < 0 || dropChance > 100) {
            return "DropChance must be 0-100, got: " + dropChance;
        }
        return null;
    }


    public boolean isValid() {
        return validate() == null;
    }

    @Override
    public String toString() {
        return String.format("TierConfig{%.2f-%.2f @ %d%% (avg=%.2f)}",
                getMinValue(), getMaxValue(), dropChance, getExpectedValue());
    }
}
