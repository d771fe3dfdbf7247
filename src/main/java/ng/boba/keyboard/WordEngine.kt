package ng.boba.keyboard

/**
 * Completion engine: bundled word lists with frequency tiers ([tiers]) plus
 * words learned from the user. Also corrects near-miss typos ("abotu"→"about")
 * at commit time and as a suggestion candidate.
 */
class WordEngine(entries: Sequence<Pair<String, Int>>) {

    private val tiers = HashMap<String, Int>(64000)   // bundled frequency tier
    private val learned = HashMap<String, Int>()       // user-learned words and
                                                       // their use counts
    private val sorted: Array<String>                  // tiers keys, sorted

    init {
        entries.forEach { (word, tier) ->
            val w = word.lowercase()
            // A duplicate word keeps its highest tier; empty words are dropped.
            if (w.isNotEmpty()) tiers[w] = maxOf(tiers[w] ?: 0, tier)
        }
        sorted = tiers.keys.toTypedArray()
        sorted.sort()
    }

    fun isKnown(word: String): Boolean {
        val w = word.lowercase()
        return w in tiers || w in learned
    }

    /** Counts one use of a typed word, if it looks like a word. */
    fun learn(word: String) {
        val w = word.lowercase().trim('\'')
        // Surrounding apostrophes are trimmed before the length and letter checks.
        if (w.length in 2..30 && w.all { it.isLetter() || it == '\'' }) {
            learned[w] = (learned[w] ?: 0) + 1
        }
    }

    /** User-learned words only, for persistence (bundled lists stay static). */
    fun learnedWords(): Map<String, Int> = learned

    fun restoreLearned(map: Map<String, Int>) {
        learned.clear()
        learned.putAll(map)
    }

    /**
     * Tier dominates; the learned count is capped at 20, adding at most 8000; shorter words win
     * close ties. Example: tier 3, 5 uses, "about" gives 3000 + 2000 - 5 = 4995.
     */
    private fun score(k: String): Int =
        (tiers[k] ?: 0) * 1000 + minOf(learned[k] ?: 0, 20) * 400 - k.length

    /** Top completions for a prefix, matching the typed case. */
    fun suggestions(prefix: String, limit: Int = 3): List<String> {
        if (prefix.isEmpty()) return emptyList()
        val p = prefix.lowercase()
        val pool = HashMap<String, Int>()
        // binarySearch returns -(insertion point) - 1 on a miss; either way i lands on the first
        // key >= p, and every key starting with p follows in a contiguous run.
        var i = sorted.binarySearch(p).let { if (it < 0) -it - 1 else it }
        var checked = 0
        // Caps the scan at 4000 keys, so a one-letter prefix costs at most that many score()
        // calls.
        while (i < sorted.size && sorted[i].startsWith(p) && checked < 4000) {
            pool[sorted[i]] = score(sorted[i])
            i++; checked++
        }
        // Learned words are not in sorted, so they are scanned in full.
        for (k in learned.keys) if (k.startsWith(p)) pool[k] = score(k)
        // A correction of the typed prefix outranks every completion.
        correctionFor(p)?.let { pool[it.lowercase()] = Int.MAX_VALUE / 2 }
        return pool.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(limit)
            .map { matchCase(prefix, CONTRACTIONS[it.key] ?: it.key) }
    }

    // ---- correction ----

    /**
     * The correction to apply for a word about to be committed, or null.
     * Typo fix ("abotu"→"about") or bare contraction ("im"→"I'm"), cased to match.
     */
    fun correction(word: String): String? {
        if (word.isEmpty() || word.none { it.isLetter() }) return null
        val w = word.lowercase()
        // Must precede the length check below, which would reject "i"; only a lowercase "i" is
        // matched.
        if (word == "i") return "I"
        // Contractions are checked before the known-word test, so "lets" or "hes" are rewritten
        // even if a bundled list contains them.
        CONTRACTIONS[w]?.let { return matchCase(word, it) }
        if (w.length < 3 || w in tiers || w in learned) return null
        // Candidates are built only from ALPHABET, so words with other characters are skipped.
        if (w.any { it !in 'a'..'z' && it != '\'' }) return null   // mixed/junk
        return correctionFor(w)?.let { matchCase(word, it) }
    }

    /**
     * Best known word one edit away (deletion, transposition, substitution or
     * insertion), ranked by its score plus a bonus for the kind of edit, or null.
     */
    private fun correctionFor(k: String): String? {
        if (k.length < 3 || k in tiers || k in learned) return null
        var best: String? = null
        var bestScore = Int.MIN_VALUE

        fun consider(cand: String, bonus: Int) {
            // Only known words other than k itself can win.
            if (cand == k || (tiers[cand] == null && learned[cand] == null)) return
            val s = score(cand) + bonus
            if (s > bestScore) { bestScore = s; best = cand }
        }

        // Deletion ("helllo"→"hello").
        for (i in k.indices) consider(k.removeRange(i, i + 1), 0)
        // Adjacent transposition ("abotu"→"about").
        for (i in 0 until k.length - 1) {
            val t = k.substring(0, i) + k[i + 1] + k[i] + k.substring(i + 2)
            // Transpositions get +300, between plain edits (0) and neighbour substitutions (+500).
            consider(t, 300)
        }
        // Substitution; a neighbouring key on the keyboard gets a bonus.
        for (i in k.indices) for (c in ALPHABET) {
            if (c == k[i]) continue
            // Added to the score, so a substitution by a neighbouring key outranks another edit of
            // an equally scored word.
            val bonus = if (NEIGHBOURS[k[i]]?.contains(c) == true) 500 else 0
            consider(k.substring(0, i) + c + k.substring(i + 1), bonus)
        }
        // Insertion ("abot"→"about").
        for (i in 0..k.length) for (c in ALPHABET) {
            consider(k.substring(0, i) + c + k.substring(i), 0)
        }
        // Only accept a word with a tier or learned count of at least 2.
        return best?.takeIf { (tiers[it] ?: 0) >= 2 || (learned[it] ?: 0) >= 2 }
    }

    private fun matchCase(typed: String, word: String): String = when {
        // Two or more letters, all uppercase, give an all-caps result: "DONT" becomes "DON'T".
        typed.length > 1 && typed.none { it.isLetter() && !it.isUpperCase() } -> word.uppercase()
        typed.first().isUpperCase() && word.isNotEmpty() ->
            word[0].uppercaseChar() + word.substring(1)
        else -> word
    }

    companion object {
        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz'"

        // Bare forms of common contractions.
        private val CONTRACTIONS = mapOf(
            "dont" to "don't", "cant" to "can't", "wont" to "won't", "im" to "I'm",
            "ive" to "I've", "youre" to "you're", "thats" to "that's",
            "whats" to "what's", "isnt" to "isn't", "didnt" to "didn't",
            "doesnt" to "doesn't", "wasnt" to "wasn't", "couldnt" to "couldn't",
            "shouldnt" to "shouldn't", "wouldnt" to "wouldn't", "arent" to "aren't",
            "havent" to "haven't", "theyre" to "they're", "lets" to "let's",
            "hes" to "he's", "shes" to "she's", "youll" to "you'll",
            "theres" to "there's",
        )

        // Neighbouring keys on a QWERTY layout: same row and the rows above and below.
        private val ROWS = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        private val NEIGHBOURS: Map<Char, Set<Char>> = HashMap<Char, Set<Char>>().also { m ->
            ROWS.forEachIndexed { r, row ->
                row.forEachIndexed { c, ch ->
                    m[ch] = mutableSetOf<Char>().also { s ->
                        for (rr in r - 1..r + 1) for (cc in c - 1..c + 1) {
                            // Neighbours use equal column indices across rows, ignoring row
                            // stagger.
                            if (rr in ROWS.indices && cc in ROWS[rr].indices &&
                                (rr != r || cc != c)) s.add(ROWS[rr][cc])
                        }
                    }
                }
            }
        }

        /**
         * Parse "word" or "word<TAB>tier" lines; blank lines and "#" comments are
         * skipped, untagged words get defaultTier.
         */
        fun parse(lines: Sequence<String>, defaultTier: Int): Sequence<Pair<String, Int>> =
            lines.filter { it.isNotBlank() && !it.startsWith("#") }
                .flatMap { line ->
                    // Tagged line: "word<TAB>tier".
                    val tab = line.indexOf('\t')
                    // A tab at position 0 is not a tag; that line is split on whitespace instead.
                    if (tab > 0)
                        sequenceOf(
                            line.substring(0, tab).trim() to
                                (line.substring(tab + 1).trim().toIntOrNull() ?: defaultTier)
                        )
                    else
                        line.trim().split(Regex("\\s+"))
                            .map { it to defaultTier }.asSequence()
                }
    }
}
