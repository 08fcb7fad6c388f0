// Stand-in for the Hytale server's asset map: assets by id and by numeric index (0 is "Empty").
package com.hypixel.hytale.server.core.asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetMap<T> {

    private final List<T> byIndex = new ArrayList<>();
    private final Map<String, Integer> indexById = new HashMap<>();

    public AssetMap() {
        clear();
    }

    public synchronized void register(String id, T asset) {
        Integer index = indexById.get(id);
        if (index != null) {
            byIndex.set(index, asset);
        } else {
            indexById.put(id, byIndex.size());
            byIndex.add(asset);
        }
    }

    public synchronized void clear() {
        byIndex.clear();
        indexById.clear();
        indexById.put("Empty", 0);
        byIndex.add(null);
    }

    public synchronized T getAsset(int index) {
        return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }

    public synchronized T getAsset(String id) {
        Integer index = indexById.get(id);
        return index == null ? null : byIndex.get(index);
    }

    public synchronized int getIndex(String id) {
        return indexById.getOrDefault(id, -1);
    }
}
