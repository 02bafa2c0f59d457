package com.elrelia.app

object AgentTaskPlanner {
    data class Action(val type: String, val target: String = "")

    private val commandBoundary = Regex("")
    private val open = Regex("""(?iu)^(?:открой|открыл|открыть|запусти|запустить|открывай|включи|зайди\s+в|зайти\s+в|перейди\s+в|переходи\s+в|open|launch|start)\s+(?:приложение\s+|аппку\s+|апку\s+)?(.+)""")
    private val findApp = Regex("")
    private val tap = Regex("")
    private val search = Regex("")
    private val typing = Regex("""(?iu)^(?:введи|ввести|набери|напечатай|напиши\s+в\s+поиск|type|enter)\s+(.+)""")
    private val prefix = Regex("")
    private val forbidden = Regex("""(?iu)(?:парол|пин.?код|otp|2fa|секрет|код\s+подтвержд|оплат|покуп|купить|перевод\s+денег|удал|отправ|банк|сброс|password|\bpin\b|pay|buy|delete|send|transfer|purchase)""")

    fun isSensitive(goal: String): Boolean = forbidden.containsMatchIn(goal)

    fun parse(raw: String): List<Action> {
        if (raw.isBlank() || raw.length > 600 || isSensitive(raw)) return emptyList()
        val segments = raw.trim()
            .replace(Regex(""), " ")
            .replace(Regex(""), "")
            .split(commandBoundary)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(12)
        val actions = mutableListOf<Action>()
        for (segment in segments) {
            val command = segment.replace(prefix, "").trim()
            if (command.isEmpty()) continue
            if (Regex("").find(command) != null) {
                actions.add(Action("open", ""))
                continue
            }
            val named = Regex("").find(command)
            if (named != null) {
                actions.add(Action("open", normalizeArgument(named.groupValues[1])))
                continue
            }
            val found = findApp.find(command) ?: open.find(command)
            val show = tap.find(command) ?: search.find(command)
            val enter = if (found == null && show == null) typing.find(command) else null
            val action = when {
                found != null -> Action("open", normalizeArgument(found.groupValues[1]))
                show != null -> Action(
                    if (search.containsMatchIn(command) && tap.find(command) == null) "find" else "",
                    normalizeArgument(show.groupValues[1])
                )
                enter != null -> Action("type", normalizeArgument(enter.groupValues[1]))
                command.matches(Regex("""(?iu)^(?:пролистай|прокрути|свайпни|листни|отмотай|scroll).*(?:вниз|ниже|down)$""")) -> Action("scroll_down")
                command.matches(Regex("""(?iu)^(?:пролистай|прокрути|свайпни|листни|отмотай|scroll).*(?:вверх|наверх|выше|up)$""")) -> Action("scroll_up")
                command.matches(Regex("""(?iu)^(?:вернись\s+назад|назад|back|go back)$""")) -> Action("back")
                command.matches(Regex("")) -> Action("home")
                command.matches(Regex("")) -> Action("read")
                Regex("").find(command) != null -> {
                    val target = normalizeArgument(Regex("").find(command)!!.groupValues[1])
                    Action("open", target)
                }
                else -> null
            }
            // Typed text must be 2..100 chars; other actions need no target or one of 2..110 chars.
            if (action != null && (if (action.type != "type") action.target.isEmpty() || action.target.length in 2..110 else action.target.length in 2..100)) actions.add(action)
        }
        return actions.take(12)
    }

    private fun normalizeArgument(raw: String): String =
        raw.trim()
            .replace(Regex(""), "")
            .replace(Regex(""), "")
            .trim()
}
