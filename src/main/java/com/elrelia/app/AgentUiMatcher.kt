/*
 * Picks the on-screen element that best matches a spoken or typed request and returns its index
 * and score, or null. Queries that look like payments, passwords, sending or deletion are refused
 * first. The query is then expanded with synonyms from the common table, and each variant is
 * scored against a candidate's label, description and cleaned view id. Candidates are ranked by
 * score, and near-ties are settled only when a single clickable candidate stands out.
 */
package com.elrelia.app

object AgentUiMatcher {
    data class Candidate(val label: String, val description: String = "", val viewId: String = "", val clickable: Boolean = false)
    data class Result(val index: Int, val score: Double)

    /**
     * Each group lists Russian and English spellings of one target; a query matching any of them
     * gains the whole group as extra variants.
     */
    private val common = mapOf(
        "телеграм" to listOf("телеграм", "телеграмм", "телега", "телегу", "тг", "tg", "telegram"),
        "ютуб" to listOf("ютуб", "ютубе", "ютюб", "youtube"),
        "ватсап" to listOf("ватсап", "вацап", "вацапп", "whatsapp"),
        "поиск" to listOf("поиск", "искать", "найти", "search", "search apps", "search in chats", "search messages", "поиск по чатам", "поиск приложений", "лупа", "search_button", "search_icon", "icon_search"),
        "настройки" to listOf("настройки", "параметры", "settings", "preferences", "setting", "шестерёнка", "gear"),
        "назад" to listOf("назад", "вернуться", "back", "navigate up", "back button", "up"),
        "меню" to listOf("меню", "menu", "more", "ещё", "дополнительно", "more options", "hamburger"),
        "подключения" to listOf("подключения", "connections", "сеть", "сети", "network", "интернет"),
        "блютуз" to listOf("блютуз", "bluetooth", "bt", "синий зуб"),
        "вифи" to listOf("вайфай", "вай фай", "wi-fi", "wifi", "беспроводные сети"),
        "галерея" to listOf("галерея", "фото", "photos", "gallery", "images"),
        "далее" to listOf("далее", "next", "продолжить", "continue"),
        "сохранённые" to listOf("избранное", "сохранённые сообщения", "saved messages", "saved", "saved messages")
    )

    /**
     * Matches substrings without word boundaries, so a query merely containing "pay" or "удал" is
     * blocked too.
     */
    private val forbidden = Regex("(?iu)(?:парол|пин.?код|плат|оплат|buy|pay|send|отправ|удал|delete|сброс|банк|transfer|confirm purchase)")

    /**
     * Lowercases, folds ё to е and turns punctuation runs into single spaces, e.g. "Wi-Fi!"
     * becomes "wi fi".
     */
    fun normalize(s: String): String =
        s.lowercase().replace('ё', 'е').replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim().replace(Regex("\\s+"), " ")

    private fun variants(query: String): Set<String> {
        val cleaned = normalize(query)
        // Only the first matching group is used; a query matching none yields just its own
        // normalized form.
        val synonyms = common.entries.firstOrNull {
            normalize(it.key) == cleaned || it.value.any { v -> normalize(v) == cleaned }
        }?.value.orEmpty()
        return (listOf(query) + synonyms).map(::normalize).filter { it.isNotBlank() }.toSet()
    }

    // Levenshtein edit distance
    private fun distance(a: String, b: String): Int {
        // Keeps only two rows of the edit-distance table, so memory grows with b alone.
        var prev = IntArray(b.length + 1) { it }
        for (i in a.indices) {
            val cur = IntArray(b.length + 1)
            cur[0] = i + 1
            for (j in b.indices) cur[j + 1] = minOf(prev[j + 1] + 1, cur[j] + 1, prev[j] + if (a[i] == b[j]) 0 else 1)
            prev = cur
        }
        return prev[b.length]
    }

    /**
     * Tiers run from exact match (1.0) through prefix (0.90) and containment (0.85, 0.82) to fuzzy
     * similarity, e.g. "setings" against "settings": distance 1 of length 8 gives 0.875 × 0.89 ≈
     * 0.78.
     */
    fun score(query: String, field: String): Double {
        val q = normalize(query)
        val f = normalize(field)
        if (q.isEmpty() || f.isEmpty()) return 0.0
        if (q == f) return 1.0
        if (q.length >= 4 && f.length >= 4 && (f.startsWith("$q ") || q.startsWith("$f "))) return 0.90
        if (q.length >= 4 && f.length >= 5 && f.contains(q)) return 0.85
        if (f.length >= 4 && q.length >= 5 && q.contains(f)) return 0.82
        val distanceScore = 1.0 - distance(q, f).toDouble() / maxOf(q.length, f.length)
        // Either string shorter than four characters scores zero unless it matched exactly.
        return if (minOf(q.length, f.length) >= 4) distanceScore * 0.89 else 0.0
    }

    fun rank(query: String, candidates: List<Candidate>): Result? {
        if (query.isBlank() || forbidden.containsMatchIn(query)) return null
        val queryVariants = variants(query)
        val sorted = candidates.mapIndexed { index, item ->
            // Strip common view-id prefixes/suffixes so the id reads like a label
            val idWords = item.viewId.substringAfterLast('/').replace(Regex("(?i)(?:^btn_|^iv_|^ic_|^action_|_button$|_icon$|_view$)"), "").replace('_', ' ')
            // The candidate keeps its best field score; view-id matches are discounted by 0.95.
            val scoresValue = listOf(
                queryVariants.maxOfOrNull { score(it, item.label) } ?: 0.0,
                queryVariants.maxOfOrNull { score(it, item.description) } ?: 0.0,
                queryVariants.maxOfOrNull { score(it, idWords) * 0.95 } ?: 0.0
            ).maxOrNull() ?: 0.0
            Result(index, scoresValue)
        }.sortedWith(compareByDescending<Result> { it.score }.thenByDescending { candidates[it.index].clickable })
        val best = sorted.firstOrNull() ?: return null
        // 0.77 is the acceptance floor, just below a one-edit typo on an eight-letter word.
        if (best.score < 0.77) return null
        val second = sorted.drop(1).firstOrNull { it.index != best.index && it.score > 0.77 }
        // Close runner-up: accept only if exactly one clickable candidate is near the top score
        if (second != null && best.score - second.score < 0.04) {
            // With a best score of 0.90 and a runner-up of 0.88, every clickable candidate scoring
            // at least 0.86 is counted.
            val clickable = sorted.filter { it.score >= best.score - 0.04 && candidates[it.index].clickable }
            if (clickable.size == 1) return clickable.first()
            return null
        }
        return best
    }
}
