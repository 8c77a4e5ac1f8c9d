@file:JvmName("HybridPromptExecutorKt")

package dev.brimelor.koog.ondevice

import ai.koog.prompt.Prompt
import ai.koog.prompt.executor.model.PromptExecutorAPI
import ai.koog.prompt.message.MessagePart

/**
 * A very rough token estimator. Counts each CJK character as one token and every four
 * non-CJK characters (rounded up) as one token. Not accurate.
 */
public fun Prompt.estimateTokenCount(): Int {
    var tokens = 0
    for (message in messages) {
        for (part in message.parts) {
            // Non-text parts add nothing, and an empty prompt estimates 0.
            if (part is MessagePart.Text) {
                var cjkChars = 0
                var nonCjkChars = 0
                for (ch in part.text) {
                    if (ch.isCjk()) cjkChars++ else nonCjkChars++
                }
                // Rounding is per text part: 2 CJK and 5 other characters give 2 + (5 + 3) / 4 = 4
                // tokens.
                tokens += cjkChars + (nonCjkChars + 3) / 4
            }
        }
    }
    return tokens
}

private fun Char.isCjk(): Boolean {
    // Checks single UTF-16 units, so a character outside the BMP counts as two non-CJK units.
    val c = this.code
    return (c in 0x3040..0x30FF) || (c in 0x3400..0x4DBF) || (c in 0x4E00..0x9FFF) ||
        (c in 0xAC00..0xD7AF) || (c in 0xF900..0xFAFF) || (c in 0xFF66..0xFF9F)
}

/**
 * Convenience factory for the hybrid executor. Uses [DefaultPromptRouter] unless a custom
 * [PromptRouter] is passed.
 */
public fun hybridExecutor(
    onDevice: PromptExecutorAPI,
    cloud: PromptExecutorAPI,
    router: PromptRouter = DefaultPromptRouter(),
): HybridPromptExecutor = HybridPromptExecutor(onDevice, cloud, router)
