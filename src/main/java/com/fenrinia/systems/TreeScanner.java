package com.fenrinia.systems;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import javax.annotation.Nullable;

/**
 * Scans connected same-wood-group blocks using 6-directional BFS.
 *
 * All formula decisions (multipliers, caps, state mutation) stay in the calling systems.
 */
public class TreeScanner {

  /**
   * Block reader function used by the scan.
   * Returns the block type at the given position, or null if none is available.
   */
  @FunctionalInterface
  public interface BlockReader {
    @Nullable
    BlockType getBlockType(int x, int y, int z);
  }

  /**
   * Predicate for checking whether a block belongs to the same wood group.
   */
  @FunctionalInterface
  public interface WoodGroupMatcher {
    boolean matches(String blockId, String woodGroup);
  }

  /**
   * Result from a tree scan.
   */
  public static class TreeScanResult {
    private final int blockCount;
    private final int minX, maxX;
    private final int minY, maxY;
    private final int minZ, maxZ;
    /**
     * Null only in EMPTY; otherwise it holds exactly blockCount packed keys.
     */
    private final long[] scannedPositions;

    public TreeScanResult(
        int blockCount,
        int minX, int maxX,
        int minY, int maxY,
        int minZ, int maxZ,
        long[] scannedPositions
    ) {
      this.blockCount = blockCount;
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
      this.minZ = minZ;
      this.maxZ = maxZ;
      this.scannedPositions = scannedPositions;
    }

    public int getBlockCount() {
      return blockCount;
    }

    public int getMinY() {
      return minY;
    }

    public int getMaxY() {
      return maxY;
    }

    public int getSpreadX() {
      return maxX - minX;
    }

    public int getSpreadZ() {
      return maxZ - minZ;
    }

    public int getHeight() {
      return maxY - minY + 1;
    }

    /**
     * Returns the stored array itself, not a copy. Entries are packPos keys in BFS order, origin
     * first.
     */
    public long[] getScannedPositions() {
      return scannedPositions;
    }

    /**
     * Returns a tree complexity bonus based on the wide-over-tall ratio.
     * Spread (X+Z extent) divided by height (Y extent) — higher ratio = more complex
     * branching structure. Returns 0 for simple lines/columns (spread ≤ height).
     * The bonus is 0.15 per unit of ratio, capped at 0.5.
     */
    public float getComplexityBonus() {
      // Spread leaves out the +1 that height includes, so a single block has spread 0 and height
      // 1. Example: spreads 4 and 2 over height 4 give ratio 1.5 and a bonus of 0.225. The 0.5 cap
      // applies from a ratio of about 3.33.
      int h = Math.max(getHeight(), 1);
      float ratio = (float) (getSpreadX() + getSpreadZ()) / h;
      return ratio > 1.0f ? Math.min(ratio * 0.15f, 0.5f) : 0.0f;
    }

    /**
     * Empty result sentinel.
     */
    public static final TreeScanResult EMPTY = new TreeScanResult(
        0, 0, 0, 0, 0, 0, 0, null
    );
  }

  private static final int[][] NEIGHBORS_6 = {
      {1, 0, 0}, {-1, 0, 0},
      {0, 1, 0}, {0, -1, 0},
      {0, 0, 1}, {0, 0, -1}
  };

  /**
   * Thread-local ArrayDeque queue pool — avoids per-scan queue allocation.
   */
  private static final ThreadLocal<Deque<long[]>> QUEUE_POOL =
      ThreadLocal.withInitial(() -> new ArrayDeque<>(64));

  /**
   * Thread-local open-addressing hash set for primitive long keys, avoiding boxing.
   * Resets by zeroing the occupied array.
   * 21 bits per axis × 3 axes = 63 bits, sign bit unused. Keys are hashed via mixing.
   */
  private static final ThreadLocal<LongHashSet> VISITED_POOL =
      ThreadLocal.withInitial(() -> new LongHashSet(256));

  /**
   * Minimal open-addressing hash set for long keys.
   * Linear probing, power-of-2 capacity. No external dependencies.
   */
  static class LongHashSet {
    private long[] keys;
    private boolean[] occupied;
    private int size;
    private int capacity;
    private int mask;

    LongHashSet(int initialCapacity) {
      // Yields twice the highest power of two not above the request, minimum 32: 256 gives 512, 20
      // gives 32.
      this.capacity = Integer.highestOneBit(Math.max(initialCapacity, 16)) << 1;
      this.mask = capacity - 1;
      this.keys = new long[capacity];
      this.occupied = new boolean[capacity];
      this.size = 0;
    }

    boolean contains(long key) {
      int idx = (int) (mix(key) & mask);
      while (occupied[idx]) {
        if (keys[idx] == key) {
          return true;
        }
        idx = (idx + 1) & mask;
      }
      return false;
    }

    boolean add(long key) {
      // Growing before inserting keeps the table at most half full, so the probe loops in contains
      // and add always reach an empty slot and end. This check runs even when the key is already
      // present.
      if (size >= capacity >> 1) {
        resize();
      }
      int idx = (int) (mix(key) & mask);
      while (occupied[idx]) {
        if (keys[idx] == key) {
          return false;
        }
        idx = (idx + 1) & mask;
      }
      keys[idx] = key;
      occupied[idx] = true;
      size++;
      return true;
    }

    void clear() {
      if (size > 0) {
        // Only the occupied flags are reset; stale keys stay but are ignored. The grown capacity
        // is kept for later scans on this thread.
        Arrays.fill(occupied, false);
        size = 0;
      }
    }

    private void resize() {
      int newCapacity = capacity << 1;
      long[] oldKeys = keys;
      boolean[] oldOccupied = occupied;
      capacity = newCapacity;
      mask = capacity - 1;
      keys = new long[capacity];
      occupied = new boolean[capacity];
      size = 0;
      for (int i = 0; i < oldKeys.length; i++) {
        if (oldOccupied[i]) {
          add(oldKeys[i]);
        }
      }
    }

    /**
     * This multiply-xorshift finalizer spreads every input bit into the low bits. Without it, key
     * & mask would keep only low X bits, so a vertical trunk with fixed X and Z would pile into
     * one probe chain.
     */
    private static long mix(long key) {
      key ^= (key >>> 33);
      key *= 0xff51afd7ed558ccdL;
      key ^= (key >>> 33);
      key *= 0xc4ceb9fe1a85ec53L;
      key ^= (key >>> 33);
      return key;
    }
  }

  private final BlockReader reader;
  private final int maxBlocks;

  public TreeScanner(BlockReader reader, int maxBlocks) {
    this.reader = reader;
    this.maxBlocks = maxBlocks;
  }

  /**
   * BFS from (originX, originY, originZ) to find same-wood-group connected blocks,
   * stopping after maxBlocks blocks.
   *
   * @param originX      scan start X
   * @param originY      scan start Y
   * @param originZ      scan start Z
   * @param woodGroup    the wood group to match
   * @param groupMatcher predicate for group matching
   * @return scan result with block count, spread, height, and scanned positions
   */
  public TreeScanResult scan(
      int originX, int originY, int originZ,
      String woodGroup,
      WoodGroupMatcher groupMatcher
  ) {
    Deque<long[]> queue = QUEUE_POOL.get();
    LongHashSet visited = VISITED_POOL.get();
    try {
      queue.clear();
      visited.clear();

      long originKey = packPos(originX, originY, originZ);
      // The origin is counted without consulting the reader, so any scan with maxBlocks of at
      // least 1 reports at least one block.
      queue.add(new long[] {originX, originY, originZ});
      visited.add(originKey);

      // A maxBlocks of 0 gives a zero-count result with bounds at the origin. A negative value
      // throws NegativeArraySizeException here.
      long[] posBuffer = new long[maxBlocks];
      int count = 0;
      int minX = originX, maxX = originX;
      int minY = originY, maxY = originY;
      int minZ = originZ, maxZ = originZ;

      // Once the cap is reached, positions still queued are dropped and not counted.
      while (!queue.isEmpty() && count < maxBlocks) {
        long[] pos = queue.poll();
        int px = (int) pos[0];
        int py = (int) pos[1];
        int pz = (int) pos[2];

        posBuffer[count++] = packPos(px, py, pz);

        if (px < minX) minX = px;
        if (px > maxX) maxX = px;
        if (py < minY) minY = py;
        if (py > maxY) maxY = py;
        if (pz < minZ) minZ = pz;
        if (pz > maxZ) maxZ = pz;

        for (int[] offset : NEIGHBORS_6) {
          int nx = px + offset[0];
          int ny = py + offset[1];
          int nz = pz + offset[2];

          long neighborKey = packPos(nx, ny, nz);
          if (visited.contains(neighborKey)) {
            continue;
          }
          // Marking at discovery, before the type check, means each position is read at most once
          // per scan and never queued twice. Non-matching positions stay visited too.
          visited.add(neighborKey);

          BlockType neighborType = reader.getBlockType(nx, ny, nz);
          if (neighborType != null && groupMatcher.matches(neighborType.getId(), woodGroup)) {
            queue.add(new long[] {nx, ny, nz});
          }
        }
      }

      long[] scannedPositions = new long[count];
      System.arraycopy(posBuffer, 0, scannedPositions, 0, count);

      return new TreeScanResult(count, minX, maxX, minY, maxY, minZ, maxZ, scannedPositions);
    } finally {
      // Clearing here as well as at entry leaves the per-thread structures empty even when the
      // reader or matcher throws.
      queue.clear();
      visited.clear();
    }
  }

  /** 21 bits per axis (±1M blocks). 3 × 21 = 63 bits, sign bit free.
   * Must never grow above 21 — X occupies bits 0..20, Y 21..41, Z 42..62.
   * The sign bit (bit 63) is deliberately unused; negative coordinates map
   * to [0, 2^21) via two's-complement wrap. */
  static long packPos(int x, int y, int z) {
    // Coordinates that differ by a multiple of 2^21 produce the same key; -1 maps to 2097151.
    return ((long) (x & 0x1FFFFF))
        | ((long) (y & 0x1FFFFF) << 21)
        | ((long) (z & 0x1FFFFF) << 42);
  }
}
