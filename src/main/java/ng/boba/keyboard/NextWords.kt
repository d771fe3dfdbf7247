package ng.boba.keyboard

import org.json.JSONObject

/**
 * Next-word prediction for the suggestion strip.
 *
 * It blends a small hand-written seed table of common Nigerian English / Pidgin
 * collocations with bigrams learned from the user's own typing.
 *
 * Seeds are lowercase keys → likely next words, ordered most-likely first.
 */
class NextWords {

    // user-learned bigrams: previous word → (next word → times seen), least recently used first
    private val learned = LinkedHashMap<String, HashMap<String, Int>>(16, 0.75f, true)

    /**
     * Top next-word suggestions for [previous] (the word just completed). An
     * empty [previous] — the start of a phrase — yields [STARTERS] instead.
     */
    fun predict(previous: String, n: Int = 3): List<String> {
        // Lookups ignore case; learned keys are always stored lowercase.
        val key = previous.lowercase()
        val learnedRanked = learned[key].orEmpty()
            .entries.sortedByDescending { it.value }.map { it.key }
        // A word with neither learned nor seed entries yields an empty list.
        val base = if (key.isEmpty()) STARTERS else (SEEDS[key] ?: emptyList())
        // learned words first, then the seed table; dedupe case-insensitively
        val ordered = learnedRanked + base
        // Only the first spelling of a word is kept, so a learned "You" hides the seed "you".
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        for (w in ordered) {
            val k = w.lowercase()
            if (seen.add(k)) out.add(w)
        }
        return out.take(n)
    }

    /** Record that [next] followed [previous]. */
    fun learn(previous: String, next: String) {
        val key = previous.lowercase()
        // Blank previous words are never learned, so predict("") always returns STARTERS alone.
        // Words over 30 characters are skipped.
        if (key.isEmpty() || next.isEmpty() || next.length > 30) return
        val bucket = learned.getOrPut(key) { HashMap() }
        // next keeps its case, so "You" and "you" are counted separately here even though predict
        // merges them.
        bucket[next] = (bucket[next] ?: 0) + 1
        // keep the model bounded, dropping the least recently used previous word
        if (learned.size > MAX_PREVIOUS) learned.remove(learned.keys.first())
        if (bucket.size > MAX_PER_WORD) {
            // The bucket holds more than MAX_PER_WORD entries here, so minByOrNull is non-null.
            // Ties fall to iteration order, and a new word with count 1 may be the one removed.
            bucket.remove(bucket.minByOrNull { it.value }!!.key)
        }
    }

    /** Serialise the learned model to a JSON string for persistence. */
    fun toJson(): String {
        val root = JSONObject()
        // Each bucket becomes a nested object, for example {"how":{"far":3}}.
        for ((prev, next) in learned) root.put(prev, JSONObject(next))
        return root.toString()
    }

    /** Restore a model previously written by [toJson]. Silently ignores bad input. */
    fun load(json: String?) {
        if (json.isNullOrBlank()) return
        // Any malformed part ends the load. Buckets read before it stay, and entries already in
        // learned are not cleared.
        runCatching {
            val root = JSONObject(json)
            val keys = root.keys()
            while (keys.hasNext()) {
                val prev = keys.next()
                val obj = root.getJSONObject(prev)
                val bucket = HashMap<String, Int>()
                val k = obj.keys()
                while (k.hasNext()) {
                    val w = k.next()
                    bucket[w] = obj.getInt(w)
                }
                // Overwrites any existing bucket for this key; the caps are not enforced on loaded
                // data.
                learned[prev] = bucket
            }
        }
    }

    companion object {
        // caps for the learned model
        private const val MAX_PREVIOUS = 600
        private const val MAX_PER_WORD = 8

        // start-of-phrase suggestions when nothing has been typed yet
        val STARTERS = listOf("I", "How", "Abeg", "Thank", "Good", "Wetin", "Na", "Please")

        // word → likely next words (Nigerian English / Pidgin + common English)
        private val SEEDS: Map<String, List<String>> = mapOf(
            "i" to listOf("dey", "am", "will"),
            "how" to listOf("far", "are", "you"),
            "thank" to listOf("you", "God"),
            "thanks" to listOf("so", "for"),
            "good" to listOf("morning", "night", "afternoon"),
            "wetin" to listOf("dey", "happen", "you"),
            "na" to listOf("so", "wa", "im"),
            "abeg" to listOf("make", "no", "help"),
            "make" to listOf("we", "I", "you"),
            "no" to listOf("wahala", "be", "worry"),
            "see" to listOf("you", "am", "you later"),
            "happy" to listOf("birthday", "new", "Sunday"),
            "god" to listOf("bless", "dey", "is"),
            "you" to listOf("dey", "are", "go"),
            "dey" to listOf("go", "come", "there"),
            "i'm" to listOf("coming", "on", "fine"),
            "are" to listOf("you", "we", "they"),
            "on" to listOf("my", "the", "your"),
            "in" to listOf("the", "a", "my"),
            "for" to listOf("the", "you", "me"),
            "to" to listOf("the", "be", "go"),
            "what" to listOf("is", "are", "time"),
            "where" to listOf("are", "you", "is"),
            "love" to listOf("you", "it", "am"),
            "have" to listOf("a", "you", "been"),
            "will" to listOf("be", "you", "call"),
            "ok" to listOf("I", "no", "see"),
            "e" to listOf("don", "go", "be"),
            "don" to listOf("do", "reach", "finish"),
        )
    }
}
