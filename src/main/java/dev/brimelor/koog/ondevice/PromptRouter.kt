package dev.brimelor.koog.ondevice

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.Prompt
import ai.koog.prompt.llm.LLModel

/**
 * Decides how a prompt is routed, returning a [RoutingDecision].
 */
public interface PromptRouter {
    /**
     * Takes the same prompt, model and tools that execute receives.
     */
    public suspend fun route(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): RoutingDecision
}
