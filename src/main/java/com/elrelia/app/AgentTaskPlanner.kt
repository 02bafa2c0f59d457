package com.elrelia.app

object AgentTaskPlanner {
    data class Action(val type: String, val target: String = "")

    private val commandBoundary = Regex("""(?iu)[,;.!?]+|\s+(?:и|а|потом|затем|and|then)\s+""")
    private val open = Regex("""(?iu)^(?:открой|открыл|открыть|запусти|запустить|открывай|включи|зайди\s+в|зайти\s+в|перейди\s+в|переходи\s+в|open|launch|start)\s+(?:приложение\s+|аппку\s+|апку\s+)?(.+)""")
    private val findApp = Regex("""(?iu)^(?:найди|найти|поищи|find|search\s+for)\s+(?:приложение|the\s+app|app)\s+(.+)""")
    private val tap = Regex("""(?iu)^(?:нажми|нажать|тапни|кликни|ткни|tap|click|press)\s+(?:на\s+|по\s+|on\s+)?(.+)""")
    private val search = Regex("""(?iu)^(?:найди|найти|поищи|ищи|search(?:\s+for)?|find)\s+(.+)""")
    private val typing = Regex("""(?iu)^(?:введи|ввести|набери|напечатай|напиши\s+в\s+поиск|type|enter)\s+(.+)""")
    private val prefix = Regex("""(?iu)^(?:(?:а|и|ну|теперь|потом|затем|сначала|после\s+этого|then|now|and|first)(?:\s+|$))+""")
    private val forbidden = Regex("""(?iu)(?:парол|пин.?код|otp|2fa|секрет|код\s+подтвержд|оплат|покуп|купить|перевод\s+денег|удал|отправ|банк|сброс|password|\bpin\b|pay|buy|delete|send|transfer|purchase)""")

    fun isSensitive(goal: String): Boolean = forbidden.containsMatchIn(goal)

    fun parse(raw: String): List<Action> {
        if (raw.isBlank() || raw.length > 600 || isSensitive(raw)) return emptyList()
        val segments = raw.trim()
            .replace(Regex("""\s+"""), " ")
            .replace(Regex("""(?iu),?\s*(?:пожалуйста|please)(?:\s*,)?"""), "")
            .split(commandBoundary)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(12)
        val actions = mutableListOf<Action>()
        for (segment in segments) {
            val command = segment.replace(prefix, "").trim()
            if (command.isEmpty()) continue
            if (Regex("""(?iu)^(?:(?:открой|открыть|запусти|зайди\s+в|перейди\s+в|open|launch|go\s+to)\s+)?(?:настройк\p{L}*|settings)(?:\s+(?:телефона|phone))?$""").find(command) != null) {
                actions.add(Action("open", "настройки"))
                continue
            }
            val named = Regex("""(?iu)^(?:открой|открыть|запусти|запустить|open|launch|start)\s+(?:приложение|the\s+app|app)\s+(?:под\s+названием|с\s+названием|called|named)\s+(.+)""").find(command)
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
                    if (search.containsMatchIn(command) && tap.find(command) == null) "find" else "tap",
                    normalizeArgument(show.groupValues[1])
                )
                enter != null -> Action("type", normalizeArgument(enter.groupValues[1]))
                command.matches(Regex("""(?iu)^(?:пролистай|прокрути|свайпни|листни|отмотай|scroll).*(?:вниз|ниже|down)$""")) -> Action("scroll_down")
                command.matches(Regex("""(?iu)^(?:пролистай|прокрути|свайпни|листни|отмотай|scroll).*(?:вверх|наверх|выше|up)$""")) -> Action("scroll_up")
                command.matches(Regex("""(?iu)^(?:вернись\s+назад|назад|back|go back)$""")) -> Action("back")
                command.matches(Regex("""(?iu)^(?:(?:иди|вернись|перейди|go)\s+)?(?:домой|на\s+главный\s+экран|на\s+рабочий\s+стол|home)$""")) -> Action("home")
                command.matches(Regex("""(?iu)^(?:(?:прочитай|прочти|read)(?:\s+(?:экран|the\s+screen|screen))?|что\s+на\s+экране)$""")) -> Action("read")
                Regex("""(?iu)^(.+?)\s+(?:открой|запусти|open|launch)$""").find(command) != null -> {
                    val target = normalizeArgument(Regex("""(?iu)^(.+?)\s+(?:открой|запусти|open|launch)$""").find(command)!!.groupValues[1])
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
            .replace(Regex("""["'«»“”„]"""), "")
            .replace(Regex("""(?iu)^(?:кнопку|иконку|значок|пункт|вкладку|button|icon|tab)\s+"""), "")
            .trim()
}
