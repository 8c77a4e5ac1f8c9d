/*
 * Converts a Koog Prompt into an OnDeviceRequest. toOnDeviceRequest flattens the user and
 * assistant messages into a role-labelled transcript with toPromptString, and gathers the system
 * text separately with extractSystemInstruction. It also copies temperature and maxTokens from the
 * prompt params. Only text parts are kept, and other part kinds are dropped.
 */
package dev.brimelor.koog.ondevice.mapper

import ai.koog.prompt.Prompt
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart
import dev.brimelor.ondevice.OnDeviceRequest

fun Prompt.toOnDeviceRequest(): OnDeviceRequest =
    OnDeviceRequest(
        // System messages are passed separately as the system instruction.
        prompt = messages.toPromptString(includeSystem = false),
        systemInstruction = messages.extractSystemInstruction(),
        temperature = params.temperature,
        maxTokens = params.maxTokens,
    )

/**
 * Each message becomes a line such as "User: text", and messages with no text are skipped. For
 * example, User "hi" followed by Assistant "yo" yields "User: hi\nAssistant: yo\n".
 */
fun List<Message>.toPromptString(includeSystem: Boolean = true): String =
    buildString {
        for (msg in this@toPromptString) {
            val text =
                msg.parts
                    .filterIsInstance<MessagePart.Text>()
                    .joinToString("\n") { it.text }

            if (text.isEmpty()) continue

            when (msg) {
                is Message.System -> {
                    if (includeSystem) {
                        appendLine("System: $text")
                        // A blank line separates the system text from the conversation turns.
                        appendLine()
                    }
                }

                is Message.User -> {
                    appendLine("User: $text")
                }

                is Message.Assistant -> {
                    appendLine("Assistant: $text")
                }
            }
        }
    }

fun List<Message>.extractSystemInstruction(): String? {
    val systemMessages = filterIsInstance<Message.System>()
    // Returns null instead of an empty string when there is no system message.
    if (systemMessages.isEmpty()) return null

    return systemMessages.joinToString("\n") { msg ->
        msg.parts
            .filterIsInstance<MessagePart.Text>()
            .joinToString("\n") { it.text }
    }
}
