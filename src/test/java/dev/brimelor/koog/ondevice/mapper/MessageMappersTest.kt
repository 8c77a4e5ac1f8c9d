/*
 * Checks how a prompt's messages become on-device text: each message becomes a role label, and its
 * text parts are joined by newlines. The system text is kept apart unless it is asked for.
 */
package dev.brimelor.koog.ondevice.mapper

import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart
import ai.koog.prompt.message.RequestMetaInfo
import ai.koog.prompt.params.LLMParams
import dev.brimelor.ondevice.OnDeviceRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MessageMappersTest {
    private val conversation = prompt("p", LLMParams(temperature = 0.5, maxTokens = 7)) {
        system("Be brief.")
        message(Message.User(listOf(MessagePart.Text("a"), MessagePart.Text("b")), RequestMetaInfo.Empty))
        assistant(listOf(MessagePart.Reasoning("thinking")))
        assistant("hello")
    }

    @Test
    fun `a prompt becomes an on-device request with the system text apart`() {
        // The reasoning-only assistant message leaves no line, and temperature 0.5 and maxTokens 7
        // carry over from the prompt's params.
        assertEquals(
            OnDeviceRequest("User: a\nb\nAssistant: hello\n", "Be brief.", 0.5, 7),
            conversation.toOnDeviceRequest(),
        )
    }

    @Test
    fun `system text is listed only when asked, and is null when there is none`() {
        assertEquals(
            "System: Be brief.\n\nUser: a\nb\nAssistant: hello\n",
            conversation.messages.toPromptString(includeSystem = true),
        )
        // Without its system message the conversation gives null, not an empty string.
        assertNull(conversation.messages.drop(1).extractSystemInstruction())
    }
}
