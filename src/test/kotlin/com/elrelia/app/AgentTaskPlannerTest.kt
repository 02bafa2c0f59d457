package com.elrelia.app

import com.elrelia.app.AgentTaskPlanner.Action
import com.elrelia.app.AgentTaskPlanner.parse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AgentTaskPlannerTest {
    @Test
    fun plansEachCommandOfAGoal() {
        assertEquals(listOf(Action("open", "телеграм"), Action("find", "Ивана")), parse("открой, пожалуйста, телеграм и найди Ивана"))
        assertEquals(listOf(Action("open", "ютуб"), Action("scroll_down"), Action("back")), parse("открой ютуб. потом пролистай вниз; назад"))
        assertEquals(listOf(Action("home"), Action("read")), parse("на главный экран, что на экране"))
    }

    @Test
    fun refusesSensitiveBlankAndUnknownGoals() {
        assertTrue(AgentTaskPlanner.isSensitive("оплати покупку"))
        assertEquals(emptyList<Action>(), parse("оплати покупку"))
        assertEquals(emptyList<Action>(), parse(""))
        assertEquals(emptyList<Action>(), parse("как дела"))
    }

    @Test
    fun keepsTargetsAndGoalsWithinTheirLengths() {
        assertEquals(listOf(Action("type", "привет мир")), parse("введи привет мир"))
        assertEquals(emptyList<Action>(), parse("введи а"))
        assertEquals(emptyList<Action>(), parse("назад ".repeat(101)))
        assertEquals(12, parse("назад; ".repeat(13)).size)
    }

    @Test
    fun tellsTapFromFind() {
        assertEquals(listOf(Action("tap", "Далее")), parse("нажми на кнопку «Далее»"))
        assertEquals(listOf(Action("find", "Ивана Петрова")), parse("найди Ивана Петрова"))
    }

    @Test
    fun readsEveryFormOfOpen() {
        assertEquals(listOf(Action("open", "Мой МТС")), parse("Запусти приложение под названием Мой МТС"))
        assertEquals(listOf(Action("open", "ютуб")), parse("найди приложение ютуб"))
        assertEquals(listOf(Action("open", "настройки")), parse("открой настройки телефона"))
        assertEquals(listOf(Action("open", "телеграм")), parse("телеграм открой"))
    }
}
