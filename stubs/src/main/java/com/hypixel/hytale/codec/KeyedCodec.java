// Stand-in for the Hytale server's keyed codec: a codec bound to one JSON object key.
package com.hypixel.hytale.codec;

public record KeyedCodec<T>(String key, Codec<T> codec) {
}
