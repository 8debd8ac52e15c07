/*
 * Defines a singleton holding a fixed, ordered vocabulary of short, lowercase English words,
 * exposed as one read-only list. The object has no methods and no mutable state. The list is built
 * once, the first time the object is accessed. Because the existing comment says order matters, an
 * entry's position is part of its meaning. Any edit must keep every existing word at its current
 * index.
 */
package com.drameto.data.sync

/** The fixed list of 256 words used for linking; order matters. */
object LinkWords {
    /**
     * Most entries have four letters, and the longer and three-letter words come toward the end.
     * Anything that looks words up by position, such as LIST[i] or LIST.indexOf(word), depends on
     * this exact sequence. Inserting, deleting or reordering an entry silently changes those
     * results.
     */
    val LIST: List<String> = listOf(
        "able", "acid", "aged", "area", "army", "atom", "away", "baby",
        "bunk", "beat", "bend", "bike", "blue", "bell", "bone", "boot",
        "bowl", "bush", "cafe", "cash", "chat", "chef", "city", "clay",
        "clock", "cloud", "code", "cord", "crab", "crew", "cure", "data",
        "deer", "dial", "dish", "dome", "door", "drag", "drop", "drum",
        "duck", "dust", "duty", "earn", "easy", "fact", "fern", "film",
        "flat", "flip", "fort", "frog", "fuel", "fund", "gate", "girl",
        "glad", "goat", "gold", "gown", "gram", "grin", "grow", "gulf",
        "hair", "half", "hawk", "harp", "heap", "herb", "hill", "hook",
        "hope", "horn", "hour", "hunt", "idea", "iron", "isle", "jazz",
        "jade", "join", "jury", "keep", "knee", "knot", "lace", "land",
        "lawn", "lens", "lift", "link", "lion", "loaf", "lime", "loop",
        "maze", "maps", "mark", "mole", "mind", "mist", "moss", "moth",
        "much", "name", "navy", "news", "nice", "noon", "note", "oats",
        "oval", "pack", "pump", "palm", "part", "path", "plan", "plum",
        "pond", "post", "rain", "rake", "ramp", "rug", "room", "rose",
        "ruby", "sage", "salt", "seal", "seed", "ship", "shoe", "silk",
        "slow", "sock", "soft", "song", "soup", "star", "step", "swim",
        "tail", "tent", "tape", "team", "tile", "toad", "tool", "tray",
        "tree", "trip", "tune", "twin", "vase", "vine", "wall", "warm",
        "wave", "west", "wing", "wire", "wood", "yard", "year", "zero",
        "hammer", "horse", "pepper", "candle", "boy", "puppy", "spoon", "saw",
        "yoga", "jet", "fairy", "flower", "mango", "wizard", "smile", "pencil",
        "kit", "mirror", "panda", "bread", "gum", "melon", "rat", "signal",
        "pin", "saddle", "school", "hive", "comet", "window", "quilt", "doll",
        "shirt", "wheel", "sugar", "spring", "zip", "chalk", "straw", "ticket",
        "orange", "fig", "desk", "fox", "piano", "ladder", "zebra", "yellow",
        "kettle", "egg", "tooth", "cloth", "yolk", "grass", "rabbit", "mouse",
        "nut", "violin", "toe", "pea", "cliff", "winter", "pebble", "brick",
        "jar", "plate", "clown", "watch", "turtle", "kiss", "fan", "bee",
        "key", "whale", "fruit", "grape", "tiger", "sponge", "leg", "paint",
        "thumb", "castle", "hen", "towel", "jungle", "statue", "toast", "sky",
    )
}
